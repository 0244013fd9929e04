package com.fenvevo.merchant.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.managers.PreferencesManager;

import java.util.TreeSet;

public class LoginUtils {

    public static boolean canLogInImmediately() {
        PreferencesManager preferencesManager = CoreState.Instance().getUserPreferences();

        UserModel userModel = CoreState.Instance().get(UserModel.class);
        // Login is immediate either with a stored email and hashed password, or in SDK mode with
        // an access token.
        return (preferencesManager.getEmailAddress() != null &&
                preferencesManager.getHashedPassword() != null) ||
                (CoreState.isSDK() && userModel.APIInformation().getAccessToken() != null);
    }

    /**
     * Creates an adapter containing all valid e-mail addresses of the accounts
     * stored on the user's device.
     *
     * @param context used for processing
     * @return e-mail address adapter, empty if no account name is a valid e-mail address.
     */
    public static ArrayAdapter<String> getEmailAddressAdapter(Context context) {

        // use a TreeSet so the value are not duplicated
        // see Set.add for details
        TreeSet<String> emailAddress = new TreeSet<>();

        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            String possibleEmail = account.name;

            if (Utils.isEmailValid(possibleEmail)) {
                emailAddress.add(possibleEmail);
            }
        }

        // The TreeSet also sorts the addresses alphabetically for the adapter.
        return new ArrayAdapter<>(context, R.layout.login_email_row,
                emailAddress.toArray(new String[emailAddress.size()]));
    }

    /**
     * Shows the standard Login failed message dialog with the hooked up onClick listener as
     * the dialog's OK click listener.
     *
     * @param context        to use when creating the dialog.
     * @param onClickListener on what is done when OK is clicked.
     */
    public static void showLoginFailedDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        // Because the dialog is not cancelable, back presses and outside touches do not dismiss
        // it, so OK is the only way out.
        new AlertDialog.Builder(context)
                .setTitle(Utils.getString(R.string.sumup_login_failed_title))
                .setMessage(Utils.getString(R.string.sumup_login_failed_message))
                .setPositiveButton(R.string.sumup_ok, onClickListener)
                .setCancelable(false)
                .create()
                .show();
    }

    public static boolean isEmailAddressStored() {
        return CoreState.Instance().getUserPreferences().getEmailAddress() != null;
    }
}
