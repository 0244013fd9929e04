/*
 * Holds the contents of a confirmation prompt: a Notification, whether to show it, and the texts
 * for the accept and cancel choices. ButtonData.hasValidConfirmation treats a prompt as usable
 * only when show is true and notification is non-null, so a Confirmation with a null notification
 * counts as not present. Unlike the other model classes here, its setters are public.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

public class Confirmation implements Serializable{
    private Notification notification;
    private boolean show;
    private String okText;
    private String cancelText;

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public String getOkText() {
        return okText;
    }

    public void setOkText(String okText) {
        this.okText = okText;
    }

    public String getCancelText() {
        return cancelText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Confirmation{");
        sb.append("notification=").append(notification);
        sb.append(", show=").append(show);
        sb.append(", okText='").append(okText).append('\'');
        sb.append(", cancelText='").append(cancelText).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
