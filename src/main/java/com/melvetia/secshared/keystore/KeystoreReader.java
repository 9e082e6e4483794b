/*
 * Opens a keystore file and turns its entries into a SecInfo holding Cert and SecKey objects. Both
 * collectCertsInfo overloads delegate to fetchAllCertsAndKeys. That method calls load, walks each
 * alias (optionally narrowed by name patterns) and builds a Cert for every certificate in the
 * entry's chain. For key entries it calls readKey, which calls loadKey only when key material is
 * requested. A key-pair key is tied to the first certificate of its chain, and all certificates
 * are linked and regrouped into chains only after every alias has been read.
 */
package com.melvetia.secshared.keystore;

import com.melvetia.secshared.UnrecoverableSecException;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.cert.CertFilter;
import com.melvetia.secshared.filescanner.CryptoPasswordHolder;
import com.melvetia.secshared.location.LocationType;
import com.melvetia.secshared.secinfo.SecInfo;
import com.melvetia.secshared.secinfo.Source;
import com.melvetia.secshared.secret.CryptoType;
import com.melvetia.secshared.secret.SecKey;
import com.melvetia.util.UrlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.kse.crypto.CryptoException;
import org.kse.crypto.Password;
import org.kse.crypto.filetype.CryptoFileType;
import org.kse.crypto.keystore.KeyStoreUtil;

public class KeystoreReader {

    private final Log logger = LogFactory.getLog(getClass());
    /**
     * Filter used only when a name pattern string is given, to narrow the aliases that are read.
     */
    private final CertFilter certFilter = new CertFilter();

    /**
     * Passes null patterns, so every alias in the keystore is read.
     */
    public SecInfo collectCertsInfo(File keyStoreFile, CryptoFileType fileType, CryptoPasswordHolder passwords,
            boolean readKeys) {
        return fetchAllCertsAndKeys(keyStoreFile, fileType, passwords, null, readKeys);
    }

    public SecInfo collectCertsInfo(File keyStoreFile, CryptoFileType fileType, CryptoPasswordHolder passwords,
            String namePatternsString, boolean readKeys) {
        return fetchAllCertsAndKeys(keyStoreFile, fileType, passwords, namePatternsString, readKeys);
    }

    /**
     * Reads all the certificates and keys from a Keystore.
     */
    public SecInfo fetchAllCertsAndKeys(File keyStoreFile, CryptoFileType fileType,
            CryptoPasswordHolder passwords, String namePatternsString, boolean readKeys) {
        Source source = new Source(keyStoreFile);
        SecInfo secInfo = new SecInfo();
        secInfo.source(source);

        // A load failure throws from load, while a null keystore skips the alias loop, so an empty
        // SecInfo with empty lists is still returned.
        KeyStore keyStore = load(keyStoreFile, passwords);

        List<Cert> certs = new ArrayList<>();
        List<SecKey> keys = new ArrayList<>();
        if (keyStore != null) {
            try {
                Collection<String> entryAliases = Collections.list(keyStore.aliases());
                logger.info("Found " + entryAliases.size() + " entries in the keystore " + keyStoreFile + ":\n"
                        + entryAliases);
                // A null pattern string means no filtering; an empty match is only logged, and the
                // loop below then runs zero times.
                if (namePatternsString != null) {
                    entryAliases = certFilter.filterNames(entryAliases, namePatternsString);
                    if (entryAliases.isEmpty()) {
                        logger.warn(String.format(
                                "Did not find any entries in the keystore %s matching patterns '%s'", keyStoreFile
                                        .getName(), namePatternsString));
                    } else {
                        logger.info(String.format("Found the following entries in the keystore %s matching"
                                + " patterns %s:\n%s", keyStoreFile.getName(), namePatternsString, entryAliases));
                    }
                }
                for (String alias : entryAliases) {
                    Date creationDate = keyStore.getCreationDate(alias);
                    UrlUtils.fileToUriHostFragment(keyStoreFile, alias).toString();
                    Cert certForKey = null;
                    // Only trusted-certificate and key-pair entries contribute certificates; other
                    // key entries go straight to the key step.
                    if (KeyStoreUtil.isTrustedCertificateEntry(alias, keyStore)
                            || KeyStoreUtil.isKeyPairEntry(alias, keyStore)) {
                        Certificate[] x509Certs = keyStore.getCertificateChain(alias);
                        // KeyStore returns no chain for entries such as trusted certificates, so
                        // the single certificate is wrapped in a one-element array and both cases
                        // share the loop below.
                        if (x509Certs == null) {
                            Certificate x509Cert = keyStore.getCertificate(alias);
                            if (x509Cert != null) {
                                x509Certs = new Certificate[] { x509Cert };
                            }
                        }
                        if ((x509Certs != null) && (x509Certs.length > 0)) {
                            // Each chain element becomes its own Cert named after the alias and
                            // dated with the entry's creation date, so a chain of 3 certificates
                            // yields 3 Certs that all carry the same alias.
                            for (int i = 0; i < x509Certs.length; i++) {
                                Certificate x509Cert = x509Certs[i];
                                Cert cert = Cert.fromX509((X509Certificate)x509Cert, alias);
                                cert.name(alias).file(keyStoreFile).fileType(fileType)
                                        .cryptoType(CryptoType.CERT).lastModified(creationDate)
                                        .locationType(LocationType.KEYSTORE);
                                certs.add(cert);
                                // Index 0 is the entry's own certificate, which a key-pair key is
                                // linked to below.
                                if (i == 0) {
                                    certForKey = cert;
                                }
                            }
                        }
                    }
                    // A null from readKey means key material was requested but could not be
                    // recovered; continue drops only the key, because the entry's certificates
                    // were already added.
                    if (KeyStoreUtil.isKeyPairEntry(alias, keyStore) || (KeyStoreUtil.isKeyEntry(alias, keyStore))) {
                        SecKey key = readKey(keyStore, passwords, alias, readKeys);
                        if (key == null) {
                            continue;
                        }
                        key.locationType(LocationType.KEYSTORE);
                        key.fileType(fileType);
                        key.file(keyStoreFile);
                        // Only key-pair keys get a certificate, and certForKey stays null when the
                        // entry had no certificate.
                        if (KeyStoreUtil.isKeyPairEntry(alias, keyStore)) {
                            key.cert(certForKey);
                        }
                        keys.add(key);
                    }
                }
            } catch (KeyStoreException e) {
                throw new UnrecoverableSecException("Error attempting to read keys/certificates from  '%s'", e,
                        keyStoreFile);
            }
            // Linking and chain grouping run once over the complete list, so certificates taken
            // from different aliases can be related to each other.
            Cert.linkCerts(certs);

            certs = Cert.chainsFromList(certs);
        }
        secInfo.certs(certs);
        secInfo.secKeys(keys);
        logger.info(String.format("Read %d certificate(s) and %d key(s) from the keystore '%s'", certs.size(), keys
                .size(), keyStoreFile.getName()));
        return secInfo;
    }

