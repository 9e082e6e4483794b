package com.melvetia.secshared.policy;

import com.melvetia.secshared.CryptoItem;
import com.melvetia.secshared.check.Check;
import com.melvetia.secshared.check.CheckParams;
import com.melvetia.secshared.check.certcheck.CryptoItemCheck;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityPolicyValidator {

  public static final String VIOLATION_HEADER = "Violations";
  private final Log logger = LogFactory.getLog(getClass());

  /**
   * List of enabled checks to be performed on crypto items.
   */
  private final List<CryptoItemCheck> checks;
  private final PolicyConfig policyConfig;

  public SecurityPolicyValidator(PolicyConfig policyConfig, List<CryptoItemCheck> checks) {
    // The enabled set is fixed here; a later setConfig changes check parameters but never adds or
    // drops checks.
    this.checks = selectEnabled(policyConfig, checks);
    this.policyConfig = policyConfig;
  }

  /**
   * Only includes those checks for which configuration records are defined.
   */
  private List<CryptoItemCheck> selectEnabled(PolicyConfig policyConfig, List<CryptoItemCheck> checks) {
    List<CryptoItemCheck> enabledChecks = new ArrayList<>();
    for (CryptoItemCheck check : checks) {
      if (policyConfig.isCheckDefined(check)) {
        enabledChecks.add(check);
      }
    }
    return enabledChecks;
  }

  /**
   * Uses the list of configured checks to validate the security aspects of the provided crypto item.
   * 
   * @return list of violations, or empty list if none.
   */
  public List<Violation> validateCrypto(CryptoItem cryptoItem) {
    logger.debug("Performing validation of the crypto using the following checks:\n" + Check.listToString(checks));
    List<Violation> certViols = new ArrayList<>();
    for (CryptoItemCheck check : checks) {
      // Params are looked up on every call, so a replaced config that lacks a check's path makes
      // this throw.
      CheckParams params = policyConfig.getCheckParams(check);
      List<Violation> viols = check.validate(cryptoItem, params);
      // Violations keep the order of the checks; with no enabled checks the result is an empty
      // list.
      certViols.addAll(viols);
    }
    return certViols;
  }

  /**
   * Returns the internal list, so changes made through it affect later validation.
   */
  public List<CryptoItemCheck> checks() {
    return checks;
  }

}
