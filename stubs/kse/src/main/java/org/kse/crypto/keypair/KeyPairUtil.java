// Stand-in for the KeyStore Explorer (org.kse) library, written from the project's callers.
package org.kse.crypto.keypair;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.EdECKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.XECKey;
import java.security.spec.NamedParameterSpec;

import org.kse.crypto.CryptoException;
import org.kse.crypto.KeyInfo;
import org.kse.crypto.KeyType;

public class KeyPairUtil {

    public static KeyInfo getKeyInfo(PublicKey publicKey) throws CryptoException {
        return keyInfo(publicKey);
    }

    public static KeyInfo getKeyInfo(PrivateKey privateKey) throws CryptoException {
        return keyInfo(privateKey);
    }

    /** RSA modulus bits, DSA p bits, EC field size, EdDSA/XDH curve size. */
    private static KeyInfo keyInfo(Key key) throws CryptoException {
        int size;
        if (key instanceof RSAKey) {
            size = ((RSAKey) key).getModulus().bitLength();
        } else if (key instanceof DSAKey) {
            size = ((DSAKey) key).getParams().getP().bitLength();
        } else if (key instanceof ECKey) {
            size = ((ECKey) key).getParams().getCurve().getField().getFieldSize();
        } else if (key instanceof EdECKey || key instanceof XECKey) {
            Object params = key instanceof EdECKey ? ((EdECKey) key).getParams() : ((XECKey) key).getParams();
            size = ((NamedParameterSpec) params).getName().endsWith("448") ? 448 : 255;
        } else {
            throw new CryptoException("Unsupported key: " + (key == null ? null : key.getAlgorithm()));
        }
        return new KeyInfo(KeyType.ASYMMETRIC, key.getAlgorithm(), size);
    }
}
