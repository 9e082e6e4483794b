// Stand-in for the KeyStore Explorer (org.kse) library, written from the project's callers.
package org.kse.utilities.ssl;

import java.security.cert.X509Certificate;

/** What a TLS handshake revealed about the peer. */
public class SslConnectionInfos {
    String peerHost;
    int peerPort;
    X509Certificate[] serverCertificates;

    public String getPeerHost() {
        return peerHost;
    }

    public int getPeerPort() {
        return peerPort;
    }

    /** The peer chain, leaf first; null when no handshake was made. */
    public X509Certificate[] getServerCertificates() {
        return serverCertificates;
    }
}
