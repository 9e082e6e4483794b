package com.melvetia.secshared.check;

import com.melvetia.secshared.check.certcheck.AlgCheck;
import com.melvetia.secshared.check.certcheck.CryptoItemCheck;
import com.melvetia.secshared.check.certcheck.DurationCheck;
import com.melvetia.secshared.check.certcheck.ExpirationCheck;
import com.melvetia.secshared.check.certcheck.IssuerCheck;
import com.melvetia.secshared.check.certcheck.SelfSignedCheck;
import com.melvetia.secshared.check.certcheck.SigVerificationCheck;
import com.melvetia.secshared.check.certcheck.ocsp.OcspCheck;
import com.melvetia.secshared.policy.PolicyConfig;

import java.util.Arrays;
import java.util.List;

/**
 * This class returns built-in checks
 */
public class BuiltInChecks {

    /**
     * List of built-in checks
     */
    private final List<CryptoItemCheck> checks = Arrays.asList(
            new ExpirationCheck(),
            new DurationCheck(),
            new AlgCheck(),
            new SelfSignedCheck(),
            new SigVerificationCheck(),
            new IssuerCheck(),
            new OcspCheck()
    );

    /**
     * Returns all built-in checks. The same check instances are returned on every call.
     *
     * @param policyConfig policy configuration, currently not used
     * @return a list checks
     */
    public List<CryptoItemCheck> getChecks(PolicyConfig policyConfig) {
        // Returns the shared fixed-size list. Add or remove throws UnsupportedOperationException,
        // and set would change the checks for every caller. Checks appear in list order.
        return checks;
    }


}
