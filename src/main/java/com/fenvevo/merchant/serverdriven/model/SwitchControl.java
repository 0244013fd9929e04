/*
 * Serializable model for a switch that carries display text, a default state and a Directive, and
 * prints all three in toString.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

public class SwitchControl extends RefEntity implements Serializable {

  private Directive directive;
  private String text;
  /**
   * Boxed Boolean, so it stays null when never set, and this class has no setter for it.
   */
  private Boolean defaultValue;

  @Override
  public String toString() {
    final StringBuffer sb = new StringBuffer("Switch{");
    sb.append("defaultValue='").append(defaultValue).append('\'');
    sb.append(", text='").append(text).append('\'');
    sb.append(", directive=").append(directive);
    sb.append('}');
    return sb.toString();
  }

  /**
   * May return null; unboxing the result straight into a boolean would then throw
   * NullPointerException.
   */
  public Boolean getDefaultValue() {
    return defaultValue;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public Directive getDirective() {
    return directive;
  }

  public void setDirective(Directive directive) {
    this.directive = directive;
  }
}
