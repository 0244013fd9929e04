/*
 * Login screen that takes an email and password, a stored password digest or an SDK access token,
 * checks for location permission, and then starts the login through UserModel. A private State
 * enum drives the views: IDLE shows the editable form, the two in-progress states lock it, and
 * LOGIN_COMPLETE leaves the views as they are. After a normal login, LoginHandler registers this
 * activity for the shelves-loaded event, and onEvent then either runs the extra library login
 * through mAdyenLibManager or opens MainActivity. AffiliateLoginHandler skips the shelves wait and
 * ends with a result or a new activity. A static sInstance lets other code restart or finish the
 * live screen.
 */
package com.fenvevo.merchant.ui.Activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvevo.merchant.AdyenLibManager;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ProductShelvesModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcProtocol;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogin;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.api.SumUpAPI;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.util.EnvironmentUtil;
import com.fenvevo.merchant.util.LoginUtils;
import com.fenvevo.merchant.util.PermissionUtils;
import com.fenvevo.merchant.util.Utils;

import java.util.UUID;

import javax.inject.Inject;

public class LoginActivity extends AppCompatActivity implements EventDispatcher.kcEventListener {
    /**
     * Request code that is passed to the permission request and matched in
     * onRequestPermissionsResult; it is the only request code this screen handles.
     */
    private static final int REQUEST_LOCATION_PERMISSIONS_LOGIN = 0;

    /**
     * Intent extra read in onNewIntent. When it is true, the user is told the session expired, or
     * an SDK caller holding an access token receives an error response.
     */
    private static final String EXTRA_NOTIFY_ACCESS_TOKEN_EXPIRED = "access_token_expired";

    /**
     * Put on the MainActivity intent only when sign-up is enforced and a dashboard sign-up URL
     * exists.
     */
    public static final String EXTRA_FORCE_OPEN_DASHBOARD = "force_open_dashboard";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that instance, so an
     * older screen being destroyed late cannot null out a newer one.
     */
    private static LoginActivity sInstance;

    /**
     * The injected fields are assigned by CoreState.Instance().inject(this) in onCreate, and any
     * use before that call sees null.
     */
    @Inject AdyenLibManager mAdyenLibManager;
    @Inject EventTracker mTracker;
    @Inject LocationManager mLocationManager;
    @Inject UserModel mUserModel;

    private MenuItem mEnvironmentMenuItem;
    private MenuItem mEnvironmentMenuItemAdyen;

    private TextInputLayout mEmailWrapper;
    private TextInputLayout mPasswordWrapper;

    private AutoCompleteTextView mEmailField;
    private EditText mPasswordField;
    private Button mLogInButton;
    private View mLogInSpinnerContainer;
    private TextView mForgotPasswordView;

    private View mAutoLogInContainer;
    private TextView mAutoEmailView;
    private View mLoginContainer;

    /**
     * Becomes true on the first window focus, so setUpInitialViewState runs once per activity
     * instance.
     */
    private boolean mViewsAreVisible;

    /**
     * onCreate starts this at IDLE, and each login path writes its in-progress value before
     * calling handleLogIn.
     */
    private State mState;

    /**
     * A random key that identifies this screen's listener on the shelves model, so
     * unRegisterListeners removes exactly the registration made by registerListeners.
     */
    private final String mEventListenerKey = UUID.randomUUID().toString();

