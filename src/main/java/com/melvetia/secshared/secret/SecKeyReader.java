/*
 * Builds a SecKey for a key file. File metadata and the PRIVATE_KEY type are always set, and the
 * key itself is read only when readKeys is true. Encrypted types get their password from the
 * password holder. Read failures are logged and swallowed, so callers may get a SecKey with no key
 * loaded and must check isKeyLoaded.
 */
package com.melvetia.secshared.secret;

import com.melvetia.secshared.CryptoTypeUtils;
import com.melvetia.secshared.filescanner.CryptoPasswordHolder;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.kse.crypto.CryptoException;
import org.kse.crypto.Password;
import org.kse.crypto.filetype.CryptoFileType;
import org.kse.crypto.privatekey.MsPvkUtil;
import org.kse.crypto.privatekey.OpenSslPvkUtil;
import org.kse.crypto.privatekey.Pkcs8Util;

public class SecKeyReader {
  private final Log logger = LogFactory.getLog(getClass());


  public SecKey read(File file, CryptoFileType fileType, CryptoPasswordHolder passwordHolder, boolean readKeys) {
    SecKey secKey = new SecKey();
    secKey.fileType(fileType);
    secKey.file(file);
    secKey.cryptoType(CryptoType.PRIVATE_KEY);
    String password;
    // Don't even check for the password, if we don't intend to read
    // the values
    if (readKeys) {
      // Unencrypted file types keep a null password.
      password = null;
      if (CryptoTypeUtils.isEncrypted(fileType)) {
        // The key is marked password protected even when no password is found.
        secKey.passwordProtected(true);
        password = passwordHolder.passwordForFile(file);
        if (password == null) {
          logger.info("Password to open encrypted file " + file.getAbsolutePath()
              + " was not provided, the key will not be loaded");
        }
      }

      try {
        PrivateKey privKey = readPrivateKey(file, fileType, CryptoPasswordHolder.toKsePassword(password));
        secKey.privateKey(privKey);
        // The password is stored only after the read returns without an exception.
        secKey.password(password);

      } catch (IOException | CryptoException e) {
        // Failures are logged at info level and not rethrown. The SecKey is still returned,
        // carrying only its metadata.
        logger.info("Unable to load private key from file " + file.getAbsolutePath() + " : " + e.toString());
      }
    }

    return secKey;
  }

  private PrivateKey readPrivateKey(File file, CryptoFileType fileType, Password password)
      throws IOException, CryptoException {
    // The whole file is read before the type is checked, so even unsupported types can throw
    // IOException here.
    byte[] data = FileUtils.readFileToByteArray(file);
    PrivateKey privKey = null;
    switch (fileType) {
    case ENC_PKCS8_PVK:
      // An encrypted key without a usable password gives null instead of a decryption attempt.
      if (password == null || password.isNulled()) {
        return null;
      }
      privKey = Pkcs8Util.loadEncrypted(data, password);
      break;
    case UNENC_PKCS8_PVK:
      privKey = Pkcs8Util.load(data);
      break;
    case ENC_OPENSSL_PVK:
      if (password == null || password.isNulled()) {
        return null;
      }
      privKey = OpenSslPvkUtil.loadEncrypted(data, password);
      break;
    case ENC_MS_PVK:
      if (password == null || password.isNulled()) {
        return null;
      }
      privKey = MsPvkUtil.loadEncrypted(data, password);
      break;
    case UNENC_OPENSSL_PVK:
      privKey = OpenSslPvkUtil.load(data);
      break;
    case UNENC_MS_PVK:
      privKey = MsPvkUtil.load(data);
      break;

    // Any other file type gives a null key.
    default:
      break;
    }
    return privKey;
  }


}
