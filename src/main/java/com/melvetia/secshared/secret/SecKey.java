/*
 * Describes a key found in a file or keystore, with optional key material. Setting a private or
 * secret key stores it and fills size, algorithm and keyType from the KSE KeyInfo. Only private
 * keys can be exported, and only as unencrypted PKCS#8 PEM. deriveFileName and toFriendlyString
 * build labels from the linked cert or the item's location.
 */
package com.melvetia.secshared.secret;

import com.melvetia.secshared.CryptoItem;
import com.melvetia.secshared.UnrecoverableSecException;
import com.melvetia.secshared.cert.Cert;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.crypto.SecretKey;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.kse.crypto.CryptoException;
import org.kse.crypto.KeyInfo;
import org.kse.crypto.KeyType;
import org.kse.crypto.Password;
import org.kse.crypto.keypair.KeyPairUtil;
import org.kse.crypto.privatekey.Pkcs8PbeType;
import org.kse.crypto.privatekey.Pkcs8Util;
import org.kse.crypto.secretkey.SecretKeyUtil;

@Accessors(fluent = true)
@Getter
@Setter
@ToString(exclude = {"logger", "privateKey", "ksSecretKey"})
public class SecKey extends CryptoItem {
  private final Log logger = LogFactory.getLog(getClass());

  private Integer size;
  private String algorithm;
  private KeyType keyType;
  private Cert cert;
  // Lombok generates no accessors here, so the key can only be set through privateKey(PrivateKey),
  // which also fills in the key details.
  @Getter(AccessLevel.NONE)
  @Setter(AccessLevel.NONE)
  private PrivateKey privateKey;
  @Getter(AccessLevel.NONE)
  @Setter(AccessLevel.NONE)
  private SecretKey ksSecretKey;

  // A TreeSet keeps locations sorted and without duplicates, and locations() hands out a copy as a
  // list.
  private SortedSet<String> locations = new TreeSet<>();

  public void privateKey(PrivateKey key) {
    this.privateKey = key;
    populatePrivateKeyDetails(privateKey);
  }

  public void secretKey(SecretKey key) {
    this.ksSecretKey = key;
    populateKsSecretKeyDetails(key);
  }
  
  
  // The key counts as loaded when either the private key or the secret key is present.
  public boolean isKeyLoaded() {
    return privateKey != null || ksSecretKey != null;
  }

  private void populatePrivateKeyDetails(PrivateKey privKey) {
    KeyInfo keyInfo = null;
    try {
      // If KSE cannot describe the key, a warning is logged and size, algorithm and keyType keep
      // their earlier values.
      keyInfo = KeyPairUtil.getKeyInfo(privKey);
    } catch (CryptoException e) {
      // This is an error condition that is unlikely to happen
      logger.warn("Unable to obtain details from the private key " + locationAsString());
      return;
    }
    populateFromKeyInfo(keyInfo);
  }

  private void populateKsSecretKeyDetails(SecretKey privKey) {
    populateFromKeyInfo(SecretKeyUtil.getKeyInfo(privKey));
  }

  private void populateFromKeyInfo(KeyInfo keyInfo) {
    // A null KeyInfo leaves the earlier details unchanged.
    if (keyInfo == null) {
      return;
    }
    size = keyInfo.getSize();
    algorithm = keyInfo.getAlgorithm();
    keyType = keyInfo.getKeyType();
  }
  
  @Override
  public String asPem() {
    // A missing key is rejected first, then a secret key, so only a loaded private key reaches the
    // encoding step.
    if (privateKey == null && ksSecretKey == null) {
      throw new UnrecoverableSecException("Private key was not loaded for %s, unable to export it as PEM",
                                          friendlyStringSource());
    }
    if (ksSecretKey != null) {
      throw new UnrecoverableSecException("Unable to serialize secret key loaded from %s as PEM",
                                          friendlyStringSource());
    }
    // The empty array is always replaced, or an exception is thrown.
    byte[] encoded = new byte[0];
    try {
      // With PEM on and no PBE algorithm or password, this takes the unencrypted PEM branch.
      encoded = getPkcs8EncodedPrivateKey(privateKey, true, null, null);
    } catch (CryptoException | IOException e) {
      throw new UnrecoverableSecException(e);
    }

    return new String(encoded, StandardCharsets.US_ASCII);
  }

  // Encrypts only when both the PBE algorithm and the password are given. pemEncode picks text PEM
  // or raw DER bytes.
  private byte[] getPkcs8EncodedPrivateKey(PrivateKey privateKey, boolean pemEncode, Pkcs8PbeType pbeAlgorithm,
                                           Password password) throws CryptoException, IOException {
    byte[] encoded;
    if (pemEncode) {
      if (pbeAlgorithm != null && password != null) {
        encoded = Pkcs8Util.getEncryptedPem(privateKey, pbeAlgorithm, password).getBytes();
      } else {
        encoded = Pkcs8Util.getPem(privateKey).getBytes();
      }
    } else {
      if (pbeAlgorithm != null && password != null) {
        encoded = Pkcs8Util.getEncrypted(privateKey, pbeAlgorithm, password);
      } else {
        encoded = Pkcs8Util.get(privateKey);
      }
    }
    return encoded;
  }
  
  @Override
  public String deriveFileName() {
    // A key tied to a cert is named after it, so a cert file name of server becomes server_key.
    if (cert() != null) {
      String fileName = cert().deriveFileName() + "_key";
      return fileName;
    }
    String fileName;
    switch (locationType()) {
    case KEYSTORE:
      fileName = name();
      break;
    case FILE:
      // For /etc/ssl/server.pem the base name is server, so the result is server_key.
      fileName = FilenameUtils.getBaseName(file().getPath()) + "_key";
      break;
    default:
      fileName = "key";
      break;
    }
    return fileName;
  }

  @Override
  public String toFriendlyString() {
    // alg stays empty when the algorithm is unknown, and otherwise reads like "RSA 2048".
    String alg = "";
    if (algorithm != null) {
      alg = algorithm + " " + size;
    }
    String friendlyStr;
    // A key linked to a cert is described through the cert. Otherwise the description names the
    // key type and where the key came from.
    if (cert != null) {
      friendlyStr = String.format("Private key %s for cert %s", alg, cert.toFriendlyString());
    } else {
      friendlyStr = String.format("Key %s %s from %s", keyType, alg, friendlyStringSource());
    }
    return friendlyStr;
  }

  public List<String> locations() {
    return new ArrayList<>(locations);
  }




}
