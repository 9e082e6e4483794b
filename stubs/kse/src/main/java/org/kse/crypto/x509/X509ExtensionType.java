// Stand-in for the KeyStore Explorer (org.kse) library, written from the project's callers.
package org.kse.crypto.x509;

public enum X509ExtensionType {
    AUTHORITY_INFORMATION_ACCESS("1.3.6.1.5.5.7.1.1", "Authority Information Access"),
    BASIC_CONSTRAINTS("2.5.29.19", "Basic Constraints"),
    EXTENDED_KEY_USAGE("2.5.29.37", "Extended Key Usage"),
    KEY_USAGE("2.5.29.15", "Key Usage"),
    SUBJECT_ALTERNATIVE_NAME("2.5.29.17", "Subject Alternative Name");

    final String oid;
    final String friendly;

    X509ExtensionType(String oid, String friendly) {
        this.oid = oid;
        this.friendly = friendly;
    }
}
