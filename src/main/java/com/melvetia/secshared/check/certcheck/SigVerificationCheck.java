/*
 * Verifies a Cert's signature against its issuer cert, first trying to fill the issuer chain from
 * the AIA URL when no issuer cert is attached. If there is still no issuer cert, the
 * 'failIfNoIssuer' flag chooses between a NO_ISSUER violation and a skip with an info log.
 * Otherwise any exception from verifyAndGetException becomes an INVALID_SIG violation that carries
 * the exception text. Both violation types have a null property name.
 */
package com.melvetia.secshared.check.certcheck;

import com.melvetia.secshared.CryptoItem;
import com.melvetia.secshared.cert.AIAUtils;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.check.CheckParams;
import com.melvetia.secshared.policy.Violation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks that the signature of the cert is valid
 * 'failIfNoIssuer' - (boolean) if set to true and the issuer's Cert is not found, the cert is flagged as a violation
 */
public class SigVerificationCheck implements CryptoItemCheck {
    private final Log logger = LogFactory.getLog(getClass());

    static final String FAIL_IF_NO_ISSUER = "failIfNoIssuer";
    private static final String FAIL_IF_NO_ISSUER_MSG = "Cert %s does not have an associated issuer cert";
    private static final String INVALID_SIG_MSG = "Invalid signature. Issuer cert: %s, Error: %s";

    public enum ViolType {NO_ISSUER, INVALID_SIG}

    @Override
    public List<Violation> validate(CryptoItem cryptoItem, CheckParams params) {
        List<Violation> viols = new ArrayList<>();
        if (!(cryptoItem instanceof Cert)) { return viols; }
        Cert cert = (Cert) cryptoItem;

        //try to load the issuer's certs from the AIA field before giving up...
        if (cert.issuerCert() == null && cert.issuerUrl() != null) {
            // This is called for its effect on the cert; the null test below reads issuerCert()
            // again to see whether the lookup filled it.
            AIAUtils.populateIssuerChainFromAIA(cert);
        }
        if (cert.issuerCert() == null) {
            if (params.is(FAIL_IF_NO_ISSUER)) {
                String msg = String.format(FAIL_IF_NO_ISSUER_MSG, cert.toFriendlyString());
                Violation viol = new Violation(this, ViolType.NO_ISSUER, null, DEFAULT_SEVERITY, msg);
                viols.add(viol);
            } else {
                logger.info("The issuer's certificate for the cert " + cert.toFriendlyString() + " was not provided, skipping the signature check");
                return viols;
            }
        } else {
            // A null result means the signature verified; every non-null exception, whatever its
            // cause, is reported as INVALID_SIG.
            Exception e = cert.verifyAndGetException();
            if (e != null) {
                String msg = String.format(INVALID_SIG_MSG, cert.issuerCert().toFriendlyString(), e.toString());
                Violation viol = new Violation(this, ViolType.INVALID_SIG, null, DEFAULT_SEVERITY, msg);
                viols.add(viol);
            }
        }
        return viols;
    }
}
