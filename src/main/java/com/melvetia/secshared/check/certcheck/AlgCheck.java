/*
 * Checks a Cert's public key against the allowed-algorithm set and the per-algorithm minimum sizes
 * read from CheckParams, and returns a list that stays empty when no rule applies. Each rule is
 * skipped when its parameter is empty. The algorithm rule runs first and returns as soon as it
 * fails, so the list holds at most one violation. A cert with no algorithm name or key size is
 * logged and skipped, not flagged.
 */
package com.melvetia.secshared.check.certcheck;

import com.melvetia.secshared.CryptoItem;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.check.CheckParams;
import com.melvetia.secshared.policy.Violation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks the algorithm of the public key, and its size
 * Params: 'allowedAlgs' - allowed algorithms for the certificate public keys
 *         'minSize' - minimum allowed key sizes per algorithm
 */
public class AlgCheck implements CryptoItemCheck {
    private final Log logger = LogFactory.getLog(getClass());

    static final String ALLOWED_ALGS_PARAM = "allowedAlgs";
    static final String KEY_MIN_SIZE_PARAM = "minSize";
    private static final String ALG_NOT_ALLOWED_MSG = "Algorithm %s is not allowed. Allowed algs: %s";
    private static final String KEY_SIZE_TOO_SMALL_MSG = "Public key size %d is less than required key size %d for alg %s";

    public enum ViolType { ALG_NOT_ALLOWED, KEY_SIZE_TOO_SMALL }

    @Override
    public List<Violation> validate(CryptoItem cryptoItem, CheckParams params) {
        List<Violation> viols = new ArrayList<>();
        // Items other than Cert yield no violations; every skip point below also returns the same
        // empty list.
        if (!(cryptoItem instanceof Cert)) { return viols; }
        Cert cert = (Cert) cryptoItem;

        Set<String> allowedAlgs = params.getSet(ALLOWED_ALGS_PARAM);
        Map<String,Integer> minKeySize = params.getIntMap(KEY_MIN_SIZE_PARAM);

        String certAlgName = cert.algName();
        // Without an algorithm name neither rule can run, so the cert is skipped with a warning
        // rather than being reported.
        if (certAlgName == null) {
            logger.warn("Cert " + cert.toFriendlyString() + " doesn't contain information about its public key alg");
            return viols;
        }

        //empty means no restriction, so the check is skipped
        if (!allowedAlgs.isEmpty() && !allowedAlgs.contains(certAlgName)) {
            String msg = String.format(ALG_NOT_ALLOWED_MSG, certAlgName, allowedAlgs);
            String certPropName = "algName";
            Violation viol = new Violation(this, ViolType.ALG_NOT_ALLOWED, certPropName, DEFAULT_SEVERITY, msg);
            viols.add(viol);
            // The early return means a disallowed algorithm is never also tested for key size.
            return viols;
        }

        //empty means no restriction, so the check is skipped
        if (!minKeySize.isEmpty()) {
            Integer keySize = cert.keySize();
            if (keySize == null) {
                logger.warn("Cert " + cert.toFriendlyString() + " doesn't contain information about its public key size");
                return viols;
            }

            // The lookup uses the same algName string; for example, with minSize {RSA=2048} an RSA
            // cert of 1024 bits gives KEY_SIZE_TOO_SMALL, while an EC cert finds no entry and is
            // only logged.
            Integer minSize = minKeySize.get(certAlgName);
            if (minSize == null) {
                logger.info("Min allowed key size for the alg " + certAlgName + " is not defined, skipping the check. Cert: " + cert.toFriendlyString());
            } else {
                // The comparison is strict, so a key exactly at the minimum, such as 2048 against
                // 2048, passes.
                if (keySize < minSize) {
                    String msg = String.format(KEY_SIZE_TOO_SMALL_MSG, keySize, minSize, certAlgName);
                    String certPropName = "keySize";
                    Violation viol = new Violation(this, ViolType.KEY_SIZE_TOO_SMALL, certPropName, DEFAULT_SEVERITY, msg);
                    viols.add(viol);
                }
            }
        }
        return viols;
    }
}
