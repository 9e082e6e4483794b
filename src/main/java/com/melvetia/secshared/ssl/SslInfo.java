/*
 * Turns the server certificates captured by KSE during a handshake into Cert objects grouped into
 * chains. getCerts converts each X509Certificate, tags it as a certificate read from an endpoint
 * with an https URL built by urlFromConnectionInfo, then chains the list and adds that URL as its
 * location. Nothing is cached: every getCerts call creates new Cert objects.
 */
package com.melvetia.secshared.ssl;

import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.location.LocationType;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.kse.crypto.filetype.CryptoFileType;
import org.kse.utilities.ssl.SslConnectionInfos;

/* Represents certificates read on the wire during SSL connection
* */
public class SslInfo {
    private final Log logger = LogFactory.getLog(getClass());
    // raw SSL info object extracted by KSE
    private SslConnectionInfos kseSllConnectionInfo;

    SslInfo(SslConnectionInfos kseSllConnectionInfo) {
        this.kseSllConnectionInfo = kseSllConnectionInfo;
    }

    public List<Cert> getCerts() {
        X509Certificate[] x509s = kseSllConnectionInfo.getServerCertificates();
        // A missing certificate array is treated as empty, so the loop adds nothing.
        if (x509s == null) {
            x509s = new X509Certificate[0];
        }
        List<Cert> allCerts = new ArrayList<>();
        for (X509Certificate x509: x509s) {
            Cert cert = Cert.fromX509(x509);
            cert.fileType(CryptoFileType.CERT)
                    .locationType(LocationType.ENDPOINT).endpoint(urlFromConnectionInfo(kseSllConnectionInfo));
            allCerts.add(cert);
        }

        // resulting certs are returned as unrelated certs in chain order,
        // need to chain them up into hierarchies
        List<Cert> certs = Cert.chainsFromList(allCerts);
        Cert.addLocation(certs, makeUrlLocation());
        return certs;
    }

    private String makeUrlLocation() {
        URL url = urlFromConnectionInfo(kseSllConnectionInfo);
        return (url != null) ? url.toString() : null;
    }

    @SneakyThrows
    private URL urlFromConnectionInfo(SslConnectionInfos kseSllConnectionInfo) {
        URI uri = null;
        try {
            uri = new URI("https",
                    null,
                    kseSllConnectionInfo.getPeerHost(),
                    kseSllConnectionInfo.getPeerPort(),
                    null,
                    null,
                    null);
        } catch (URISyntaxException e) {
            logger.warn("Malformed URL: " + e.toString());
            return null;
        }
        return uri.toURL();
    }
}
