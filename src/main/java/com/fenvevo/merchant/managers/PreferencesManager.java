/*
 * Keeps user, card reader and referral settings in a private SharedPreferences file taken from the
 * CoreState context. It holds login data (email, Adyen flag, SHA-256 password hash), card reader
 * pairing data (Bluetooth addresses and names chosen by reader type and connection mode, plus
 * reader-kind flags), Manchester audio dividers and a low-battery counter. Nearly all writes go
 * through the setKV overloads, which commit synchronously. The referral flags are the exception:
 * they are scoped to the current merchant code and written with apply.
 */
package com.fenvevo.merchant.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import java.util.UUID;

public class PreferencesManager
{    
    private final static String kPreference_UserName = "user.name";
    private final static String kPreference_AdyenMerchant = "user.adyen_merchant";
    private final static String kPreference_Password = "user.password";

    private final static String kPreference_ReferralButtonTapped = "referral.button_tapped";
    private final static String kPreference_ReferralBannerTapped = "referral.banner_tapped";
    private final static String kPreference_ReferralBannerSeen = "referral.banner_seen";
    private final static String kPreference_ReferralBannerDismissed = "referral.banner_dismissed";

    private final static String kPreference_PinPlusGmxBtSmartAddress = "pp.bt_address";
    private final static String kPreference_PinPlusGmxBtSmartName = "pp.bt_name";

    private final static String kPreference_PinPlusAirBtClassicAddress = "pp.air_address";
    private final static String kPreference_PinPlusAirBtClassicName = "pp.air_name";
    private final static String kPreference_PinPlusAirHasPinPad = "pp.air_has_pinpad";
    private final static String kPreference_PinPlusAirBtSmartAddress = "pp.air_smart_address";
    private final static String kPreference_PinPlusAirBtSmartName = "pp.air_smart_name";

    private final static String kPreference_PinPlusConnectionMode = "pp.connection_mode";
    private final static String kPreference_PinPlusAudioManchester = "pp.audio_manchester";
    private final static String kPreference_PinPlusWuble = "pp.is_wuble";
    private final static String kPreference_PinPlusBatteryLevelLowCounter = "battery_low_counter";
	private final static String kPreference_PinCSR = "pp.is_pincsr";
    private final static String kPreference_PinLight = "pp.is_pinlight";

    private final static String kPreference_Manchester_rx = "manchester.rx";
    private final static String kPreference_Manchester_tx = "manchester.tx";
    private final static String kPreference_Manchester_voiceRec = "manchester.voice_rec";

    public static final String KEY_ENVIRONMENT_NAME = "environment_name";
    public static final String KEY_ADYEN_ENVIRONMENT = "adyen_environment_name";

    /**
     * The file is opened when the manager is built, so CoreState must already hold a context at
     * that point.
     */
    private final SharedPreferences mPreferences = CoreState.Instance().getContext().getSharedPreferences("kaching_user_preferences", Context.MODE_PRIVATE);

    protected final Utils.DeviceUuidFactory mDeviceUUID = new Utils.DeviceUuidFactory();

    // Clear all preferences.
    public void clear() {
        // This wipes every key in the file, including the pairing data, the Manchester settings
        // and all merchants' referral flags.
        mPreferences.edit().clear().commit();
    }

    public UUID getDeviceUUID() {
        return mDeviceUUID.getDeviceUuid();
    }
    
    public String getEmailAddress() {
        // The email is stored under the user.name key written by setUserName.
        return mPreferences.getString(kPreference_UserName, null);
    }

    public boolean isAdyenMerchant() {
        return mPreferences.getBoolean(kPreference_AdyenMerchant, false);
    }
    
    /**
     * Only the hash is ever stored. This returns null if no password was set or the last one set
     * was empty.
     */
    public String getHashedPassword() {
        return mPreferences.getString(kPreference_Password, null);
    }
    
    /**
     * The generic getters let callers read keys such as KEY_ENVIRONMENT_NAME. Reading a key with a
     * different stored type throws ClassCastException.
     */
    public String getString(final String key, final String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }
    
