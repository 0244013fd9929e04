package com.fenvevo.merchant.jsonRpcUtilities;

import android.os.Build;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.legacyEvents.kcEvent;

import java.util.Locale;

import org.json.JSONObject;

/**
 * JSON body of a network message: the params of an rpcAction, or the whole response of an
 * rpcEvent. Both travel through the EventDispatcher as network events.
 */
public abstract class jsonEnvelope extends kcEvent {

    private final JSONObject mJson;

    /**
     * Set by rpcAction; null for events.
     */
    protected UserModel mUserModel;

    public jsonEnvelope() {
        this(new JSONObject());
    }

    public jsonEnvelope(JSONObject jo) {
        mJson = jo;
    }

    @Override
    public EventType getType() {
        return EventType.kEventType_network;
    }

    public JSONObject jsonObject() {
        return mJson;
    }

    /**
     * Maps and lists are turned into JSON; a null value removes the key.
     */
    public void addKV(String key, Object value) {
        addKV(mJson, key, value);
    }

    protected void addKV(JSONObject jo, String key, Object value) {
        jsonUtil.setObject(jo, key, value == null ? null : JSONObject.wrap(value));
    }

    protected void addLanguage() {
        addKV("language", Locale.getDefault().getLanguage());
    }

    protected void addLocale() {
        addKV("locale", Locale.getDefault().toString());
    }

    protected void addDeviceInfo() {
        addKV("device", getDeviceInfoObject());
    }

    /**
     * This installation's id and the device model and OS.
     */
    public static JSONObject getDeviceInfoObject() {
        JSONObject device = new JSONObject();
        jsonUtil.setString(device, "uuid", CoreState.Instance().getUserPreferences().getDeviceUUID().toString());
        jsonUtil.setString(device, "model", Build.MANUFACTURER + " " + Build.MODEL);
        jsonUtil.setString(device, "os", "android");
        jsonUtil.setString(device, "os_version", Build.VERSION.RELEASE);
        return device;
    }

    protected void addAppInfo() {
        JSONObject app = new JSONObject();
        addKV(app, "id", CoreState.Instance().getId(false));
        addKV(app, "version", CoreState.Instance().getVersionText());
        addKV(app, "version_code", CoreState.Instance().getVersionCode());
        addKV("app", app);
    }

    /**
     * Adds the calling app's data. With transaction info, the foreign transaction id and the
     * additional info of the payment request go along.
     */
    protected void addAffiliateInfo(boolean withTransactionInfo) {
        UserModel.APIInformation info = mUserModel.APIInformation();
        JSONObject affiliate = new JSONObject();
        addKV(affiliate, "key", info.getAffiliateKey());
        addKV(affiliate, "app_id", info.getAppId());
        if (withTransactionInfo) {
            addKV(affiliate, "foreign_transaction_id", info.getForeignTransactionId());
            addKV(affiliate, "tags", info.getAdditionalInfo());
        }
        addKV("affiliate", affiliate);
    }
}
