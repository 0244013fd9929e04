/*
 * Base for every JSON-RPC request the app sends. Each subclass passes a method name and target
 * API, and this constructor fills the envelope with the fields every request shares before the
 * subclass adds its own keys. Those shared fields are the latest device location, the user's
 * access token when authentication is required, language, locale, device and app info. Subclasses
 * name the rpcEvent class paired with their response through getEventClass. Helpers here build the
 * card reader description and strip negative ids from product JSON.
 */
package com.fenvevo.merchant.Network.rpcActions;

import android.location.Location;
import android.text.TextUtils;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcProtocol;
import com.fenvevo.merchant.jsonRpcUtilities.jsonEnvelope;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.util.TimeUtils;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class rpcAction extends jsonEnvelope implements rpcProtocol {

    // local constants
    private static final String TAG = rpcAction.class.getSimpleName();
    /**
     * Matches an "id" key with a negative integer value plus one trailing comma, in the compact
     * form JSONObject.toString produces; for example "id":-12, matches in full.
     */
    protected static final String sNegativeIdsPattern = "\"id\"\\:\\-[0-9]+(,)?";

    // local variables
    private final String mMethod;
    private String mTargetApi;
    private String mBaseUrl;
    /**
     * Only stored for callers through the getter and setter; nothing here writes it into the
     * request body.
     */
    private String mTransactionId = "";

    public rpcAction(String method, String target) {
        mMethod = method;
        mTargetApi = target;

        // The base URL and user model are read once per action, and mUserModel must be set before
        // addAccessToken runs.
        mBaseUrl = CoreState.getApiBaseUrl();
        mUserModel = CoreState.Instance().get(UserModel.class);

        // add default fields:
        addLocation();
        // These calls run before any subclass constructor body, so an override of
        // requiresAuthentication or getAccessToken sees the subclass fields still unset.
        addAccessToken();
        addLanguage();
        addLocale();
        addDeviceInfo();
        addAppInfo();
    }

    /**
     * Returns kv rewritten without negative id entries at any nesting depth, because the regex
     * runs over the whole serialized text; null comes back as null.
     */
    public JSONObject removeNegativeIds(JSONObject kv) {

        // strip all "id" entries holding negative values
        if (kv != null){
            String rawString = kv.toString();
            // Example: {"id":-3,"name":"pen"} becomes {"name":"pen"}, while a positive id such as
            // "id":7 is left untouched.
            String convertedString = rawString.replaceAll(sNegativeIdsPattern, "");

            // recreate JSONObject without these negative ids
            if (!TextUtils.isEmpty(convertedString)) {
                try {
                    // If the stripped text no longer parses, kv still points at the original
                    // object, so the caller gets its input back unchanged.
                    kv = new JSONObject(convertedString);
                } catch (JSONException e) {
                    // keep the original object
                }
            }
        }

        return kv;
    }

    public void setTransactionId(String transactionId) {
        mTransactionId = transactionId;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    // add the location information in the following json schema
    // { "location": { "lat": … , "lon": … , "horizontal_accuracy: … , "time_stamp": " …"}}
    public void addLocation() {
        // no location available, add a zero location
        Location location = CoreState.Instance().get(LocationManager.class).getLatestLocation();
        if (location == null) {
            // A Location built from only a provider name has zero latitude, longitude, accuracy
            // and time, so the location key is always present even without a fix.
            location = new Location("invalid");
        }
        JSONObject jsonLoc = new JSONObject();
        addKV(jsonLoc,"lat", location.getLatitude());
        addKV(jsonLoc,"lon", location.getLongitude());
        addKV(jsonLoc,"horizontal_accuracy", location.getAccuracy());
        // time of the location fix
        addKV(jsonLoc,"time_stamp", TimeUtils.getGMTDateAndTime(location.getTime()));
        addKV("location", jsonLoc);
    }
    // Access token
    // { "accesstoken": "…" }
    private void addAccessToken() {
        // Subclasses that override requiresAuthentication to return false send no accesstoken key,
        // and a null token is also skipped.
        if (requiresAuthentication()) {
            String accessToken = getAccessToken();
            if (accessToken != null) {
                addKV("accesstoken", accessToken);
            }
        }
    }

    protected String getAccessToken() {
        return mUserModel.getAccessToken();
    }

    /**
     * Returns whether the access token of the user should be added to the rpc action. If this method returns
     * {@code false}, even if there is a valid access token stored, {@link #getAccessToken()} is not added. By default,
     * this method returns {@code true}.
     * @return {@code true} if the access token of the current user should be sent, otherwise {@code false}
     */
    protected boolean requiresAuthentication() {
        return true;
    }

    /**
     * Builds the "reader" object, adding each field only when its getter returns non-null; a null
     * deviceInfo gives an empty object.
     */
    protected JSONObject createReaderInfo(CardReaderDeviceInfo deviceInfo) {
        JSONObject readerObjects = new JSONObject();
        if (deviceInfo != null) {
            if (deviceInfo.getSerialNumber() != null) {
                jsonUtil.setString(readerObjects, "serial_number", deviceInfo.getSerialNumber());
            }
            if (deviceInfo.getFirmwareVersionString() != null) {
                jsonUtil.setString(readerObjects, "firmware_vsn", deviceInfo.getFirmwareVersionString());
            }
            if (deviceInfo.getFirmwareVersionInt() != null) {
                jsonUtil.setInt(readerObjects, "firmware_vsn_int", deviceInfo.getFirmwareVersionInt());
            }
            if (deviceInfo.getDeviceName() != null) {
                jsonUtil.setString(readerObjects, "firmware_identifier", deviceInfo.getDeviceName());
            }
            if (deviceInfo.getBaseFirmwareVersion() != null) {
                jsonUtil.setInt(readerObjects, "basefirmware_vsn_int", deviceInfo.getBaseFirmwareVersion());
            }
            // Only positive battery levels are sent, so 0 and the -1 marker are both left out.
            if (deviceInfo.getBatteryLevel() != -1 && deviceInfo.getBatteryLevel() > 0) {
                jsonUtil.setInt(readerObjects, "battery_level", deviceInfo.getBatteryLevel());
            }
            String connectionType;
            switch (deviceInfo.getConnectionMode()) {
                case CABLE:
                    connectionType = "audio";
                    break;
                case BLUETOOTH_SMART:
                    connectionType = "btle";
                    break;
                case BLUETOOTH_CLASSIC:
                    connectionType = "bt_classic";
                    break;
                default:
                    // Any other connection mode throws, and the exception leaves the constructor
                    // of the action that called this method.
                    throw new IllegalStateException("Unknown connection mode " + deviceInfo.getConnectionMode());
            }
            jsonUtil.setString(readerObjects, "connection_type", connectionType);
        }
        return readerObjects;
    }

    public final String getMethod() {
        // A null method name is reported as an empty string.
        return mMethod != null ? mMethod : "";
    }

    public final String getTargetApi() {
        return mTargetApi;
    }

    public String getId() {
        // Reads the "id" key from the envelope's JSON object through jsonUtil.
        return jsonUtil.getString(this.jsonObject(), "id");
    }

    public abstract Class<? extends rpcEvent> getEventClass();

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void setBaseUrl(String baseUrl){
        mBaseUrl = baseUrl;
    }

    /**
     * Stores targetApi so that exactly one slash joins it to the base URL; a null base URL or
     * target leaves the current value. For example, a base ending in "/" with "/payment" stores
     * "payment", and a base without a slash with "payment" stores "/payment". The constructor's
     * target skips this step and setBaseUrl does not re-run it, so set the base URL first.
     */
    public void setTargetApi(String targetApi) {
        if (mBaseUrl == null || targetApi == null) {
            return;
        }
        if (mBaseUrl.endsWith("/") && targetApi.startsWith("/")) {
            mTargetApi = targetApi.substring(1);
        }
        else if (!mBaseUrl.endsWith("/") && !targetApi.startsWith("/")) {
            mTargetApi = "/"+targetApi;
        }
        else {
            mTargetApi = targetApi;
        }
    }
}
