/*
 * Checks the revocation status of an end-entity certificate over OCSP and reports the outcome as
 * violations. validate returns an empty list for anything that is not a Cert, when the check is
 * disabled, and for issuer, CA, self-signed or URL-less certificates. Otherwise it queries the
 * OcspClient and turns a missing issuer, a revocation or an UnrecoverableSecException into a
 * single violation.
 */
package com.melvetia.secshared.check.certcheck.ocsp;

import com.melvetia.secshared.CryptoItem;
import com.melvetia.secshared.UnrecoverableSecException;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.check.CheckParams;
import com.melvetia.secshared.check.certcheck.CryptoItemCheck;
import com.melvetia.secshared.policy.Violation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OcspCheck implements CryptoItemCheck {

    private final Log logger = LogFactory.getLog(getClass());

    private static final String REVOKED_MSG = "Revoked";

    public static final String OCSP_URL_PARAM = "ocspUrl";

    /**
     * These are the three outcomes validate can report, and each call adds at most one of them.
     */
    public static enum ViolType {
        OCSP_REVOKED,
        NO_ISSUER,
        UNABLE_TO_OBTAIN_OCSP_STATUS
    }

    /**
     * One client per check instance, reused on every validate call.
     */
    private final OcspClient ocspClient = new OcspClient();

    @Override
    public List<Violation> validate(CryptoItem cryptoItem, CheckParams params) {
        Cert cert;
        List<Violation> viols = new ArrayList<>();
        if (!(cryptoItem instanceof Cert)) {
            return viols;
        } else {
            cert = (Cert) cryptoItem;
        }
        if (!params.isEnabled()) {
            logger.debug(String.format("OCSP check is skipped for the certificate '%s' because it's disabled",
                    cert.cnWithSerial()));
            return viols;
        }
        // Issuer and CA certificates are tested before the self-signed and URL tests, so they are
        // skipped with a debug message rather than an info one.
        if (cert.isIssuer() || cert.isCAExt()) {
            logger.debug(String.format("OCSP check is skipped for the certificate '%s' because it is not an end-entity certificate",
                    cert.cnWithSerial()));
            return viols;
        }
        if (cert.isSelfSigned()) {
            logger.info(String.format("OCSP check is skipped for the certificate '%s' because it is self-signed",
                    cert.cnWithSerial()));
            return viols;
        }
        // A blank embedded OCSP URL skips the check even when an ocspUrl parameter is configured,
        // because this test runs before the parameter is read.
        if (StringUtils.isBlank(cert.ocspUrl())) {
            logger.info(String.format("OCSP check is skipped for the certificate '%s' because it does not contain an OCSP URL",
                    cert.cnWithSerial()));
            return viols;
        }

        Violation v = null;
        // urlUsedForCheck only feeds the messages. The client receives ocspUrl, which stays null
        // unless the ocspUrl parameter is present, in which case both variables hold the override.
        String urlUsedForCheck = cert.ocspUrl();
        String ocspUrl = null;
        if (params.hasParam(OCSP_URL_PARAM)) {
            ocspUrl = params.get(OCSP_URL_PARAM);
            urlUsedForCheck = ocspUrl;
        }
        try {
            OcspStatus ocspStatus = ocspClient.validate(cert, ocspUrl);
            // The missing-issuer case is tested first, so a status without an issuer yields
            // NO_ISSUER even if it also carries a revoked status.
            if (!ocspStatus.isIssuerAvailable()) {
                String certPropName = "issuerCnOrOu";
                String msg = String.format("Unable to obtain an issuer certificate '%s' to perform OCSP check", cert.issuerCnOrOu());
                v = new Violation(this, OcspCheck.ViolType.NO_ISSUER, certPropName, DEFAULT_SEVERITY, msg);
            }
            else if (ocspStatus.isRevoked()) {
                String certPropName = "cnWithSerial";
                String msg = String.format("Certificate is revoked as per '%s'", urlUsedForCheck);
                v = new Violation(this, OcspCheck.ViolType.OCSP_REVOKED, certPropName, DEFAULT_SEVERITY, msg);
            }
        } catch (UnrecoverableSecException e) {
            String msg = String.format("Error '%s' getting OCSP response from '%s'", e.getMessage(), urlUsedForCheck);
            v = new Violation(this, OcspCheck.ViolType.UNABLE_TO_OBTAIN_OCSP_STATUS, null, DEFAULT_SEVERITY, msg);
        }
        if (v != null) {
            viols.add(v);
        }
        return viols;
    }
}
