/*
 * Downloads certificates either from a TLS endpoint, writing them as PEM files, or from a URL,
 * returning them as chains. downloadToFiles asks SslCertFetcher for the endpoint's certificates,
 * keeps the first Cert, optionally swaps it for its chain, and writes each entry to a file named
 * by makeFileName. downloadFromUrl reads the whole response body, parses it with KSE's
 * X509CertUtil, groups the result into chains and tags them with the URL. Failures on either path
 * surface as UnrecoverableSecException.
 */
package com.melvetia.secshared.ssl;

import com.melvetia.secshared.UnrecoverableSecException;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.cert.HostPort;
import com.melvetia.secshared.cert.SetupUtils;
import com.melvetia.util.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.kse.crypto.CryptoException;
import org.kse.crypto.x509.X509CertUtil;

public class CertDownloader {
    private final Log logger = LogFactory.getLog(getClass());
    private SslCertFetcher fetcher = new SslCertFetcher();

    static {
        // Runs once when the class is loaded, so it comes before any download made through any
        // instance.
        SetupUtils.initSecurity();
    }
    public List<File> downloadToFiles(HostPort endpoint, File toDir, boolean isChain) {
        SslInfo sslInfo = fetcher.fetch(endpoint);
        List<Cert> certs = sslInfo.getCerts();
        if (certs.isEmpty()) {
            logger.warn("No certs obtained from " + endpoint);
            return Collections.emptyList();
        }
        // Certs after the first are never written; this warning is the only trace of them.
        if (certs.size() > 1) {
            logger.warn("Downloaded multiple certs from endpoint " + endpoint + " , will use the first one.");
        }
        Cert endEntityCert = certs.get(0);
        List<Cert> chain = new ArrayList<>();
        // Without isChain only the end-entity cert is written; with it, the list from chain() is
        // written in its order, and each entry's position in that list sets its file suffix.
        if (!isChain) {
            chain.add(endEntityCert);
        } else {
            chain = endEntityCert.chain();
        }

        int i = 0;
        List<File> certFiles = new ArrayList<>();
        for (Cert cert : chain) {
            String pemStr = cert.asPem();
            File toFile = makeFileName(toDir, endpoint, cert, i);

            try {
                FileUtils.write(toFile, pemStr, Charset.defaultCharset());
            } catch (IOException e) {
                throw new UnrecoverableSecException("Error writing to " + toFile.getAbsolutePath(), e);
            }
            // The counter advances only after a successful write, so the first cert gets index 0
            // and therefore no suffix.
            i++;
            certFiles.add(toFile);
        }
        logger.info(String.format("Saved certificates in '%s', files: '%s'", toDir.getPath(), certFiles));

        return certFiles;
    }

    public List<Cert> downloadFromUrl(String urlString) {
        List<Cert> certs = new ArrayList<>();
        URLConnection urlConn = UrlUtils.openConnection(urlString);
        try (InputStream is = urlConn.getInputStream()) {
            X509Certificate[] x509s = X509CertUtil.loadCertificates(IOUtils.toByteArray(is));
            // A null or empty parse result keeps the empty list, so a URL without certificates
            // returns an empty list instead of throwing.
            if (x509s != null && x509s.length > 0) {
                certs = Cert.chainsFromX509List(Arrays.asList(x509s));
                Cert.addLocation(certs, urlString);
            }
        } catch (CryptoException| IOException e) {
            throw new UnrecoverableSecException(e);
        }


        return certs;
    }

    /**
     * Builds the file from the host with dots turned into dashes; the port is not used. Example
     * for host a.b.c: index 0 gives a-b-c.pem, index 2 gives a-b-c-issuer-2.pem, and a root CA at
     * index 2 gives a-b-c-root.pem.
     */
    private File makeFileName(File toDir, HostPort endpoint, Cert cert, int i) {
        String host = endpoint.host();
        String fileName = StringUtils.replace(host, ".", "-");
        if (i > 0) {
            String suffix = "-issuer-" + i;
            if (cert.isRootCA()) {
                suffix = "-root";
            }
            fileName += suffix;
        }
        fileName += ".pem";
        File toFile = new File(toDir, fileName);
        return toFile;
    }
}
