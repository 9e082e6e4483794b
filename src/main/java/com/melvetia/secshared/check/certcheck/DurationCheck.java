/*
 * Flags a non-issuer Cert whose validity span in days is greater than the 'days' parameter.
 * Non-Cert items, issuer certs and certs without a Valid From date return an empty list, the last
 * two with a log line.
 */
package com.melvetia.secshared.check.certcheck;

import com.melvetia.secshared.CryptoItem;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.check.CheckParams;
import com.melvetia.secshared.policy.Violation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks that the cert's validity is no more than N days
 * Params: 'days' - maximum allowed duration (number of days)
 */
public class DurationCheck implements CryptoItemCheck {
    private final Log logger = LogFactory.getLog(getClass());

    static final String DURATION_PARAM = "days";
    private static final String DURATION_EXCEEDS_MSG = "Validity duration %d exceeds maximum allowed duration of %d days";
    public enum ViolType {DURATION_EXCEEDS}

    @Override
    public List<Violation> validate(CryptoItem cryptoItem, CheckParams params) {
        List<Violation> viols = new ArrayList<>();
        if (!(cryptoItem instanceof Cert)) { return viols; }
        Cert cert = (Cert) cryptoItem;

        // Issuer certs are exempt before anything else is read, so they never need the 'days'
        // parameter.
        if (cert.isIssuer()) {
            logger.info("Cert '" + cert.toFriendlyString() + "' is an issuer, so its duration won't be checked");
            return viols;
        }

        // A missing start date ends the check with a warning and no violation.
        if (cert.validFrom() == null) {
            logger.warn("Cert " + cert.toFriendlyString() + " doesn't have a valid 'Valid From' date");
            return viols;
        }

        int maxDurationInDays = params.getInt(DURATION_PARAM);
        int duration = cert.durationInDays();
        // The comparison is strict: with days=398, a span of 398 passes and one of 399 is flagged.
        if (duration > maxDurationInDays) {
            String msg = String.format(DURATION_EXCEEDS_MSG, duration, maxDurationInDays);
            String certPropName = "validUntil";
            Violation viol = new Violation(this, ViolType.DURATION_EXCEEDS, certPropName, DEFAULT_SEVERITY, msg);
            viols.add(viol);
        }
        return viols;
    }
}
