/*
 * Kinds of crypto item: certificate, private key, password and generic key.
 */
package com.melvetia.secshared.secret;

public enum CryptoType {
  CERT, PRIVATE_KEY, PASSWORD, KEY;

}
