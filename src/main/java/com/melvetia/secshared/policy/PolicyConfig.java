/*
 * Reads per-check settings from a Typesafe Config tree, where each check's settings sit at
 * crypto.checks.<check name>. isCheckDefined only tests that the path exists, and getCheckParams
 * turns that subtree into a CheckParams. Every lookup reads the current config field, so a config
 * swapped in through setConfig applies to later calls.
 */
package com.melvetia.secshared.policy;

import com.melvetia.secshared.check.Check;
import com.melvetia.secshared.check.CheckParams;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigObject;

public class PolicyConfig {
  /**
   * The %s is filled with the check name, so a check named keySize is read from
   * crypto.checks.keySize.
   */
  private static final String CHECK_PATH = "crypto.checks.%s";

  private Config config;

  public PolicyConfig(Config config) {
    this.config = config;
  }

  public Config config() {
    return config;
  }

  public void setConfig(Config config) {
    this.config = config;
  }

  private Config getCheckConfig(String checkName) {
    return config.getConfig(getCheckPath(checkName));
  }
  /**
   * Returns check params loaded from the policy configuration based on the Check's name.
   */
  CheckParams getCheckParams(String checkName) {
    // Config.getConfig throws if the path is missing or is not an object, so callers should test
    // isCheckDefined first.
    Config checkHocon = getCheckConfig(checkName);
    ConfigObject hoconObj = checkHocon.root();
    // unwrapped() turns the HOCON object into plain Java maps, lists and values before they reach
    // CheckParams.
    return new CheckParams(hoconObj.unwrapped());
  }
  
  CheckParams getCheckParams(Check check) {
    return getCheckParams(check.name());
  }
  
  boolean isCheckDefined(Check check) {
    return isCheckDefined(check.name());
  }
  
  
  private boolean isCheckDefined(String checkName) {
    return config.hasPath(getCheckPath(checkName));
  }
  
  private String getCheckPath(String checkName) {
    // The result is a HOCON path expression, so a check name containing a dot would address a
    // nested path.
    return String.format(CHECK_PATH, checkName);
  }

}
