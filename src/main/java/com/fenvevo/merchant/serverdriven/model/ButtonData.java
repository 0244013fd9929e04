/*
 * Holds the data for one button on a server-driven screen: its label, flags for disabled, primary,
 * prominent, allowed and validation, a Directive to run when pressed and an optional cancel
 * Directive, an optional Confirmation, accessories, a Skip and a size. Setters are protected, so
 * code outside the package or subclasses reads the values through the getters and has/is checks.
 * The size defaults to MEDIUM when nothing sets it.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.List;

public class ButtonData extends RefEntity implements Serializable {
    private String name;
    private Confirmation confirmation;
    private boolean disabled;
    private boolean primary;
    private Directive directive;
    private String action;
    private String attachTo;
    private List<Accessory> accessories;
    private String keepHistory;
    private Skip skip;
    private Directive cancelDirective;
    /**
     * MEDIUM applies unless setSize changes it; the other fields start at null or false.
     */
    private Size size = Size.MEDIUM;
    private boolean allowed;
    private boolean applyValidation;
    private boolean prominent;

    public boolean isAllowed() {
        return allowed;
    }

    public boolean getProminent() {
        return prominent;
    }

    public enum Size {
        LARGE,
        MEDIUM,
        SMALL
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected void setConfirmation(Confirmation confirmation) {
        this.confirmation = confirmation;
    }

    protected void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isPrimary() {
        return primary;
    }

    protected void setPrimary(boolean primary) {
        this.primary = primary;
    }

    protected void setDirective(Directive directive) {
        this.directive = directive;
    }

    public String getAction() {
        return action;
    }

    protected void setAction(String action) {
        this.action = action;
    }

    public String getAttachTo() {
        return attachTo;
    }

    protected void setAttachTo(String attachTo) {
        this.attachTo = attachTo;
    }

    /**
     * True only for a non-null, non-empty list; this gives the same result as hasAccessories
     * below.
     */
    public boolean hasAccesories() {
        return !(accessories == null || accessories.isEmpty());
    }

    public List<Accessory> getAccessories() {
        return accessories;
    }

    protected void setAccessories(List<Accessory> accessories) {
        this.accessories = accessories;
    }

    public String getKeepHistory() {
        return keepHistory;
    }

    protected void setKeepHistory(String keepHistory) {
        this.keepHistory = keepHistory;
    }

    public Skip getSkip() {
        return skip;
    }

    protected void setSkip(Skip skip) {
        this.skip = skip;
    }

    public String getName() {
        return name;
    }

    public Confirmation getConfirmation() {
        return confirmation;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public Directive getDirective() {
        return directive;
    }

    public Size getSize() {
        return size;
    }

    protected void setSize(Size size) {
        this.size = size;
    }

    public Directive getCancelDirective() {
        return cancelDirective;
    }

    public boolean hasAccessories(){
        return accessories != null && !accessories.isEmpty();
    }

    public boolean hasCancelDirective(){
        return cancelDirective != null;
    }

    /**
     * Requires a non-null confirmation, since it is dereferenced directly. The result is true only
     * when that confirmation has a notification and its show flag is set.
     */
    public boolean hasValidConfirmation(){
        return confirmation.getNotification() != null && confirmation.isShow();
    }

    public boolean isApplyValidation() {
        return applyValidation;
    }

    /**
     * Omits the cancel directive, size and the allowed, applyValidation and prominent flags, so
     * two buttons can print the same yet differ in those.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Button{");
        sb.append("name='").append(name).append('\'');
        sb.append(", confirmation=").append(confirmation);
        sb.append(", disabled=").append(disabled);
        sb.append(", primary=").append(primary);
        sb.append(", directive=").append(directive);
        sb.append(", action='").append(action).append('\'');
        sb.append(", attachTo='").append(attachTo).append('\'');
        sb.append(", accessories=").append(accessories);
        sb.append(", keepHistory='").append(keepHistory).append('\'');
        sb.append(", skip=").append(skip);
        sb.append('}');
        return sb.toString();
    }
}
