/*
 * Serializable validation rules: an optional flag, a PHONE or LUHN type, a final regex and a regex
 * for partial input while typing, their error messages, and an optional PhoneSpec. The two regex
 * strings are compiled lazily into Patterns that are cached on the instance. Setters are
 * protected, so only subclasses or classes in this package can change the rules.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.regex.Pattern;

public class Validation implements Serializable {

  private PhoneSpec phoneSpec;

  public enum Type {
    PHONE, LUHN;
  }

  /**
   * Boxed, so isOptional returns null when the flag was never set; callers must check before
   * unboxing.
   */
  private Boolean optional;
  private Type type;
  private String regex;
  private String regexDuringTyping;
  private String errorDuringTyping;
  private String errorMessage;
  private String matches;

  @Override
  public String toString() {
    final StringBuffer sb = new StringBuffer("Validation{");
    sb.append("optional='").append(optional).append('\'');
    sb.append(", type='").append(type).append('\'');
    sb.append(", regex='").append(regex).append('\'');
    sb.append(", regexDuringTyping='").append(regexDuringTyping).append('\'');
    sb.append(", errorMessage='").append(errorMessage).append('\'');
    sb.append(", matches='").append(matches).append('\'');
    sb.append('}');
    return sb.toString();
  }

  public String getErrorDuringTyping() {
    return errorDuringTyping;
  }

  /**
   * Returns the raw Boolean, so null means the flag was never set.
   */
  public Boolean isOptional() {
    return optional;
  }

  /**
   * The primitive argument is boxed, so after this call isOptional never returns null.
   */
  protected void setOptional(boolean optional) {
    this.optional = optional;
  }

  public Type getType() {
    return type;
  }

  protected void setType(Type type) {
    this.type = type;
  }

  public String getRegex() {
    return regex;
  }

  protected void setRegex(String regex) {
    this.regex = regex;
  }

  public String getRegexDuringTyping() {
    return regexDuringTyping;
  }

  protected void setRegexDuringTyping(String regexDuringTyping) {
    this.regexDuringTyping = regexDuringTyping;
  }


  public String getErrorMessage() {
    return errorMessage;
  }

  public PhoneSpec getPhoneSpec() {
    return phoneSpec;
  }

  protected void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String getMatches() {
    return matches;
  }

  protected void setMatches(String matches) {
    this.matches = matches;
  }

  /**
   * Caches filled on first use by the two getters below, so each regex is compiled at most once
   * per instance.
   */
  private Pattern regexPattern;
  private Pattern regexTypingPattern;

  /**
   * Returns null while regex is null. The cache is filled only once and the setter does not clear
   * it, so the regex must be set before the first call. An invalid regex makes Pattern.compile
   * throw PatternSyntaxException here.
   */
  public Pattern getRegexPattern() {
    if (regex != null && regexPattern == null) {
      regexPattern = Pattern.compile(regex);
    }
    return regexPattern;
  }

  /**
   * Same lazy caching as getRegexPattern, applied to regexDuringTyping, so the same
   * set-before-first-call rule holds.
   */
  public Pattern getRegexWhileTypingPattern() {
    if (regexDuringTyping != null && regexTypingPattern == null) {
      regexTypingPattern = Pattern.compile(regexDuringTyping);
    }
    return regexTypingPattern;
  }
}
