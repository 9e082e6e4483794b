/*
 * Follows a certificate's Authority Information Access "CA issuers" URL to fetch its issuer, then
 * that issuer's issuer, linking each downloaded cert above the one before it.
 * populateIssuerChainFromAIA drives the loop and records each followed URL, so a URL seen a second
 * time stops the walk. obtainIssuerFromAIA performs a single download and tags the result as a
 * certificate located at that URL.
 */
package com.melvetia.secshared.cert;

import com.melvetia.secshared.location.LocationType;
import com.melvetia.secshared.secret.CryptoType;
import com.melvetia.secshared.ssl.CertDownloader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.kse.crypto.filetype.CryptoFileType;

public class AIAUtils {
    private static final Log logger = LogFactory.getLog(AIAUtils.class);

    public static void populateIssuerChainFromAIA(Cert endCert) {
        Cert curCert = endCert;
        Set<String> visitedUrls = new HashSet<>();
        // Each downloaded issuer is then checked for its own issuer URL, so the chain grows upward
        // until a cert has no URL, its URL was already followed, or a download gives nothing usable.
        while (StringUtils.isNotBlank(curCert.issuerUrl()) && visitedUrls.add(curCert.issuerUrl())) {
            Cert issuer = obtainIssuerFromAIA(curCert);
            if (issuer == null) break;
            curCert.issuerCert(issuer);
            curCert = issuer;
        }
    }

    public static Cert obtainIssuerFromAIA(Cert cert) {
        String issuerUrl = cert.issuerUrl();
        if (StringUtils.isNotBlank(issuerUrl)) {
            CertDownloader fetcher = new CertDownloader();
            List<Cert> issuers = fetcher.downloadFromUrl(issuerUrl);
            // Only a download that yields exactly one certificate is accepted; none or several
            // return null, which ends the walk in populateIssuerChainFromAIA.
            if (issuers.size() == 0) {
                logger.warn("No certificates were available from the issuer's URL " + issuerUrl);
                return null;
            }
            if (issuers.size() > 1) {
                logger.warn("Downloaded multiple issuers from the issuer's URL " + issuerUrl);
                return null;
            }
            Cert issuer = issuers.get(0);
            logger.info(String.format("Downloaded issuer '%s' for cert '%s' from the AIA extension URL %s", issuer.cnOrOu(),
                    cert.toFriendlyString(), issuerUrl));
            // These tags let code that names or reports certs recognise this issuer as a single
            // certificate fetched from issuerUrl.
            issuer.fileType(CryptoFileType.CERT);
            issuer.cryptoType(CryptoType.CERT);
            issuer.locationType(LocationType.URL);
            issuer.setUrlAndHost(issuerUrl);
            return issuer;
        }
        return null;
    }
}
