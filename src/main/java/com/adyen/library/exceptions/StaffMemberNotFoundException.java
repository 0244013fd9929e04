/*
 * Checked exception whose message is always the fixed text "Staff member not found".
 */
package com.adyen.library.exceptions;

public class StaffMemberNotFoundException extends Exception {

    public StaffMemberNotFoundException() {
        super("Staff member not found");
    }
}
