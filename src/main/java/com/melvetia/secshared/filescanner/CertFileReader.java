/*
 * Loads every X.509 certificate in a file, wraps each as a Cert stamped with the file, its type
 * and its modification time, and regroups them into chains. collect packages the result with a
 * Source for the file. readX509s raises UnrecoverableSecException for a missing, unreadable or
 * certificate-free file, and that exception passes through readCerts and collect unchanged.
 */
package com.melvetia.secshared.filescanner;

import com.melvetia.secshared.UnrecoverableSecException;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.location.LocationType;
import com.melvetia.secshared.secinfo.SecInfo;
import com.melvetia.secshared.secinfo.Source;
import com.melvetia.secshared.secret.CryptoType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.kse.crypto.CryptoException;
import org.kse.crypto.filetype.CryptoFileType;
import org.kse.crypto.x509.X509CertUtil;

public class CertFileReader {

    private final Log logger = LogFactory.getLog(getClass());

    public SecInfo collect(File file, CryptoFileType fileType) {
        List<Cert> certs = readCerts(file, fileType);
        Source source = new Source(file);
        return new SecInfo(source, certs);
    }

    public List<Cert> readCerts(File file, CryptoFileType fileType) {
        List<X509Certificate> x509s = readX509s(file);
        List<Cert> certs = new ArrayList<>();
        for (X509Certificate x509 : x509s) {
            Cert cert = Cert.fromX509(x509);
            cert
                .file(file)
                .cryptoType(CryptoType.CERT)
                .lastModified(new Date(file.lastModified()))
                .locationType(LocationType.FILE)
                .fileType(fileType)
            ;
            certs.add(cert);
        }

        // populate required fields so we can build cert chains from what's in the certs list
        Cert.addLocation(certs, file);
        Cert.linkCerts(certs);

        // certs is replaced by the chained list, so the first count logged below is the size of
        // that list and the second is the size of expandChains applied to it.
        certs = Cert.chainsFromList(certs);

        logger.debug(String.format("Read certificate(s) from file '%s': %s", file.getName(), Cert.format(certs, ",")));
        logger.debug(String.format("Loaded %d certificate(s) (%d including issuers) from file %s",
                certs.size(), Cert.expandChains(certs).size(),file.getName()));
        return certs;
    }

    // read all certs from the file and return a list
    public List<X509Certificate> readX509s(File pemCertFile) {
        X509Certificate[] certs;
        try {
            byte []certBytes = FileUtils.readFileToByteArray(pemCertFile);
            certs = X509CertUtil.loadCertificates(certBytes);
            // An empty result is raised as an error instead of being returned, so this method
            // never hands back zero certificates.
            if (certs.length == 0) {
                throw new UnrecoverableSecException("Unable to find certificates in the file '%s'", pemCertFile.getAbsolutePath());
            }
        } catch (FileNotFoundException ex) {
            throw new UnrecoverableSecException("Certificate file '%s' not found", pemCertFile);
        } catch (IOException | CryptoException ex) {
            throw new UnrecoverableSecException("Error attempting to read the certificate '%s'", ex, pemCertFile);
        }

        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
        // remove elements.
        return Arrays.asList(certs);
    }
}
