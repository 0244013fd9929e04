/*
 * Static helpers used across the merchant app: alert dialogs, soft keyboard control, lenient
 * parsing and validation of input, bitmap sampling and session teardown. Stateful work goes
 * through the CoreState singleton, which supplies the context, user model, preferences and
 * terminal library manager. logout drives these in order and ends with clearState. The nested
 * types stand on their own: a TextWatcher adapter, a per-installation UUID kept in shared
 * preferences, and a Luhn checksum.
 */
package com.fenvevo.merchant.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.fenvevo.merchant.AdyenLibManager;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.ProductsModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLogout;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.R;

import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public class Utils {

    private Utils() {
    }

    public static void showMessage(Context context, String message) {
        // Untitled message; each shorter overload delegates to the next until the four-argument
        // form builds the dialog.
        showMessage(context, message, null);
    }

    public static void showMessage(Context context, String message, String title) {
        showMessage(context, message, title, null);
    }

    /**
     * Dialog with an OK button; onDismiss, if given, runs when it closes.
     */
    public static void showMessage(Context context, String message, String title, final Runnable onDismiss) {
        // The OK button has no listener of its own. Closing the dialog in any way, including the
        // back key, runs the dismiss listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton(R.string.sumup_ok, null);
        if (onDismiss != null) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onDismiss.run();
                }
            });
        }
        builder.show();
    }

    public static void showServerMaintenanceDialog(Activity activity) {
        showMessage(activity, activity.getString(R.string.sumup_server_maintenance_message),
                activity.getString(R.string.sumup_server_maintenance_title));
    }

    /**
     * Asks whether a number that is no valid mobile number of the country should be used anyway;
     * onConfirm runs when the user agrees.
     */
    public static void showPhoneNumberConfimationDialog(Activity activity, String phoneNumber, String countryCode,
                                                        String countryName, DialogInterface.OnClickListener onConfirm) {
        // The message falls back to the country code when the country name is null or empty.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.sumup_phone_number_confirmation_title)
                .setMessage(activity.getString(R.string.sumup_phone_number_confirmation_message, phoneNumber,
                        TextUtils.isEmpty(countryName) ? countryCode : countryName))
                .setPositiveButton(R.string.L10N_Yes, onConfirm)
                .setNegativeButton(R.string.L10N_No, null)
                .show();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's window token is used, so the keyboard is still
        // hidden for that window.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        // Focus is requested first because the input method attaches to the focused view.
        // SHOW_IMPLICIT marks the request as not made directly by the user, so the system may
        // decline to show the keyboard.
        view.requestFocus();
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static boolean isEmailValid(String email) {
        // Null and empty input are rejected before matching against the platform's email pattern.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Replaces every digit but the last unmaskedDigits ones with '*'.
     */
    public static String maskNumber(String number, int unmaskedDigits) {
        if (number == null) {
            return null;
        }
        char[] chars = number.toCharArray();
        int keep = unmaskedDigits;
        // Walks from the end so that the last digits are the ones kept. Non-digits such as spaces
        // or dashes stay in place and are not counted: "1234 5678" with 4 gives "**** 5678".
        for (int i = chars.length - 1; i >= 0; i--) {
            // Because of the short-circuit, keep is decremented only for digits. Once it reaches
            // 0, every earlier digit is masked, and a count of zero or less masks all of them.
            if (Character.isDigit(chars[i]) && keep-- <= 0) {
                chars[i] = '*';
            }
        }
        return new String(chars);
    }

    public static String getString(int resId) {
        // Resolves through the context held by CoreState, so no Activity is needed.
        return CoreState.Instance().getContext().getString(resId);
    }

    /**
     * Strings, numbers, booleans and characters as text; null for anything else.
     */
    public static String getString(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
            return value.toString();
        }
        return null;
    }

    /**
     * Numbers and numeric strings as double; NaN for anything else.
     */
    public static double getDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                // Surrounding whitespace is trimmed first; parseDouble also accepts forms such as
                // "1e3" or "NaN".
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }
        return Double.NaN;
    }

    /**
     * 0 when the text is no integer.
     */
    public static int asInt(String value) {
        try {
            // Null throws on trim and is caught here, so null, non-numeric text and out-of-range
            // text such as "3000000000" all give 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    public static int compare(int lhs, int rhs) {
        // Returns -1, 0 or 1, the same order as Integer.compare.
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    public static Set<String> getUriQueryParameterNames(Uri uri) {
        // getQueryParameterNames throws for opaque URIs such as mailto: links, so those and null
        // give an empty set instead.
        return uri != null && uri.isHierarchical() ? uri.getQueryParameterNames() : Collections.<String>emptySet();
    }

    /**
     * Reads the image bounds from the stream and sets the largest power-of-two sample size that
     * keeps the image at least reqWidth x reqHeight.
     */
    public static BitmapFactory.Options calculateSamplingSize(BitmapFactory.Options options, InputStream inputStream,
                                                              int reqWidth, int reqHeight) {
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels. The stream
        // is read here, so the caller needs a new stream to decode the bitmap itself.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        int sampleSize = 1;
        // Doubles only while the next halving still meets both sizes. For 4000x3000 with 1000x1000
        // required, the result is 2 (2000x1500), because 4 would leave 1000x750.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        // Reset so that the same options object decodes the full bitmap at the chosen sample size.
        options.inJustDecodeBounds = false;
        return options;
    }

    /**
     * Ends the merchant's session on the server and on this device: token, stored password, API
     * information, terminal library login and cached order data are dropped.
     */
    public static void logout() {
        UserModel userModel = CoreState.Instance().get(UserModel.class);
        // The action takes the access token when built, so it is posted before the token is cleared.
        if (userModel.isLoggedIn()) {
            rpcManager.Instance().postAction(new rpcActionLogout());
        }
        // Local state is cleared in every case, even when no server logout was posted.
        userModel.clearAccessToken();
        userModel.clearAPIInformation();
        CoreState.Instance().getUserPreferences().setPassword(null);
        // The terminal library session ends next, and the cached order and products are dropped
        // last through clearState.
        CoreState.Instance().get(AdyenLibManager.class).logout();
        clearState();
    }

    /**
     * Drops the cached order and products.
     */
    public static void clearState() {
        OrderModel.reset();
        ProductsModel.reset();
    }

    /**
     * TextWatcher for listeners that only need afterTextChanged.
     */
    public static abstract class AfterTextChangedOnlyTextWatcher implements TextWatcher {
        /**
         * Both callbacks do nothing; afterTextChanged is redeclared abstract, so it is the only
         * method a subclass must write.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public abstract void afterTextChanged(Editable s);
    }

    /**
     * A random id for this installation, kept in its own preferences file.
     */
    public static class DeviceUuidFactory {
        /**
         * The file name and the key are the same string; the id lives in a preferences file of its
         * own.
         */
        private static final String PREFS_FILE = "device_id";
        private static final String PREFS_DEVICE_ID = "device_id";

        public UUID getDeviceUuid() {
            SharedPreferences prefs = CoreState.Instance().getContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String id = prefs.getString(PREFS_DEVICE_ID, null);
            // The first call creates and stores a random id, and later calls read that stored id
            // back. apply writes in the background, but the in-memory preferences hold the new
            // value at once.
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(PREFS_DEVICE_ID, id).apply();
            }
            return UUID.fromString(id);
        }
    }

    public static class LuhnCheck {
        private LuhnCheck() {
        }

        /**
         * True for a digit string whose Luhn checksum is 0.
         */
        public static boolean isValid(String number) {
            if (TextUtils.isEmpty(number)) {
                return false;
            }
            int sum = 0;
            boolean doubleIt = false;
            // Works from the rightmost digit, which is never doubled, and doubles every second
            // digit to its left.
            for (int i = number.length() - 1; i >= 0; i--) {
                int digit = number.charAt(i) - '0';
                // Any character that is not a digit, including a space, fails the whole check.
                if (digit < 0 || digit > 9) {
                    return false;
                }
                if (doubleIt) {
                    digit *= 2;
                    // Subtracting 9 equals adding the product's two digits: 7 doubled is 14, and
                    // 1+4 = 5 = 14-9.
                    if (digit > 9) {
                        digit -= 9;
                    }
                }
                sum += digit;
                doubleIt = !doubleIt;
            }
            // For example, 79927398713 sums to 70 and so is valid.
            return sum % 10 == 0;
        }
    }
}
