/*
 * Walks the cert's chain and tests the issuer DN of each member against the whitelist and
 * blacklist patterns from CheckParams. findProblematicCerts stops at the first member that fails.
 * validateIssuers therefore turns at most one flagged member into a Violation whose message is
 * built with MessageUtils and whose severity comes from the shared SEVERITY field. An empty
 * whitelist or blacklist turns that side of the test off. The whitelist is tested first, so a DN
 * that fails both lists is reported as not on the whitelist.
 */
package com.melvetia.secshared.check.certcheck;

import com.melvetia.secshared.CryptoItem;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.check.CheckParams;
import com.melvetia.secshared.check.MessageUtils;
import com.melvetia.secshared.policy.Severity;
import com.melvetia.secshared.policy.Violation;
import com.melvetia.util.GlobUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Check that matches Cert's Issuer DN against a whitelist or a blacklist
 */
public class IssuerCheck implements CryptoItemCheck {
    private final Log logger = LogFactory.getLog(getClass());

    private final static String MESSAGE = "The certificate's issuer '%s' ";
    /**
     * Shared by every instance; it is read each time a violation is built, so a new value affects
     * all later validations.
     */
    public static Severity SEVERITY = Severity.ERROR;

    public enum ViolType { ISSUER_NOT_ON_WHITELIST, BLACKLISTED_ISSUER }

    @Override
    public List<Violation> validate(CryptoItem cryptoItem, CheckParams params) {
        // Non-Cert items get an empty list, and the lists are never read.
        if (!(cryptoItem instanceof Cert)) { return new ArrayList<>(); }
        Cert cert = (Cert) cryptoItem;
        return validateIssuers(cert, params.whitelist(), params.blacklist());
    }

    /**
     * Returns the violations found in the cert's chain
     */
    private List<Violation> validateIssuers(Cert cert,
                                            Set<String> whitelist,
                                            Set<String> blacklist) {
        logger.debug(String.format("Validating issuers of the cert '%s' against the whitelist %s and the blacklist %s",
                cert.cnOrOu(), whitelist, blacklist));
        List<Violation> violations = new ArrayList<>();

        List<Pair<Cert, ViolType>> certWithViolations = findProblematicCerts(cert, whitelist, blacklist);
        for (Pair<Cert, ViolType> certWithViolation: certWithViolations) {
            ViolType violType = certWithViolation.getRight();
            // The message names the issuer of the flagged chain member, which is not necessarily
            // the cert passed to validate.
            String msg = String.format(MESSAGE, certWithViolation.getLeft().issuerCnOrOu());
            // Every other type here is BLACKLISTED_ISSUER, the only other value
            // findProblematicCerts produces.
            if (violType == ViolType.ISSUER_NOT_ON_WHITELIST) {
                msg += MessageUtils.notOnWhitelistMessage(whitelist);
            } else {
                msg += MessageUtils.onBlackListMessage(blacklist);
            }
            String certPropName = "issuerCnOrOu";
            Violation viol = new Violation(this, violType, certPropName, SEVERITY, msg);
            violations.add(viol);
        }
        return violations;
    }

    /**
     * Finds the first cert in the chain that violates the whitelist or blacklist rules
     */
    private List<Pair<Cert, ViolType>> findProblematicCerts(Cert cert, Set<String> whitelist, Set<String> blacklist) {
        List<Cert> issuers = cert.chain();
        List<Pair<Cert, ViolType>> flaggedCerts = new ArrayList<>();
        // The chain order decides which member is reported, because the loop breaks on the first
        // hit.
        for (Cert certToCheck: issuers) {
            String issuerDn = certToCheck.issuer();
            // When the whitelist rejects a member, the blacklist is not consulted for it.
            if (!whitelist.isEmpty() && !GlobUtils.matchesOneOfPatterns(issuerDn, whitelist)) {
                flaggedCerts.add(Pair.of(certToCheck, ViolType.ISSUER_NOT_ON_WHITELIST));
                break;
            } else if (!blacklist.isEmpty() && GlobUtils.matchesOneOfPatterns(issuerDn, blacklist)) {
                flaggedCerts.add(Pair.of(certToCheck, ViolType.BLACKLISTED_ISSUER));
                break;
            }
        }
        return flaggedCerts;
    }
}
