// Stand-in for the KeyStore Explorer (org.kse) library, written from the project's callers.
package org.kse.utilities.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.kse.crypto.CryptoException;

public class SslUtils {

    /**
     * TLS handshake with host:port (SNI sent for host names), trusting any certificate and skipping
     * host name checks; the key store, when given, supplies a client certificate.
     */
    public static SslConnectionInfos readSSLConnectionInfos(String host, int port, KeyStore keyStore, char[] password)
            throws CryptoException, IOException {
        SSLContext sslContext;
        try {
            KeyManager[] keyManagers = null;
            if (keyStore != null) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, password);
                keyManagers = kmf.getKeyManagers();
            }
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, new TrustManager[] { new TrustAll() }, null);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("Could not set up the TLS connection", e);
        }
        try (SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port)) {
            SSLParameters params = socket.getSSLParameters();
            try {
                params.setServerNames(List.of(new SNIHostName(host)));
            } catch (IllegalArgumentException e) {
                // an IP address: no SNI
            }
            socket.setSSLParameters(params);
            socket.startHandshake();
            SSLSession session = socket.getSession();
            Certificate[] certs = session.getPeerCertificates();
            SslConnectionInfos infos = new SslConnectionInfos();
            infos.peerHost = host;
            infos.peerPort = port;
            infos.serverCertificates = Arrays.copyOf(certs, certs.length, X509Certificate[].class);
            return infos;
        }
    }

    private static class TrustAll extends X509ExtendedTrustManager {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
