/*
 * Logs in with username and password, where "hashed" tells the server whether the password is
 * already hashed.
 */
package com.fenvevo.merchant.Network.rpcActions;

public class rpcActionLoginWithPassword extends rpcActionLogin {
    public rpcActionLoginWithPassword(String username, String password, boolean passwordIsHashed) {
        addKV("username", username);
        addKV("password", password);
        addKV("hashed", passwordIsHashed);
    }
}
