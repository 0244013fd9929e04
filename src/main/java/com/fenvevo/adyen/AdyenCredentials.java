/*
 * Holds a merchant code, user name and password, read back only through getters; the class
 * declares no setters.
 */
package com.fenvevo.adyen;

public class AdyenCredentials {

    private String merchantCode;

    private String user;

    private String password;

    public String getMerchantCode() {
        return merchantCode;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