    public boolean getBoolean(final String key, final boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public int getInt(final String key, final int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }
    
    public void setUserName(String value) {
        setKV(kPreference_UserName, value);
    }

    public void setAdyenMerchant(boolean isAdyenMerchant) {
        setKV(kPreference_AdyenMerchant, isAdyenMerchant);
    }
    
    public void setPassword(String password) {
        // A null or empty password stores null, which SharedPreferences treats as removing the
        // key.
        String encodedHashedPassword = !TextUtils.isEmpty(password) ? jsonUtil.sha256(password) : null;
        setKV(kPreference_Password, encodedHashedPassword);
    }

	public String getPinPlusGmxBtSmartAddress() {
        return mPreferences.getString(kPreference_PinPlusGmxBtSmartAddress, null);
    }

    public void setPinPlusGmxBtSmartAddress(String device) {
        setKV(kPreference_PinPlusGmxBtSmartAddress, device);
    }

    public String getPinPlusAirBtClassicAddress() {
        return mPreferences.getString(kPreference_PinPlusAirBtClassicAddress, null);
    }

    public void setPinPlusAirBtClassicDeviceAddress(String device) {
        setKV(kPreference_PinPlusAirBtClassicAddress, device);
    }

    public String getPinPlusAirBtSmartAddress() {
        return mPreferences.getString(kPreference_PinPlusAirBtSmartAddress, null);
    }

    public void setPinPlusAirBtSmartAddress(String device) {
        setKV(kPreference_PinPlusAirBtSmartAddress, device);
    }

    public void setPinPlusGmxConnectionMode(ConnectionMode connectionMode)
    {
        // The mode is stored as its ordinal, so reordering the ConnectionMode constants changes
        // the meaning of values already saved.
        setKV(kPreference_PinPlusConnectionMode, connectionMode.ordinal());
    }

    public ConnectionMode getPinPlusGmxConnectionMode()
    {
        // When nothing is stored, the default is NOT_SET. A stored ordinal outside the current
        // enum range throws ArrayIndexOutOfBoundsException on the next line.
        int mode = mPreferences.getInt(kPreference_PinPlusConnectionMode, ConnectionMode.NOT_SET.ordinal());
        return ConnectionMode.values()[mode];
    }

    public ConnectionMode getPinPlusAirConnectionMode()
    {
        // we force BLE for PinPlusAir
        return ConnectionMode.BLUETOOTH_SMART;
    }

    public void setPinPlusAirHasPinPad(boolean isAirPinReader) {
        setKV(kPreference_PinPlusAirHasPinPad, isAirPinReader);
    }

    public boolean getPinPlusAirHasPinPad() {
        return mPreferences.getBoolean(kPreference_PinPlusAirHasPinPad, false);
    }

    public String getPinPlusBluetoothDeviceName(ReaderType readerType, ConnectionMode connectionMode)
    {
        String key = getKeyForPinPlusBluetoothDeviceName(readerType, connectionMode);
        return mPreferences.getString(key, null);
    }

    public void setPinPlusBluetoothDeviceName(ReaderType readerType, ConnectionMode connectionMode, String deviceName)
    {
        String key = getKeyForPinPlusBluetoothDeviceName(readerType, connectionMode);
        setKV(key, deviceName);
    }

    /**
     * GMX readers always use pp.bt_name, whatever the mode. Other readers use pp.air_name for
     * BLUETOOTH_CLASSIC and pp.air_smart_name otherwise, so (GMX, BLUETOOTH_CLASSIC) still maps to
     * pp.bt_name.
     */
    private static String getKeyForPinPlusBluetoothDeviceName(ReaderType readerType, ConnectionMode connectionMode)
    {
        if(readerType == ReaderType.PINPLUS_GMX){
            return kPreference_PinPlusGmxBtSmartName;
        }else{
            return connectionMode == ConnectionMode.BLUETOOTH_CLASSIC ? kPreference_PinPlusAirBtClassicName : kPreference_PinPlusAirBtSmartName;
        }
    }

    public int getPinPlusBatteryLevelLowCounter()
    {
        // Returns 0 until a counter has been stored.
        return getInt(kPreference_PinPlusBatteryLevelLowCounter, 0);
    }

    public void setPinPlusBatteryLevelLowCounter(int counter)
    {
        // The qualified this calls the same int setKV overload.
        PreferencesManager.this.setKV(kPreference_PinPlusBatteryLevelLowCounter, counter);
    }

    public void setPinPlusUsesManchesterLib(boolean state) {
        setKV(kPreference_PinPlusAudioManchester, state);
    }

    public boolean getPinPlusUsesManchesterLib()
    {
        // Returns true when the key is absent, so the Manchester library is used unless it was
        // explicitly turned off.
        return mPreferences.getBoolean(kPreference_PinPlusAudioManchester, true);
    }

    public void setPinPlusIsWubleReader(boolean state) {
        setKV(kPreference_PinPlusWuble, state);
    }

    public boolean getPinPlusIsWubleReader() {
        return mPreferences.getBoolean(kPreference_PinPlusWuble, false);
    }

    public void setPinPlusIsPinCSRReader(boolean isPinCSRReader) {
        setKV(kPreference_PinCSR, isPinCSRReader);
    }

    public boolean getPinPlusIsPinCSRReader() {
        return mPreferences.getBoolean(kPreference_PinCSR, false);
    }

    public boolean getPinPlusIsPinLightReader() {
        return mPreferences.getBoolean(kPreference_PinLight, false);
    }

    public void setPinPlusIsPinLightReader(boolean isPinLightReader) {
        setKV(kPreference_PinLight, isPinLightReader);
    }

    public void setKV(String key, String value) {
        // commit blocks the calling thread until the write reaches disk. Its boolean result is not
        // used.
        mPreferences.edit().putString(key, value).commit();
    }

	public void setKV(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    public void setKV (String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    public void setManchesterPreferences(ManchesterPreferences preferences) {
        setKV(kPreference_Manchester_rx, preferences.getRxDivider());
        setKV(kPreference_Manchester_tx, preferences.getTxDivider());

        setKV(kPreference_Manchester_voiceRec, preferences.isUseVoiceRec());
    }

    public ManchesterPreferences getManchesterPreferences() {
        // Missing keys default to divider 20 for both rx and tx, with voice recognition on.
        final int rx = mPreferences.getInt(kPreference_Manchester_rx, 20);
        final int tx = mPreferences.getInt(kPreference_Manchester_tx, 20);
        final boolean useVoiceRec = mPreferences.getBoolean(kPreference_Manchester_voiceRec, true);

        return new ManchesterPreferences(rx, tx, useVoiceRec);
    }

    public void resetManchesterPreferences() {
        // A null literal can only match the String overload, and a null string removes the key.
        // The next getManchesterPreferences call therefore falls back to 20.
        setKV(kPreference_Manchester_rx, null);
        setKV(kPreference_Manchester_tx, null);
        // Voice recognition is written as true, the same value as the read default.
        setKV(kPreference_Manchester_voiceRec, true);
    }

    public boolean wasReferralButtonTapped() {
        return mPreferences.getBoolean(convertToPerMerchantKey(kPreference_ReferralButtonTapped), false);
    }

    public void setWasReferralButtonTapped(boolean referralButtonTapped) {
        // apply writes in the background, unlike the commit in setKV, so a read right after it
        // still sees the new value in memory.
        mPreferences.edit().putBoolean(convertToPerMerchantKey(kPreference_ReferralButtonTapped), referralButtonTapped).apply();
    }

    public boolean wasReferralBannerTapped() {
        return mPreferences.getBoolean(convertToPerMerchantKey(kPreference_ReferralBannerTapped), false);
    }

    public void setWasReferralBannerTapped(boolean referralBannerTapped) {
        mPreferences.edit().putBoolean(convertToPerMerchantKey(kPreference_ReferralBannerTapped), referralBannerTapped).apply();
    }

    public boolean wasReferralBannerSeen() {
        return mPreferences.getBoolean(convertToPerMerchantKey(kPreference_ReferralBannerSeen), false);
    }

    public void setWasReferralBannerSeen(boolean referralBannerSeen) {
        mPreferences.edit().putBoolean(convertToPerMerchantKey(kPreference_ReferralBannerSeen), referralBannerSeen).apply();
    }

    public boolean wasReferralBannerDismissed() {
        return mPreferences.getBoolean(convertToPerMerchantKey(kPreference_ReferralBannerDismissed), false);
    }

    public void setWasReferralBannerDismissed(boolean referralBannerDismissed) {
        mPreferences.edit().putBoolean(convertToPerMerchantKey(kPreference_ReferralBannerDismissed), referralBannerDismissed).apply();
    }

    @NonNull
    private String convertToPerMerchantKey(@NonNull String key) {
        final UserModel userModel = CoreState.Instance().get(UserModel.class);
        return userModel != null ? String.format("%s#%s", key, userModel.getMerchantCode()) : key;
    }

}
