// Stand-in for the KeyStore Explorer (org.kse) library, written from the project's callers.
package org.kse.crypto.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.kse.crypto.CryptoException;
import org.kse.crypto.Password;
import org.kse.crypto.filetype.CryptoFileUtil;

public class KeyStoreUtil {

    /**
     * Loads the keystore, its type detected from the content. Null when the file is not a keystore.
     */
    public static KeyStore load(File file, Password password) throws CryptoException, FileNotFoundException {
        KeyStore keyStore;
        try {
            switch (CryptoFileUtil.detectFileType(file)) {
            case JKS_KS: keyStore = KeyStore.getInstance("JKS"); break;
            case JCEKS_KS: keyStore = KeyStore.getInstance("JCEKS"); break;
            case PKCS12_KS: keyStore = KeyStore.getInstance("PKCS12"); break;
            case BKS_KS:
            // Both versions get the "BKS" keystore type here, so a version-1 file reports
            // getType() as "BKS"; KeyStore Explorer opens such a file with its "BKS-V1" type
            // instead.
            case BKS_V1_KS: keyStore = KeyStore.getInstance("BKS", new BouncyCastleProvider()); break; // reads both versions
            case UBER_KS: keyStore = KeyStore.getInstance("UBER", new BouncyCastleProvider()); break;
            case BCFKS_KS: keyStore = KeyStore.getInstance("BCFKS", new BouncyCastleProvider()); break;
            default: return null;
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException | KeyStoreException e) {
            throw new CryptoException("Could not read keystore " + file, e);
        }
        try (InputStream is = new FileInputStream(file)) {
            keyStore.load(is, password.toCharArray());
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException | GeneralSecurityException e) {
            throw new CryptoException("Could not load keystore " + file + " (wrong password?)", e);
        }
        return keyStore;
    }

    /** A key entry with a certificate chain (private key). */
    public static boolean isKeyPairEntry(String alias, KeyStore keyStore) throws KeyStoreException {
        Certificate[] chain = keyStore.getCertificateChain(alias);
        return keyStore.isKeyEntry(alias) && chain != null && chain.length > 0;
    }

    /** A key entry without a certificate chain (secret key). */
    public static boolean isKeyEntry(String alias, KeyStore keyStore) throws KeyStoreException {
        return keyStore.isKeyEntry(alias) && !isKeyPairEntry(alias, keyStore);
    }

    public static boolean isTrustedCertificateEntry(String alias, KeyStore keyStore) throws KeyStoreException {
        return keyStore.isCertificateEntry(alias);
    }
}
