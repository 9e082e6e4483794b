// Stand-in for the KeyStore Explorer (org.kse) library, written from the project's callers.
package org.kse.crypto.secretkey;

import javax.crypto.SecretKey;

import org.kse.crypto.KeyInfo;
import org.kse.crypto.KeyType;

public class SecretKeyUtil {

    public static KeyInfo getKeyInfo(SecretKey secretKey) {
        byte[] encoded = secretKey.getEncoded();
        return new KeyInfo(KeyType.SYMMETRIC, secretKey.getAlgorithm(), encoded == null ? null : encoded.length * 8);
    }
}
