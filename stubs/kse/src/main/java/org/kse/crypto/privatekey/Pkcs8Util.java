// Stand-in for the KeyStore Explorer (org.kse) library, written from the project's callers.
package org.kse.crypto.privatekey;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.Base64;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.kse.crypto.CryptoException;
import org.kse.crypto.Password;

public class Pkcs8Util {

    /** Unencrypted PKCS#8 key, PEM or DER. */
    public static PrivateKey load(byte[] data) throws CryptoException, IOException {
        try {
            return new JcaPEMKeyConverter().getPrivateKey(PrivateKeyInfo.getInstance(der(data)));
        } catch (IllegalArgumentException e) {
            throw new CryptoException("Not a PKCS#8 private key", e);
        }
    }

    /** Encrypted PKCS#8 key, PEM or DER. A wrong password gives CryptoException. */
    public static PrivateKey loadEncrypted(byte[] data, Password password) throws CryptoException, IOException {
        try {
            PKCS8EncryptedPrivateKeyInfo encInfo = new PKCS8EncryptedPrivateKeyInfo(der(data));
            PrivateKeyInfo info = encInfo.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder()
                    .setProvider(new BouncyCastleProvider()).build(password.toCharArray()));
            return new JcaPEMKeyConverter().getPrivateKey(info);
        } catch (OperatorCreationException | PKCSException | IllegalArgumentException e) {
            throw new CryptoException("Could not decrypt the PKCS#8 private key", e);
        }
    }

    public static byte[] get(PrivateKey privateKey) {
        return privateKey.getEncoded();
    }

    public static String getPem(PrivateKey privateKey) {
        return pem("PRIVATE KEY", get(privateKey));
    }

    /** Encrypts with PBES2 AES-256-CBC; Pkcs8PbeType has no values here. */
    public static byte[] getEncrypted(PrivateKey privateKey, Pkcs8PbeType pbeType, Password password)
            throws CryptoException, IOException {
        try {
            // The pbeType argument is ignored in this stub, so every call uses the same PBES2
            // scheme, whereas KeyStore Explorer encrypts with the algorithm that pbeType names.
            PKCS8Generator generator = new PKCS8Generator(PrivateKeyInfo.getInstance(get(privateKey)),
                    new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(new BouncyCastleProvider())
                            .setPassword(password.toCharArray()).build());
            return generator.generate().getContent();
        } catch (OperatorCreationException e) {
            throw new CryptoException("Could not encrypt the private key", e);
        }
    }

    public static String getEncryptedPem(PrivateKey privateKey, Pkcs8PbeType pbeType, Password password)
            throws CryptoException, IOException {
        return pem("ENCRYPTED PRIVATE KEY", getEncrypted(privateKey, pbeType, password));
    }

    private static byte[] der(byte[] data) throws IOException {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.contains("-----BEGIN ")) return data;
        PemObject pem = new PemReader(new StringReader(text)).readPemObject();
        if (pem == null) throw new IOException("No PEM object found");
        return pem.getContent();
    }

    private static String pem(String type, byte[] der) {
        String base64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
        return "-----BEGIN " + type + "-----\n" + base64 + "\n-----END " + type + "-----\n";
    }
}
