// Stand-in for the KeyStore Explorer (org.kse) library, written from the project's callers.
package org.kse.crypto.filetype;

public enum CryptoFileType {
    JKS_KS, JCEKS_KS, PKCS12_KS, BKS_KS, BKS_V1_KS, BCFKS_KS, UBER_KS,
    CERT,
    ENC_PKCS8_PVK, UNENC_PKCS8_PVK, ENC_OPENSSL_PVK, UNENC_OPENSSL_PVK, ENC_MS_PVK, UNENC_MS_PVK,
    UNKNOWN
}