    /**
     * With loadKeys true, this first recovers the key material and returns null if that fails.
     * With loadKeys false it never uses passwords and returns a key holding only name, date and
     * type.
     */
    private SecKey readKey(KeyStore keyStore, CryptoPasswordHolder passwords, String alias, boolean loadKeys)
            throws KeyStoreException {
        SecKey key = new SecKey();
        Date creationDate = keyStore.getCreationDate(alias);
        if (loadKeys) {
            loadKey(keyStore, key, passwords, alias);
            if (!key.isKeyLoaded()) {
                return null;
            }
        }
        key.name(alias);
        key.lastModified(creationDate);
        // Key-pair entries are marked as private keys, and any other key entry is marked with the
        // generic key type.
        if (KeyStoreUtil.isKeyPairEntry(alias, keyStore)) {
            key.cryptoType(CryptoType.PRIVATE_KEY);
        } else {
            key.cryptoType(CryptoType.KEY);
        }

        return key;
    }

    /**
     * Tries the alias's password, falling back to an empty one, and on success stores the key
     * material in secKey. A recovery error is logged and leaves secKey unloaded, which readKey
     * detects through isKeyLoaded.
     */
    private void loadKey(KeyStore keyStore, SecKey secKey, CryptoPasswordHolder passwords, String alias) {
        String keyPassword = passwords.passwordForName(alias);
        if (keyPassword == null) {
            logger.info("Password to read the key " + alias + " was not provided, will try the empty one");
            keyPassword = "";
        }
        char[] keyPasswordChars = keyPassword.toCharArray();
        Key ksKey;
        try {
            ksKey = keyStore.getKey(alias, keyPasswordChars);
        } catch (UnrecoverableKeyException e) {
            logger.info("Unable to load key " + alias + " with the provided password");
            return;
        } catch (KeyStoreException | NoSuchAlgorithmException e) {
            logger.info("Unable to load the key " + alias + " : " + e);
            return;
        }
        // An empty password, whether supplied or the fallback, is not recorded, so keys that open
        // with an empty password are not marked as password protected.
        if (!keyPassword.isEmpty()) {
            secKey.passwordProtected(true);
            secKey.password(keyPassword);
        }
        // Private keys and secret keys go into separate fields; any other key type is only logged,
        // and no key material is stored for it.
        if (ksKey instanceof PrivateKey) {
            secKey.privateKey((PrivateKey) ksKey);
        } else if (ksKey instanceof SecretKey) {
            javax.crypto.SecretKey javaSecretKey = (SecretKey) ksKey;
            secKey.secretKey(javaSecretKey);
        } else {
            logger.warn("Unknown key type " + alias + " : " + ksKey.getClass().getName());
        }
    }

    /**
     * Looks up the password by keystore file, uses a blank password when none is known, and
     * converts a missing file or a crypto error into UnrecoverableSecException.
     */
    private KeyStore load(File keyStoreFile, CryptoPasswordHolder passwords) {
        String kspwd = passwords.passwordForFile(keyStoreFile);
        Password ksePassword;
        if (kspwd == null) {
            logger.warn("Password for the keystore " + keyStoreFile.getName() + " was not provided, will try an empty one");
            ksePassword = CryptoPasswordHolder.blankPassword();
        } else {
            ksePassword = CryptoPasswordHolder.toKsePassword(kspwd);
        }

        try {
            KeyStore keyStore = KeyStoreUtil.load(keyStoreFile, ksePassword);
            return keyStore;
        } catch (FileNotFoundException | CryptoException e) {
            throw new UnrecoverableSecException("Error attempting to open the keystore '%s'", e, keyStoreFile);
        }
    }
}