    /**
     * With a live instance, that activity is used as the context and CLEAR_TOP removes whatever
     * sits above the login screen. Without one, the application context is used; it needs NEW_TASK
     * to start an activity, and CLEAR_TASK replaces the existing task.
     */
    public static void startForExpiredAccessToken(final boolean notifyUser) {
        final boolean isActivityAvailable = (sInstance != null);
        final Context context = isActivityAvailable ? sInstance : CoreState.Instance().getContext();
        final Intent intent = new Intent(context, LoginActivity.class);
        int flags;
        if (isActivityAvailable) {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
        } else {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        }
        intent.setFlags(flags);
        intent.putExtra(EXTRA_NOTIFY_ACCESS_TOKEN_EXPIRED, notifyUser);
        // An SDK build with populated API information counts as an affiliate client. The
        // isAffiliate extra selects AffiliateLoginHandler in handleLogIn, and NO_HISTORY keeps the
        // screen off the back stack once it is left.
        final boolean isSdkClient = CoreState.isSDK() && CoreState.Instance().get(UserModel.class).APIInformation().isApiInformationPopulated();
        if (isSdkClient) {
            intent.putExtra("isAffiliate", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }

        context.startActivity(intent);
    }

    public static void finishStatic() {
        if (sInstance != null && !sInstance.isFinishing()) {
            sInstance.finish();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets may rotate with the user's setting; other devices keep whatever orientation is
        // otherwise requested.
        if (getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        // Injection must come before any use of mUserModel below, including the affiliate-key
        // handling.
        CoreState.Instance().inject(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        setContentView(R.layout.sumup_activity_login);

        // The caller's affiliate key is stored in the API information before login.
        // finalizeAffiliateLogin checks the same extra to decide between returning a result and
        // opening LoadSumUpPaymentsActivity.
        if (getIntent().getStringExtra("affiliate-key") != null) {
            mUserModel.APIInformation().setAffiliateKey(getIntent().getStringExtra("affiliate-key"));
        }

        mState = State.IDLE;

        setUpViews();

        sInstance = this;
        // populateFields writes into the views found by setUpViews, so it has to come after that
        // call.
        populateFields();

        // When stored credentials allow it, login starts straight away without waiting for input.
        if (LoginUtils.canLogInImmediately()) {
            doAutoLogin();
        }
    }

    /**
     * Focuses the email field while it is empty and the password field otherwise, and asks the
     * input method to show the keyboard for that field.
     */
    private void focusEditTextFields() {
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (mEmailField.getText().toString().isEmpty()) {
            mEmailField.requestFocus();
            inputMethodManager.showSoftInput(mEmailField, 0);
        } else {
            mPasswordField.requestFocus();
            inputMethodManager.showSoftInput(mPasswordField, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSIONS_LOGIN: {
                // An empty grantResults array means the request was interrupted, and it is treated
                // as a denial. On a grant, handleLogIn runs again with the state that the original
                // caller set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handleLogIn();
                } else {
                    showLocationPermissionExplanation(requestCode);
                }
            }
        }
    }

    private void showLocationPermissionExplanation(final int requestCode) {
        // If a rationale may still be shown, the positive button asks again. Otherwise the system
        // prompt will not reappear, so the button opens the app settings instead.
        final boolean canShowExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        // Resets the form to IDLE before the dialog appears, so the fields are editable once it
        // closes.
        updateUiForState(State.IDLE);

        // Show a dialog explaining why this location is needed.
        new AlertDialog.Builder(this)
                .setMessage(R.string.sumup_location_permission_request_text)
                .setPositiveButton(canShowExplanation ? R.string.sumup_ok : R.string.sumup_app_permission_settings,
                                   new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(final DialogInterface dialog, final int which) {
                                           if (canShowExplanation) {
                                               PermissionUtils.requestLocationPermissions(LoginActivity.this, requestCode);
                                           } else {
                                               PermissionUtils.startSettingsActivity(LoginActivity.this);
                                           }
                                       }
                                   })
                .setNeutralButton(R.string.L10N_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // For an SDK caller with an access token, Cancel sends an error response
                        // back to the caller instead of only closing the dialog.
                        if (CoreState.isSDK() && mUserModel.APIInformation().getAccessToken() != null) {
                            LoadSumUpPaymentsActivity.sendAffiliateResponse(LoginActivity.this, 7, "Location permission denied", false);
                        } else {
                            dialog.dismiss();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mTracker.screen("/login");

        // Location scanning runs only while the screen is resumed; onPause ends it.
        mLocationManager.startLocationScanning();

        // Fields are refilled from preferences only when no login is running, so the input of a
        // running login is not overwritten.
        if (!isLoginInProgress()) {
            populateFields();
            focusEditTextFields();
        }

        // Coming back to the screen after a completed login resets it to IDLE, so the form becomes
        // usable again.
        if (mState == State.LOGIN_COMPLETE) {
            mState = State.IDLE;
        }

        updateUiForCurrentState();

        // A login that was running when the screen paused still waits for the shelves event.
        if (isLoginInProgress()) {
            registerListeners();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Only intents that ask for the expiry notice are handled here; any other new intent is
        // ignored.
        if (intent.getBooleanExtra(EXTRA_NOTIFY_ACCESS_TOKEN_EXPIRED, false)) {
            if (CoreState.isSDK()) {
                if (CoreState.isSDK() && mUserModel.APIInformation().getAccessToken() != null) {
                    LoadSumUpPaymentsActivity.sendAffiliateResponse(this, 5,
                            "Invalid access token",
                            false);
                } else {
                    // An SDK client without a token sees the expiry message, and the callback
                    // tries an automatic login when the stored credentials allow one.
                    Utils.showMessage(this, getString(R.string.sumup_login_session_expired), null,
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (LoginUtils.canLogInImmediately()) {
                                        doAutoLogin();
                                    }
                                }
                            });
                }
            } else {
                Utils.showMessage(this, getString(R.string.sumup_login_session_expired));
            }
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Visibility is decided on the first focus rather than in onCreate; the flag stops later
        // focus changes from resetting it.
        if (hasFocus && !mViewsAreVisible) {
            setUpInitialViewState();
        }
    }

    private void setUpInitialViewState() {
        mViewsAreVisible = true;
        // When an immediate login is possible the auto-login view is shown. The form is made
        // INVISIBLE rather than GONE, so it keeps its layout space.
        if (LoginUtils.canLogInImmediately()) {
            mLoginContainer.setVisibility(View.INVISIBLE);
            mAutoLogInContainer.setVisibility(View.VISIBLE);
        } else {
            mLoginContainer.setVisibility(View.VISIBLE);
            mAutoLogInContainer.setVisibility(View.GONE);
        }
    }

    private void setUpViews() {
        mAutoLogInContainer = findViewById(R.id.container_auto_login);
        mLoginContainer = findViewById(R.id.container_login);
        mAutoEmailView = (TextView) findViewById(R.id.tv_auto_email);

        mEmailField = (AutoCompleteTextView) findViewById(R.id.email);
        mEmailField.setAdapter(LoginUtils.getEmailAddressAdapter(this));
        mEmailWrapper = (TextInputLayout) findViewById(R.id.wrapper_email);

        mPasswordField = (EditText) findViewById(R.id.password);
        // The keyboard action on the password field is labelled as log in and starts a manual
        // login, and so does an Enter key release. Returning false lets the default handling
        // continue.
        mPasswordField.setImeActionLabel(getString(R.string.sumup_login_btn_log_in), EditorInfo.IME_ACTION_GO);
        mPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP)) {
                    doManualLogIn();
                }
                return false;
            }
        });
        mPasswordWrapper = (TextInputLayout) findViewById(R.id.wrapper_password);

        // The password field uses a light typeface while empty and monospace while text is entered.
        final Typeface passwordTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        mPasswordField.setTypeface(passwordTypeface);
        mPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, int count, final int after) {
                // beforeTextChanged sees the old text, so a length of zero with after above zero
                // means the first characters are arriving.
                if (s.length() == 0 && after > 0) {
                    // Switch to monospace once text is entered into the empty field.
                    mPasswordField.setTypeface(Typeface.MONOSPACE);
                }
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (s.length() == 0) {
                    // Restore the light typeface and the visibility toggle once the field is emptied.
                    mPasswordField.setTypeface(passwordTypeface);
                    // Turns back on the visibility toggle that populateFields switches off while a
                    // stored digest fills the field.
                    mPasswordWrapper.setPasswordVisibilityToggleEnabled(true);
                }
            }
        });

        mLogInButton = (Button) findViewById(R.id.btn_log_in);
        mLogInSpinnerContainer = findViewById(R.id.login_spinner);

        mForgotPasswordView = (TextView) findViewById(R.id.btn_forgot_password);
    }

    /**
     * Fills both fields from preferences and puts a stored hashed password into the password field
     * unchanged. handleLogIn later recognises it by comparing the field with the same stored
     * value.
     */
    private void populateFields() {
        final PreferencesManager preferencesManager = CoreState.Instance().getUserPreferences();
        mEmailField.setText(preferencesManager.getEmailAddress());
        final String hashedPassword = preferencesManager.getHashedPassword();
        mPasswordField.setText(hashedPassword);
        if (hashedPassword != null) {
            // Disabling the toggle stops the digest in the field from being shown as readable
            // text.
            mPasswordWrapper.setPasswordVisibilityToggleEnabled(false);
        }

        // Outside SDK mode, a username extra fills the email only when no address is stored. A
        // missing extra gives null, which leaves the field empty.
        if (!CoreState.isSDK() && !LoginUtils.isEmailAddressStored() && getIntent().getExtras() != null) {
            mEmailField.setText(getIntent().getStringExtra("username"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);

        // Set up environment items in the overflow menu.
        mEnvironmentMenuItem = menu.findItem(R.id.menu_change_environment);
        mEnvironmentMenuItemAdyen = menu.findItem(R.id.menu_change_adyen_environment);

        // Both environment items are shown only when environment changes are allowed and the build
        // is the app or the SDK app; otherwise both are hidden.
        if (!CoreState.areEnvironmentChangesAllowed() || (!CoreState.isApp() && !CoreState.isSdkApp())) {
            mEnvironmentMenuItem.setVisible(false);
            mEnvironmentMenuItemAdyen.setVisible(false);
        } else {
            mEnvironmentMenuItem.setTitle(CoreState.getCurrentEnvironmentName());
            mEnvironmentMenuItemAdyen.setTitle(CoreState.Instance().getAdyenEnvironment());
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isItemHandled = true;
        // While a login runs, every menu item, including Up, is ignored by returning false.
        if (isLoginInProgress()) {
            isItemHandled = false;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.menu_change_environment) {
            showEnvironmentDialog();
        } else if (item.getItemId() == R.id.menu_change_adyen_environment) {
            showAdyenEnvironmentDialog();
        } else {
            isItemHandled = super.onOptionsItemSelected(item);
        }

        return isItemHandled;
    }

    @Override
    public void onBackPressed() {
        // Clear the stored password.
        CoreState.Instance().getUserPreferences().setPassword(null);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Because listeners are removed on pause, a shelves event that arrives while paused is not
        // delivered here; onResume registers again if a login is still running.
        unRegisterListeners();

        mLocationManager.endLocationScanning();
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    /**
     * Automatic and manual login differ only in the state set before handleLogIn. That state later
     * decides the views and whether paired devices are cleared.
     */
    private void doAutoLogin() {
        mState = State.AUTO_LOGIN_IN_PROGRESS;
        handleLogIn();
    }

    public void handleLogIn(final View view) {
        doManualLogIn();
    }

    private void doManualLogIn() {
        mState = State.LOGIN_IN_PROGRESS;
        handleLogIn();
    }

    private void handleLogIn() {
        // First make sure we have location permissions.
        if (!PermissionUtils.hasLocationPermissions(this)) {
            // The permission result comes back through onRequestPermissionsResult, which calls
            // this method again when permission is granted.
            PermissionUtils.requestLocationPermissions(this, REQUEST_LOCATION_PERMISSIONS_LOGIN);
        } else {
            final String emailAddress = mEmailField.getText().toString().trim();
            final String password = mPasswordField.getText().toString();

            // Validation runs only for an SDK client without an access token; non-SDK logins and
            // token logins skip it. For example, such a client with an empty email fails here and
            // goes back to IDLE, with an error on the email field.
            if (!CoreState.isSDK() || mUserModel.APIInformation().getAccessToken() != null || handleLogInValidation(emailAddress, password)) {
                // mState already holds the in-progress value set by the caller, so this locks the
                // form and shows the spinner or the auto-login view.
                updateUiForCurrentState();

                final PreferencesManager preferencesManager = CoreState.Instance().getUserPreferences();
                preferencesManager.setUserName(emailAddress);
                // If the field still holds the stored digest, the digest is sent with the digest
                // flag set. Any other text is a typed password and is saved to preferences first.
                final boolean isUsingPasswordDigest = password.equals(preferencesManager.getHashedPassword());
                if (!isUsingPasswordDigest) {
                    preferencesManager.setPassword(password);
                }

                final LoginHandler loginHandler;
                // Affiliate logins keep the cached data. Other logins clear cached state and
                // re-initialise the user model before the request.
                if (getIntent().getBooleanExtra("isAffiliate", false)) {
                    loginHandler = new AffiliateLoginHandler();
                } else {
                    Utils.clearState(); // Clear cached data before logging in.
                    mUserModel.initialize();
                    loginHandler = new LoginHandler();
                }
                // An SDK access token takes precedence over the typed email and password.
                if (CoreState.isSDK() && mUserModel.APIInformation().getAccessToken() != null) {
                    mUserModel.logInWithAccessToken(loginHandler);
                } else {
                    mUserModel.logInWithPassword(emailAddress,
                            isUsingPasswordDigest ? preferencesManager.getHashedPassword() : password,
                            isUsingPasswordDigest,
                            loginHandler);
                }
            } else {
                mState = State.IDLE;
            }
        }
    }

    /**
     * Runs the second, library-level login with credentials from the user model. Success completes
     * the affiliate or the normal login, and an error shows the failed-login dialog, whose button
     * returns the screen to IDLE.
     */
    public void registerAdyenUser(final boolean isAffiliateLogin) {
        mAdyenLibManager.login(mUserModel.getAdyenCredentials(), new AdyenLibManager.LoginCompleteListener() {
            @Override
            public void onSuccess() {
                // Paired Miura devices are only cleared on a manual login.
                if (mState == State.LOGIN_IN_PROGRESS) {
                    mAdyenLibManager.clearPairedMiuraDevices();
                }

                if (isAffiliateLogin) {
                    finalizeAffiliateLogin();
                } else {
                    finalizeLogin();
                }
            }

            @Override
            public void onError() {
                LoginUtils.showLoginFailedDialog(LoginActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        updateUiForState(State.IDLE);
                    }
                });
            }
        });
    }

    /**
     * Clears old errors, then checks in order that the email is present, that it is a valid email,
     * and that the password is present. Only the first failure gets an error and focus.
     */
    private boolean handleLogInValidation(final String emailAddress, final String password) {
        boolean isValidationSuccessful = false;

        // Reset any errors before performing any validations.
        mEmailWrapper.setError(null);
        mPasswordWrapper.setError(null);

        if (emailAddress.isEmpty()) {
            setError(mEmailWrapper, R.string.sumup_login_error_email_missing);
        } else if (!Utils.isEmailValid(emailAddress)) {
            setError(mEmailWrapper, R.string.sumup_login_error_email_invalid);
        } else if (password.isEmpty()) {
            setError(mPasswordWrapper, R.string.sumup_login_error_password_missing);
        } else {
            isValidationSuccessful = true;
        }

        return isValidationSuccessful;
    }

    public void handleForgotPassword(final View view) {
        // Opens the reset-password address in whichever app handles ACTION_VIEW.
        final String resetPasswordUrl = CoreState.getResetPasswordUrl();
        final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(resetPasswordUrl));
        startActivity(browserIntent);
    }

    private void showEnvironmentDialog() {
        final String[] environments = getResources().getStringArray(R.array.environments);
        final DialogInterface.OnClickListener dialogItemListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // which indexes the same array passed to setItems; the choice is saved and shown
                // as the menu title.
                EnvironmentUtil.setSelectedEnvironment(environments[which]);
                mEnvironmentMenuItem.setTitle(environments[which]);
            }
        };

        new AlertDialog
                .Builder(this)
                .setTitle(R.string.choose_endpoint_title)
                .setItems(environments, dialogItemListener)
                .create()
                .show();
    }

    private void showAdyenEnvironmentDialog() {
        final String[] adyenEnvironments = getResources().getStringArray(R.array.adyen_environments);
        final DialogInterface.OnClickListener dialogItemListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The chosen library environment is stored in CoreState and also shown as the menu
                // title.
                CoreState.Instance().setAdyenEnvironment(adyenEnvironments[which]);
                mEnvironmentMenuItemAdyen.setTitle(adyenEnvironments[which]);
            }
        };

        new AlertDialog.Builder(this)
                .setTitle("Adyen environment")
                .setItems(adyenEnvironments, dialogItemListener)
                .create()
                .show();
    }

    private void updateUiForState(final State state) {
        mState = state;
        updateUiForCurrentState();
    }

    /**
     * In LOGIN_COMPLETE the views are left untouched, so the screen stays as it was while the next
     * activity opens.
     */
    private void updateUiForCurrentState() {
        String.format("Updating UI for state: %s", mState);
        if (mState != State.LOGIN_COMPLETE) {
            final boolean loginInProgress = isLoginInProgress(); // Determine this now in case mState changes.

            if (!loginInProgress) {
                mLoginContainer.setVisibility(View.VISIBLE);
            }

            mEmailField.setEnabled(!loginInProgress);
            mPasswordField.setEnabled(!loginInProgress);
            mLogInButton.setEnabled(!loginInProgress);
            mForgotPasswordView.setEnabled(!loginInProgress);

            // Automatic login hides the form but keeps its space, copies the email into the
            // auto-login view and hides the action bar.
            if (mState == State.AUTO_LOGIN_IN_PROGRESS) {
                mAutoLogInContainer.setVisibility(View.VISIBLE);
                mLoginContainer.setVisibility(View.INVISIBLE);
                mAutoEmailView.setText(mEmailField.getText());

                // Hide the action bar since we're automatically logging in.
                getSupportActionBar().hide();
            } else {
                mLoginContainer.setVisibility(View.VISIBLE);
                mAutoLogInContainer.setVisibility(View.GONE);

                getSupportActionBar().show();
                // A manual login empties the button text and shows the spinner in its place.
                if (mState == State.LOGIN_IN_PROGRESS) {
                    mLogInButton.setText("");
                    mLogInSpinnerContainer.setVisibility(View.VISIBLE);
                } else {
                    mLogInButton.setText(R.string.sumup_login_btn_log_in);
                    mLogInSpinnerContainer.setVisibility(View.GONE);
                    mAutoLogInContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    private boolean isLoginInProgress() {
        return (mState == State.LOGIN_IN_PROGRESS || mState == State.AUTO_LOGIN_IN_PROGRESS);
    }

    /**
     * NO_ANIMATION is added here, but startActivityWithAnimation calls setFlags, which replaces
     * it.
     */
    private Intent getActivityIntent(final Class<?> activity) {
        final Intent intent = new Intent(this, activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    private void startActivityWithAnimation(final Intent intent) {
        // setFlags replaces every flag already on the intent. FORWARD_RESULT passes this
        // activity's result target on to the started activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void setError(final TextInputLayout wrapper, final int stringResId) {
        // Shows the message on the wrapper and moves focus there, so the user lands on the failing
        // field.
        wrapper.setError(getString(stringResId));
        wrapper.requestFocus();
    }

    @Override
    public void registerListeners() {
        // When the shelves model is absent, nothing is registered; unRegisterListeners likewise
        // removes nothing.
        final ProductShelvesModel shelvesModel = mUserModel.getShelvesModel();
        if (shelvesModel != null) {
            shelvesModel.addListener(mEventListenerKey, this, ProductShelvesModel.kcEventShelvesLoaded.class);
        }
    }

    @Override
    public void unRegisterListeners() {
        final ProductShelvesModel shelvesModel = mUserModel.getShelvesModel();
        if (shelvesModel != null) {
            shelvesModel.rmvListener(mEventListenerKey);
        }
    }

    /**
     * True only when a checkout preference is selected and it includes the reader; this decides
     * whether the library login runs.
     */
    private boolean isMiuraSelectedCheckoutPref() {
        return mUserModel.getSelectedCheckoutPreference() != null
                && mUserModel.getSelectedCheckoutPreference().includesMiuraAdyenReader();
    }

    @Override
    public void onEvent(final kcEvent event) {
        // On a shelves error, the message is shown only if the activity is not finishing, and the
        // screen returns to IDLE. On success, the library login runs first when the checkout needs
        // it; otherwise login finishes at once.
        if (event instanceof ProductShelvesModel.kcEventShelvesLoaded) {
            if (((ProductShelvesModel.kcEventShelvesLoaded) event).isError()) {
                if (!isFinishing()) {
                    Utils.showMessage(this, getString(R.string.sumup_login_error_shelves_not_loaded));
                }
                updateUiForState(State.IDLE);
            } else if (isMiuraSelectedCheckoutPref()) {
                registerAdyenUser(false);
            } else {
                finalizeLogin();
            }
        } else {
            new StringBuilder("Received unexpected event: ").append(event);
        }
    }

    private void finalizeLogin() {
        // Marking completion first means a later onResume resets the screen to IDLE.
        updateUiForState(State.LOGIN_COMPLETE);

        if (!isFinishing()) {
            final Intent intent = getActivityIntent(MainActivity.class);
            if (mUserModel.isSignupEnforced() && mUserModel.getDashboardSignupUrl() != null) {
                intent.putExtra(EXTRA_FORCE_OPEN_DASHBOARD, true);
            }

            startActivityWithAnimation(intent);
        }
    }


    /**
     * Displays a dialog indicating that the user has to update the application.
     * Upon pressing the update button, the user will be directed to the Play Store.
     *
     * @param msg - The message to display
     */
    protected void showForcedUpdateDialog(final String msg) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setNeutralButton(R.string.sumup_update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        goToPlaystore();
                    }
                }).show();
    }

    private void goToPlaystore() {
        // Tries the store app link first and falls back to the web link when no app can handle it.
        try {
            startActivity(
                    new Intent(Intent.ACTION_VIEW,
                               Uri.parse("market://details?id=com.kaching.merchant")));
        } catch (final ActivityNotFoundException anfe) {
            startActivity( // In case Google Play is not installed.
                    new Intent(Intent.ACTION_VIEW,
                               Uri.parse("https://play.google.com/store/apps/details?id=com.kaching.merchant")));
        }
    }

    private void finalizeAffiliateLogin() {
        updateUiForState(State.LOGIN_COMPLETE);
        // Without an affiliate key, payments resume in LoadSumUpPaymentsActivity. With a key, or
        // while finishing, the caller gets a successful result and the screen closes through
        // finishStatic.
        if (!isFinishing() && getIntent().getStringExtra("affiliate-key") == null) {
            // Start LoadSumUpPaymentsActivity so that payments will be resumed.
            startActivityWithAnimation(getActivityIntent(LoadSumUpPaymentsActivity.class));
        } else {
            final Intent data = new Intent();
            data.putExtra("smp-result-code", SumUpAPI.Response.ResultCode.SUCCESSFUL);
            data.putExtra("smp-message", "Login successful");
            setResult(SumUpAPI.Response.ResultCode.SUCCESSFUL, data);
            LoginActivity.finishStatic();
        }
    }

    /**
     * Handles the password or token login response. onSuccess does not leave the screen; it waits
     * for the shelves event that onEvent handles.
     */
    private class LoginHandler extends RpcEventProgressHelper.ResponseHandler<rpcEventLogin> {
        @Override
        public void onError(final rpcEvent event) {
            // On an I/O error the typed password is kept, and only an SDK token client gets an
            // error response and returns early. Any other error clears both the field and the
            // stored password.
            if (event.isIOError()) {
                if (CoreState.isSDK() && mUserModel.APIInformation().getAccessToken() != null) {
                    LoadSumUpPaymentsActivity.sendAffiliateResponse(LoginActivity.this, 6,
                            "Could not connect to the server. Please check your network connection.",
                            false);
                    return;
                }
            } else {
                mPasswordField.setText(null);

                // If login fails, clear the current password entry.
                CoreState.Instance().getUserPreferences().setPassword(null);
            }

            // Return to the idle state after a short delay.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Posted to the main looper with a 300 ms delay, so the state change runs on
                    // the UI thread.
                    updateUiForState(State.IDLE);
                }
            }, 300);
        }

        @Override
        public void onSuccess(final rpcEventLogin response) {
            // Registering before the shelves fetch starts means the loaded event cannot arrive
            // before the listener exists.
            registerListeners();

            mUserModel.fetchUserShelves();

            startTrackingSession();
        }

        protected void startTrackingSession() {
            mTracker.startSession(mUserModel.getMerchantCode());
        }

        @Override
        public void showErrorMessage(final rpcEvent event) {
            // An outdated app shows the forced update dialog, server maintenance shows its own
            // dialog, and any other error shows the generic message.
            if (event.getErrorCode() == rpcProtocol.ERR_USER_ACCESS_OUTDATED_APP) {
                showForcedUpdateDialog(event.getErrorLongMessage());
            } else if (event.getErrorCode() == rpcProtocol.ERR_SERVER_MAINTENANCE) {
                Utils.showServerMaintenanceDialog(LoginActivity.this);
            } else {
                RpcEventProgressHelper.displayErrorMessage(event);
            }
        }
    }

    /**
     * Affiliate login skips the shelves wait. The login event is processed directly, and the
     * library login runs if needed before the login is finalised.
     */
    private class AffiliateLoginHandler extends LoginHandler {
        @Override
        public void onSuccess(final rpcEventLogin response) {
            mUserModel.processLoginEvent(response);

            startTrackingSession();

            if (isMiuraSelectedCheckoutPref()) {
                registerAdyenUser(true);
            } else {
                finalizeAffiliateLogin();
            }
        }
    }

    /**
     * Only the two in-progress values count as a running login in isLoginInProgress.
     */
    private enum State {
        IDLE,
        LOGIN_IN_PROGRESS,
        AUTO_LOGIN_IN_PROGRESS,
        LOGIN_COMPLETE,
    }
}
