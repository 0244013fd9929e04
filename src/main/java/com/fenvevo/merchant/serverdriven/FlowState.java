/*
 * Keeps the state of a checkout flow driven by the server, built from JSON replies parsed into an
 * RpcResult. createScreens fills the screen map and the order-wide data (formatted total, readers,
 * reader notification, transaction messages, last transaction), and addScreens later merges
 * further screens into the same map. Both return the ref of the screen to show next, which callers
 * resolve through getScreen into a Fragment or through getScreenData into the raw Screen. Fixed
 * local screens are looked up separately by name in a static table. The object is Serializable,
 * and it rebuilds its transient JSON parser on deserialization.
 */
package com.fenvevo.merchant.serverdriven;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Network.json.JsonHelper;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.serverdriven.model.LastTransaction;
import com.fenvevo.merchant.serverdriven.model.Notification;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.merchant.serverdriven.model.RpcResult;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.StaticScreenEntry;
import com.fenvevo.merchant.ui.Activities.DashboardActivity;
import com.fenvevo.merchant.ui.Activities.PaymentSettingsActivity;
import com.fenvevo.merchant.ui.Fragments.CheckoutFragmentFactory;
import com.fenvevo.merchant.ui.Fragments.SignatureFragment;
import com.fenvevo.merchant.ui.Fragments.TerminalFragment;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FlowState implements Serializable {
    private static final String TAG = FlowState.class.getSimpleName();
    /**
     * Static table shared by every instance, filled once in the static block below;
     * ACTIVATION_SCREEN has no entry, so looking it up yields null.
     */
    private static Map<StaticScreen, StaticScreenEntry> mStaticScreens = new HashMap<>();

    static {
        mStaticScreens.put(StaticScreen.CASH_PAYMENT_SCREEN, new StaticScreenEntry(TerminalFragment.class, true));
        mStaticScreens.put(StaticScreen.SIGNATURE_SCREEN, new StaticScreenEntry(SignatureFragment.class, true));
        mStaticScreens.put(StaticScreen.CHECKOUT_PREFERENCE_SCREEN, new StaticScreenEntry(PaymentSettingsActivity.class));
        mStaticScreens.put(StaticScreen.DASHBOARD, new StaticScreenEntry(DashboardActivity.class));
    }

    /**
     * Keyed by screen ref; null until createScreens runs, so getScreen, getScreenData and
     * addScreens need createScreens to have been called first.
     */
    private Map<String, Screen> mScreens;
    private String mOrderTotal;
    /**
     * Transient because the parser is not serialized; readObject recreates it, otherwise it would
     * be null after the object is restored.
     */
    private transient JsonHelper mJsonHelper = JsonHelperFactory.getParser();
    private List<Reader> mReaders;
    private Notification mUnmatchedReaderNotification;
    private Map<String, String> mTransactionMessages;
    private LastTransaction mLastTransaction;

    public enum StaticScreen {
        CASH_PAYMENT_SCREEN,
        ACTIVATION_SCREEN,
        SIGNATURE_SCREEN,
        CHECKOUT_PREFERENCE_SCREEN,
        DASHBOARD;

        /**
         * Lower-case names match the refs that getStaticScreenForRef accepts, e.g.
         * SIGNATURE_SCREEN prints as "signature_screen".
         */
        @Override
        public final String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Rejects null or "" up front with a JsonParsingException rather than handing it to the
     * parser; on success it replaces the screen map and every order-wide field, not merging with
     * earlier data.
     */
    public String createScreens(String jsonString) throws JsonParsingException {
        if (TextUtils.isEmpty(jsonString)) {
            Log.w(TAG, "Not creating screens from empty/null JSON.");
            throw new JsonParsingException("Cannot create screens from empty json", null);
        }
        RpcResult rpcResult = mJsonHelper.parseResult(jsonString);
        mScreens = rpcResult.getScreenMap();
        // The total arrives as an Integer and is turned into a display string in the current
        // order's currency via formatTotalAmount.
        mOrderTotal = formatTotalAmount(rpcResult.getTotal());
        mReaders = rpcResult.getReaders();
        mUnmatchedReaderNotification = rpcResult.getNotificationUnmatchedReader();
        mTransactionMessages = rpcResult.getEmvErrors();
        mLastTransaction = rpcResult.getLastTransaction();
        String screenName = getShowScreenName(rpcResult);
        String.format("Added screens: %s, next screen to show is: %s", mScreens.keySet(), screenName);
        return screenName;
    }

    /**
     * Returns null for a null ref or one not in the map, and otherwise builds a new Fragment for
     * the Screen on each call, passing this FlowState along.
     */
    public Fragment getScreen(String screenRef) {
        return (screenRef != null && mScreens.containsKey(screenRef))
                ? CheckoutFragmentFactory.createScreenFragment(mScreens.get(screenRef), this)
                : null;
    }

    public Screen getScreenData(String screenRef) {
        return mScreens.get(screenRef);
    }

    /**
     * Matching is case-insensitive: "dashboard" and "DASHBOARD" both map to DASHBOARD. A name that
     * is not an enum constant is logged and gives null, as does null input.
     */
    public static StaticScreenEntry getStaticScreenForRef(String staticScreen) {
        try {
            if (staticScreen != null) {
                StaticScreen screen = StaticScreen.valueOf(staticScreen.toUpperCase(Locale.ROOT));
                return mStaticScreens.get(screen);
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, String.format("Unknown static screen type: %s", staticScreen));
        }
        return null;
    }

    public String getOrderTotal() {
        return mOrderTotal;
    }

    public List<Reader> getReaders() {
        return mReaders;
    }

    public Map<String, String> getTransactionMessages() {
        return mTransactionMessages;
    }

    private String formatTotalAmount(Integer amount) {
        return LocalMoneyFormatUtils
                .formatAmount(BackendMoneyFormatUtils.toDouble(amount), OrderModel.Instance().getCurrency());
    }

    public Notification getUnmatchedReaderNotification() {
        return mUnmatchedReaderNotification;
    }

    /**
     * Unlike createScreens, a parse failure is logged and null is returned instead of throwing.
     * The new screens are merged in, and the order-wide fields stay as they were.
     */
    public String addScreens(String jsonString) {
        RpcResult rpcResult;
        try {
            rpcResult = mJsonHelper.parseResult(jsonString);
        } catch (JsonParsingException e) {
            Log.e(TAG, "Unable to parse a screen sorry! :( ", e);
            return null;
        }
        List<Screen> screens = rpcResult.getScreens();
        for (Screen screen : screens) {
            String.format("Registering new screen: %s", screen.getRef());
            // A screen whose ref already exists replaces the earlier one.
            mScreens.put(screen.getRef(), screen);
        }
        String screenName = getShowScreenName(rpcResult);
        String.format("Screen to show is: %s", screenName);
        return screenName;
    }

    /**
     * Uses the reply's explicit show-screen ref when present; otherwise falls back to the first
     * listed screen. For example, with no show-screen and screens [a, b] the result is "a"; with
     * neither, it is null.
     */
    private String getShowScreenName(RpcResult rpcResult) {
        String screenName = rpcResult.getShowScreen();
        if (screenName == null && (rpcResult.getScreens() != null && !rpcResult.getScreens().isEmpty())) {
            screenName = rpcResult.getScreens().get(0).getRef();
        }
        return screenName;
    }

    public LastTransaction getLastTransaction(){
        return mLastTransaction;
    }

    /**
     * Restores the serialized fields first, then recreates the parser that defaultReadObject
     * leaves null.
     */
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        mJsonHelper = JsonHelperFactory.getParser();
    }
}
