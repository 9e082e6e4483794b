package com.melvetia.util;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;

/**
 * Values wrapped as ENC{...} hold jasypt password-based ciphertext; all other values pass through
 * unchanged.
 */
public class DecryptionUtils {
    private static final Log logger = LogFactory.getLog(DecryptionUtils.class);
    private static final String ENCR_WRAP_PREFIX = "ENC{";
    private static final String ENCR_WRAP_SUFFIX = "}";

    public static final String DEFAULT_MASTER_PASSWORD_PROP_NAME = "dp.master.password";
    public static final String DEFAULT_MASTER_PASSWORD_ENV_NAME = "DP_MASTER_PASSWORD"; // env var names do not allow '.' in them


    public static String decrypt(String encrStr, String masterPassword) {
        // Each call creates a new encryptor with jasypt defaults. Decryption succeeds only if the
        // value was encrypted with the same default settings and password.
        StandardPBEStringEncryptor textEncryptor = new StandardPBEStringEncryptor();
        textEncryptor.setPassword(masterPassword);
        String unencrString = textEncryptor.decrypt(encrStr);
        return unencrString;
    }

    /**
     * Unwrapped values, including null, are returned without looking up a password. A wrapped
     * value with no password available aborts with BuildException.
     */
    public static String decryptIfEncrypted(String encrStr) {
        String decrStr = encrStr;
        if (isEncrypted(encrStr)) { // check if we need to decrypt
            String masterPassword = obtainMasterPassword();
            if (masterPassword == null) {
                throw new BuildException(String.format("Property '%s' appears to be encrypted, but the master " +
                                "password for decryption was not provided",
                        encrStr));
            }
            decrStr = decryptIfEncrypted(encrStr, masterPassword);
        }

        return decrStr;
    }

    public static String decryptIfEncrypted(String encrStr, String masterPassword) {
        String decrStr = encrStr;
        if (isEncrypted(encrStr)) {
            try {
                decrStr = decrypt(stripWrapping(encrStr), masterPassword);
            } catch (EncryptionOperationNotPossibleException eonp) {
                throw new BuildException(String.format("Unable to decrypt value '%s'. Make sure that the " +
                                "decryption password matches the encryption password",
                        encrStr),
                        eonp);
            }
        }
        return decrStr;
    }

    private static boolean isEncrypted(String encrStr) {
        // "ENC{}" also counts as encrypted and strips to an empty ciphertext.
        return (encrStr != null && encrStr.startsWith(ENCR_WRAP_PREFIX) && encrStr.endsWith(ENCR_WRAP_SUFFIX));
    }


    /**
     * Removes the ENC{} marker around an encrypted value.
     * @param encrStr the wrapped encrypted value
     * @return the encrypted value without the marker
     */
    private static String stripWrapping(String encrStr) {
        String unwrappedStr = StringUtils.removeStart(encrStr, ENCR_WRAP_PREFIX);
        unwrappedStr = StringUtils.removeEnd(unwrappedStr, ENCR_WRAP_SUFFIX);
        return unwrappedStr;
    }


    private static String obtainMasterPassword() {
       return obtainMasterPassword(DEFAULT_MASTER_PASSWORD_PROP_NAME, DEFAULT_MASTER_PASSWORD_ENV_NAME);
    }


    private static String obtainMasterPassword(String masterPasswordPropName, String masterPasswordEnvVarName) {
        // Lookup order is the system property, then the upper-case env var, then an env var with
        // the dotted name. Empty values are skipped like missing ones.
        String masterPassword = System.getProperty(masterPasswordPropName);
        if (StringUtils.isNotEmpty(masterPassword)) {
            logger.debug("Obtained master password from the system property " + masterPasswordPropName);
            return masterPassword;
        }
        // fallback 1 - try env var uppercase with _ version of the masterPasswordName, since env vars cannot have . in names
        masterPassword = System.getenv(masterPasswordEnvVarName);
        if (StringUtils.isNotEmpty(masterPassword)) {
            logger.debug("Obtained master password from the env var " + masterPasswordEnvVarName);
            return masterPassword;
        }
        // fallback 2 - try env var with the name as-is
        masterPassword = System.getenv(masterPasswordPropName);
        if (StringUtils.isNotEmpty(masterPassword)) {
            logger.debug("Obtained master password from env var " + masterPasswordPropName);
            return masterPassword;
        }

        return null;
    }

    //================ the functions above are for decryption. The functions below are for encryption================

    /**
     * Used to create encrypted string, wrapped in ENC{} marker
     * @param str
     * @param masterPassword
     * @return the encrypted string wrapped in the marker
     */
    public static String encryptAndWrap(String str, String masterPassword) {
        return ENCR_WRAP_PREFIX + encrypt(str, masterPassword) + ENCR_WRAP_SUFFIX;
    }

    /**
     * The password comes from the same lookup used for decryption.
     */
    public static String encryptAndWrap(String str) {
        return encryptAndWrap(str, obtainMasterPassword());
    }

    /**
     * jasypt's default salt is random, so the same input gives different ciphertext on each call.
     * Compare values by decrypting them, not by their ciphertext.
     */
    public static String encrypt(String str, String masterPassword) {
        StandardPBEStringEncryptor textEncryptor = new StandardPBEStringEncryptor();
        textEncryptor.setPassword(masterPassword);
        return textEncryptor.encrypt(str);
    }

}
