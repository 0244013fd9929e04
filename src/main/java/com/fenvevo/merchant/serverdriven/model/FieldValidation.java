/*
 * Carries the result of server-side validation for one field. It holds the ref of the field
 * concerned, a message and a Notification, all set and read through plain public accessors, and it
 * exposes them again through toString for logging.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * Holds information about the server driven model side validation
 */
public class FieldValidation implements Serializable {

    private String message;
    private Notification notification;
    /**
     * A plain string ref naming the field this result applies to. Nothing here checks that such a
     * field exists.
     */
    private String fieldRef;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public String getFieldRef() {
        return fieldRef;
    }

    public void setFieldRef(String fieldRef) {
        this.fieldRef = fieldRef;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("FieldValidation{");
        sb.append("fieldRef='").append(fieldRef).append('\'');
        sb.append(", notification=").append(notification);
        sb.append(", message='").append(message).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
