/*
 * Represents a password found as a crypto item. It has no PEM form or derived file name, and both
 * return null. Its friendly description never shows the password.
 */
package com.melvetia.secshared.secret;

import com.melvetia.secshared.CryptoItem;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Accessors(fluent = true)
@ToString(exclude = "logger")
public class SecPassword extends CryptoItem {
  @Getter
  private final Log logger = LogFactory.getLog(getClass());

  @Override
  public String asPem() {
    return null;
  }

  @Override
  public String deriveFileName() {
    return null;
  }

  @Override
  public String toFriendlyString() {
    // A fixed mask of five asterisks is used, so neither the password nor its length appears.
    return String.format("Password %s from %s", "*****", friendlyStringSource());
  }

}
