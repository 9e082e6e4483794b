/*
 * Three severity levels a policy violation can carry: ERROR, WARN and INFO.
 */
package com.melvetia.secshared.policy;

public enum Severity {
  ERROR, WARN, INFO;
}
