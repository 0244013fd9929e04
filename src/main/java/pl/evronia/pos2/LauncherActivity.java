/*
 * Test screen that calls the payment SDK's public entry points from buttons and writes the outcome
 * into the result text view. The login, payment and settings handlers open SDK activities with
 * their own request codes, and onActivityResult prints whatever result extras come back. The first
 * onReaderFirmware click creates the reader firmware controller and registers this activity on the
 * bus. After that, the two @Subscribe methods fill in the firmware version and show or hide the
 * update button. onDestroy undoes that setup.
 */
package pl.evronia.pos2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.FirmwareUpdateInfoModel;
import com.fenvevo.merchant.api.SumUpAPI;
import com.fenvevo.merchant.api.SumUpLogin;
import com.fenvevo.merchant.api.SumUpPayment;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.controllers.DatecsFirmwareUpdateController;
import com.fenvevo.merchant.events.ShowFirmwareUpdateButtonEvent;
import com.fenvevo.merchant.events.ShowFirmwareVersionEvent;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.squareup.otto.Subscribe;

/**
 * Offers the SDK's public calls and shows what comes back from them.
 */
public class LauncherActivity extends Activity {

    /**
     * Passed on to the SDK activities; onActivityResult does not tell them apart and shows every
     * result the same way.
     */
    static final int REQUEST_LOGIN = 1;
    static final int REQUEST_PAYMENT = 2;
    static final int REQUEST_SETTINGS = 3;

    /**
     * Null until the first onReaderFirmware click; its being non-null also shows that this
     * activity is registered on the bus.
     */
    private DatecsFirmwareUpdateController mReaderFirmware;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
    }

    /** Offers the PIN+ firmware update that a checkout found, until the user was told of it. */
    @Override
    protected void onResume() {
        super.onResume();
        FirmwareUpdateInfoModel firmware = FirmwareUpdateInfoModel.Instance();
        // The button is shown only while an update is available and the user has not yet been told
        // of it; otherwise it takes no space (GONE).
        findViewById(R.id.pin_plus_update).setVisibility(firmware.isUpdateAvailable() && !firmware.wasUserNotified() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        // The bus registration happens together with creating the controller, so it is undone only
        // when the controller exists.
        if (mReaderFirmware != null) {
            mReaderFirmware.unRegisterListeners();
            CoreState.getBus().unregister(this);
        }
        super.onDestroy();
    }

    public void onLogin(View view) {
        SumUpAPI.openLoginActivity(this, SumUpLogin.builder(getString(R.string.affiliate_key)).build(), REQUEST_LOGIN);
    }

    public void onPay(View view) {
        try {
            // NumberFormatException is a subclass of IllegalArgumentException, so its catch must
            // come first to show the amount message instead of the raw exception text.
            SumUpPayment.Builder builder = SumUpPayment.builder(getString(R.string.affiliate_key),
                    Double.parseDouble(text(R.id.amount)), SumUpPayment.Currency.valueOf(text(R.id.currency)));
            // An empty token field sends no access token at all, not an empty one.
            if (!text(R.id.access_token).isEmpty()) {
                builder.accessToken(text(R.id.access_token));
            }
            SumUpAPI.openPaymentActivity(this, builder.build(), REQUEST_PAYMENT);
        } catch (NumberFormatException e) {
            show(getString(R.string.launcher_amount_not_a_number));
        } catch (IllegalArgumentException e) {
            show(e.getMessage());
        }
    }

    public void onSettings(View view) {
        SumUpAPI.openPaymentSettingsActivity(this, REQUEST_SETTINGS);
    }

    public void onPrepare(View view) {
        SumUpAPI.prepareForCheckout();
    }

    public void onLogout(View view) {
        SumUpAPI.logout();
    }

    public void onClearSettings(View view) {
        SumUpAPI.clearCardTerminalSettings();
    }

    public void onPinPlusUpdate(View view) {
        startActivity(PinPlusSetupActivity.getIntent(this, CoreState.getReaderType(), CoreState.getConnectionMode())
                .putExtra(PinPlusSetupActivity.EXTRA_FIRMWARE_UPDATE_MODE, true));
    }

    /** Sets the audio reader's firmware update going; plugging the reader in detects it. */
    public void onReaderFirmware(View view) {
        // Guards against registering the listeners and the bus subscription twice on repeated
        // clicks.
        if (mReaderFirmware == null) {
            mReaderFirmware = CoreState.Instance().get(DatecsFirmwareUpdateController.class);
            CoreState.getBus().register(this);
            mReaderFirmware.init(new ContextThemeWrapper(this, R.style.SumUpTheme));
            mReaderFirmware.registerListeners();
            CoreState.Instance().get(ReaderLibManager.class).installHotPlugListener();
        }
    }

    /**
     * Works only after onReaderFirmware; before that mReaderFirmware is null.
     */
    public void onReaderFirmwareUpdate(View view) {
        mReaderFirmware.downloadAndUpdateFirmware();
    }

    /**
     * A null version clears the label instead of showing the formatted text.
     */
    @Subscribe
    public void onReaderFirmwareVersion(ShowFirmwareVersionEvent event) {
        ((TextView) findViewById(R.id.reader_firmware_version)).setText(event.getFirmwareVersion() == null ? ""
                : getString(R.string.launcher_reader_firmware_version, event.getFirmwareVersion()));
    }

    @Subscribe
    public void onReaderFirmwareUpdateButton(ShowFirmwareUpdateButtonEvent event) {
        findViewById(R.id.reader_firmware_update).setVisibility(event.getShowButton() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed activity may return no Intent or no extras; both cases show just
        // the result code.
        Bundle extras = data == null ? null : data.getExtras();
        if (extras == null) {
            show(getString(R.string.launcher_no_result, resultCode));
            return;
        }
        show(getString(R.string.launcher_result,
                extras.getInt(SumUpAPI.Response.RESULT_CODE),
                extras.getString(SumUpAPI.Response.MESSAGE),
                extras.getString(SumUpAPI.Response.TX_CODE),
                extras.getBoolean(SumUpAPI.Response.RECEIPT_SENT)));
    }

    /**
     * Trims the field, so an access token made only of spaces counts as empty in onPay.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void show(String message) {
        ((TextView) findViewById(R.id.result)).setText(message);
    }
}
