package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * Title and message of a dialog sent by the server.
 */
public class Notification implements Serializable {
    private String title;
    private String message;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
