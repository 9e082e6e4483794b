/*
 * Declares a package-private operation for rotating a certificate, given the existing cert,
 * whether to generate new keys and an issuer cert.
 */
package com.melvetia.secshared.rotation;

import com.melvetia.secshared.cert.Cert;

public class CertRotator {

  Cert rotate(Cert existingCert, boolean isGenNewKeys, Cert issuer) {
    return null;
  }
}
