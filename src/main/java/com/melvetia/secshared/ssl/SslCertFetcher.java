/*
 * Connects to TLS endpoints through KSE's SslUtils and wraps what the handshake exposes in
 * SslInfo. fetch handles one endpoint; collect pairs that result with a Source for the endpoint in
 * a SecInfo, and the collection form repeats this per endpoint in iteration order. Connection
 * failures become UnrecoverableSecException, with a hint added when the failure looks like an
 * unsupported protocol version.
 */
package com.melvetia.secshared.ssl;

import com.melvetia.secshared.UnrecoverableSecException;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.cert.HostPort;
import com.melvetia.secshared.secinfo.SecInfo;
import com.melvetia.secshared.secinfo.Source;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.kse.crypto.CryptoException;
import org.kse.utilities.ssl.SslConnectionInfos;
import org.kse.utilities.ssl.SslUtils;

/* Reads SSL certificates from the endpoint
* */
public class SslCertFetcher {
    private final Log logger = LogFactory.getLog(getClass());

    public List<SecInfo> collect(Collection<HostPort> endpoints) {

        List<SecInfo> secInfos = new ArrayList<>();
        // Endpoints are fetched one after another; the first failure throws and discards the
        // SecInfos gathered so far.
        for (HostPort endpoint: endpoints) {
            secInfos.add(collect(endpoint));
        }

        return secInfos;
    }

    public SecInfo collect(HostPort endpoint) {
        SslInfo sslInfo = fetch(endpoint);
        Source source = new Source(endpoint);
        return new SecInfo(source, sslInfo);
    }

    public SslInfo fetch(HostPort endpoint) {
        SslConnectionInfos rawSslInfo = new SslConnectionInfos();
        try {
            logger.info("Fetching certificates from " + endpoint.toHostPortString());

            rawSslInfo = SslUtils.readSSLConnectionInfos(endpoint.host(),endpoint.port(), null, null);
        } catch (IOException | CryptoException ex) {
            String protocolMsg = null;
            if (ex instanceof SSLException) { // the endpoint may require a protocol version this Java doesn't support
                protocolMsg = translateProtocolVersion(ex);
            }
            // The host and port are passed to the exception after the cause, in the order of the
            // %s and %d placeholders.
            String msg = "Error attempting to read certificate from  '%s:%d'";
            if (protocolMsg != null) {
                msg += "\n" + protocolMsg;
            }

            throw new UnrecoverableSecException(msg,
                    ex, endpoint.host(), endpoint.port());
        }

        SslInfo sslInfo = new SslInfo(rawSslInfo);
        sslInfo.getCerts();
        // Each getCerts call rebuilds the Cert list; this logs the number of top-level chains,
        // then the count once expandChains adds their issuers.
        logger.info(String.format("Read %d certificate(s) (%d including issuers)", sslInfo.getCerts().size(), Cert.expandChains(sslInfo.getCerts()).size()));

        return sslInfo;
    }

    /**
     * Returns a user-facing hint only when the exception message contains protocol_version in any
     * case; otherwise, including for a null message, it returns null and the caller leaves the
     * hint out.
     */
    private String translateProtocolVersion(Exception ex) {
        String msg = ex.getMessage();
        String newMsg = null;
        if (StringUtils.containsIgnoreCase(msg, "protocol_version")) {
            newMsg = "Your Java does not support the SSL protocol version required by this endpoint. " +
                    "Please upgrade your Java to the latest version";
        }
        return newMsg;
    }

}
