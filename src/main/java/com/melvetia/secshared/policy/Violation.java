/*
 * Records one finding from a check: the check, an optional violation-type enum, the field
 * concerned, a severity and a message. Jackson serializes the methods marked @JsonGetter. The name
 * methods build their text from violType, and name() and checkNameAndViolationName() fall back to
 * the check name when it is null. The static helpers join lists of violations into one
 * comma-separated or newline-separated string.
 */
package com.melvetia.secshared.policy;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.melvetia.secshared.check.Check;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class Violation {

  private final Check check;
  private final Severity severity;
  private final String message;
  private final String fieldName;
  private final Enum<?> violType;

  public Violation(Check check, Enum<?> violType, String fieldName, Severity severity, String message) {
    this.check = check;
    this.severity = severity;
    this.message = message;
    this.fieldName = fieldName;
    this.violType = violType;
  }

  public Check check() {
    return check;
  }

  @JsonGetter
  public String checkName() {
    return check.name();
  }

  @JsonGetter
  public String name() {
    // Without a violation type, the check name stands in as the name.
    if (violType != null) {
      return violType.toString();
    }
    return checkName();
  }

  /**
   * Name of the violation code, not counting the name of the check.
   */
  public String violationName() {
    // Turns the enum text into a readable phrase, so WEAK_ALGORITHM becomes "weak algorithm" and
    // then "Weak algorithm".
    String nm = violType.toString();
    nm = StringUtils.replace(nm, "_", " ");
    nm = StringUtils.lowerCase(nm);
    nm = StringUtils.capitalize(nm);
    return nm;
  }

  /**
   * Returns name of the check and name of the violation type, combined with '/'. Falls back to checkName()
   * if violation didn't record the name of the violation type.
   */
  public String checkNameAndViolationName() {
    String nm = checkName();
    if (violType != null) {
      // With a check keySize and type TOO_SMALL, the result is "keySize/TOO_SMALL".
      nm += "/" + violType.toString();
    }
    return nm;
  }

  @JsonGetter
  public String message() {
    return message;
  }

  @JsonGetter
  public String fieldName() {
    return fieldName;
  }

  @JsonGetter()
  public Severity severity() {
    return severity;
  }

  public Enum<?> violType() {
    return violType;
  }

  @Override
  public String toString() {
    return "Violation [violType=" + violType + ", fieldName=" + fieldName + ", message=" + message + "]";
  }

  public String nameAndMessage() {
    String text = violationName();
    // A blank or null message leaves only the readable violation name, with no colon after it.
    if (StringUtils.isNotBlank(message)) {
      text += ": " + message;
    }
    return text;
  }

  public static String namesFromList(List<Violation> viols) {
    // Names are joined with a bare comma and no space, and an empty list gives an empty string.
    return viols.stream().map(viol -> viol.violationName()).collect(Collectors.joining(","));
  }

  public static String format(List<Violation> vlds) {
    return format(vlds, false);
  }

  public static String format(List<Violation> vlds, boolean isDebug) {
    StringBuilder buf = new StringBuilder();
    for (Violation vld : vlds) {
      // The newline goes only between entries, so the text has no trailing newline and an empty
      // list gives "".
      if (buf.length() > 0) {
        buf.append('\n');
      }
      // Only the non-debug form needs a violType.
      String s = isDebug ? vld.toString() : vld.nameAndMessage();
      buf.append(s);
    }
    return buf.toString();
  }

}
