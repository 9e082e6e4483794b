// Stand-in for the KeyStore Explorer (org.kse) library, written from the project's callers.
package org.kse.crypto.privatekey;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.kse.crypto.CryptoException;
import org.kse.crypto.Password;

/** OpenSSL "traditional" PEM keys (RSA/DSA/EC PRIVATE KEY), optionally DEK-Info encrypted. */
public class OpenSslPvkUtil {

    public static PrivateKey load(byte[] data) throws CryptoException {
        return loadEncrypted(data, null);
    }

    public static PrivateKey loadEncrypted(byte[] data, Password password) throws CryptoException {
        try (PEMParser parser = new PEMParser(new StringReader(new String(data, StandardCharsets.US_ASCII)))) {
            for (Object obj = parser.readObject(); obj != null; obj = parser.readObject()) {
                if (obj instanceof PEMEncryptedKeyPair) {
                    if (password == null) throw new CryptoException("The OpenSSL private key is encrypted");
                    obj = ((PEMEncryptedKeyPair) obj).decryptKeyPair(new JcePEMDecryptorProviderBuilder()
                            .setProvider(new BouncyCastleProvider()).build(password.toCharArray()));
                }
                if (obj instanceof PEMKeyPair) {
                    return new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) obj).getPrivate();
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new CryptoException("Could not read the OpenSSL private key (wrong password?)", e);
        }
        throw new CryptoException("No OpenSSL private key found");
    }
}
