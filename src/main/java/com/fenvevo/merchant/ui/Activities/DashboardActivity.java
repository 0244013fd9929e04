/*
 * Shows a web dashboard in a WebView after fetching a one-time token from the backend, and carries
 * messages both ways between the page and the app. onSafeCreate reads the route or url extra, and
 * initUI sets up the progress bar and view switcher. When fetchToken succeeds, its callback builds
 * the URL with getUrl and passes it to loadDashboard. The page calls back through the JavaScript
 * object named Android, whose send method posts each parsed message to processMessage on the main
 * thread; sendToJs sends replies. The stored token gates every bridge action except show_progress.
 */
package com.fenvevo.merchant.ui.Activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetDashboardToken;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDashboardToken;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.jsonRpcUtilities.jsonEnvelope;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.tracking.EventTracker;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends SumUpBaseActivity {

    /**
     * getUrl replaces every occurrence of this text in a supplied url with the fetched token.
     */
    public static final String PLACEHOLDER_TOKEN = "SMP_OTP";

    public static final String EXTRA_URL = "url";

    public static final String EXTRA_ROUTE = "route";

    public static final String EXTRA_LOCATION = "location";

    public static final String EXTRA_REFERRAL_SOURCE = "referral_source";

    /**
     * Both openForResult variants use this request code, and store_credentials reports RESULT_OK
     * back to that caller.
     */
    public static final int REQUEST_DASHBOARD = 1;

    private static final int PROGRESS_PRELOADING = 50;

    /**
     * The bar spans 150. The first 50 cover native loading (token fetched, then page finished),
     * and the page's own 0–100 report is added on top, so a reported 40 shows as 90 of 150.
     */
    private static final int PROGRESS_TOTAL = 100 + PROGRESS_PRELOADING;

    /**
     * Bound to the main looper, so messages from the JavaScript bridge are handled, and WebView
     * calls are made, on the UI thread.
     */
    Handler mMainHandler = new Handler(Looper.getMainLooper());

    private String mUrl;

    private String mRoute;

    private String mLocationLatLon;

    private String mReferralSource;

    private WebView mWebView;

    private ViewSwitcher mViewSwitcher;

    private ProgressBar mProgressLoading;

    /**
     * Null until the token request succeeds; until then only show_progress messages pass the check
     * in processMessage.
     */
    private String mToken;

    @Inject
    EventTracker mTracker;

    /**
     * Opens the referrals route without waiting for a result; getUrl appends the referral source
     * as referral_app_source.
     */
    public static void openForReferral(@NonNull Activity activity, @NonNull String referralSource) {
        final Intent intent = new Intent(activity, DashboardActivity.class);
        intent.putExtra(EXTRA_ROUTE, "referrals");
        intent.putExtra(EXTRA_REFERRAL_SOURCE, referralSource);
        activity.startActivity(intent);
    }

    public static void openForRoute(@NonNull Activity activity, @NonNull String route) {
        final Intent intent = new Intent(activity, DashboardActivity.class);
        intent.putExtra(EXTRA_ROUTE, route);
        activity.startActivity(intent);
    }

    /**
     * Passes a full URL, which may contain the placeholder token to be substituted.
     */
    public static void openForResult(Activity activity, String url) {
        Intent intent = new Intent(activity, DashboardActivity.class);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivityForResult(intent, REQUEST_DASHBOARD);
    }

    /**
     * The bundle must hold exactly one of the route and url extras, or onSafeCreate throws.
     */
    public static void openForResult(Activity activity, Bundle args) {
        Intent intent = new Intent(activity, DashboardActivity.class);
        intent.putExtras(args);
        activity.startActivityForResult(intent, REQUEST_DASHBOARD);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        getSupportActionBar().hide();
        CoreState.Instance().inject(this);
        setContentView(R.layout.activity_dashboard);
        // getExtras() is dereferenced directly, so the launching intent must carry extras, as the
        // open methods supply.
        mUrl = getIntent().getExtras().getString(EXTRA_URL);
        mRoute = getIntent().getExtras().getString(EXTRA_ROUTE);
        mLocationLatLon = getIntent().getExtras().getString(EXTRA_LOCATION);
        mReferralSource = getIntent().getExtras().getString(EXTRA_REFERRAL_SOURCE);

        // Exactly one of route and url is accepted: neither, or both, ends creation with an
        // exception.
        if (mRoute == null && mUrl == null) {
            throw new IllegalArgumentException("Please supply route or url");
        }

        if (mRoute != null && mUrl != null) {
            throw new IllegalArgumentException("Please supply either route or url");
        }

        // initUI must run before fetchToken, because the token callback writes to the progress bar
        // and the WebView that initUI looks up.
        initUI();
        fetchToken();
    }

    @Override
    protected boolean requiresAccessToken() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.screen("/signup/dashboard");
    }

    private void initUI() {
        this.mWebView = (WebView) findViewById(R.id.webview);
        this.mProgressLoading = (ProgressBar) findViewById(R.id.progress_loading);
        mProgressLoading.setMax(PROGRESS_TOTAL);
        mProgressLoading.setProgress(5); // Without a visible progress bar, it's hard for user to know whether app is running.

        // These slide animations play whenever dismissLoadingScreen advances the switcher.
        mViewSwitcher = (ViewSwitcher) findViewById(R.id.viewswitcher);
        final Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        final Animation out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        mViewSwitcher.setInAnimation(in);
        mViewSwitcher.setOutAnimation(out);
    }

    /**
     * Fetch the One-Time Password from the backend.
     */
    private void fetchToken() {
        // The request is asynchronous. A failure closes the screen; a success sets the bar to 25
        // of 150 and loads the URL built from the token.
        rpcManager.Instance().postAction(new rpcActionGetDashboardToken(),
                new RpcEventProgressHelper.ResponseHandler<rpcEventGetDashboardToken>() {
                    @Override
                    public void onError(rpcEvent event) {
                        finish();
                    }

                    @Override
                    public void onSuccess(rpcEventGetDashboardToken event) {
                        // The activity may have been closed while the request was pending, so
                        // nothing is loaded once it is finishing.
                        if (!isFinishing()) {
                            mProgressLoading.setProgress(PROGRESS_PRELOADING / 2);
                            mToken = event.getToken();
                            loadDashboard(getUrl(mToken));
                        }
                    }
                });
    }


    @Override
    public void onDestroy() {
        // The null check covers destruction before initUI assigned the WebView.
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Format the url for the dashboard
     */
    private String getUrl(String token) {
        String url;
        // Route mode example: route "referrals", token "abc" and referral source "x" give the
        // dashboard base URL followed by referrals?c=abc&in_app&referral_app_source=x. When a
        // location was supplied, &ll=... comes before the referral parameter.
        if (mRoute != null) {
            url = CoreState.Instance().getApiDashboardUrl() + mRoute;
            url = url + "?c=" + token + "&in_app";
            if (mLocationLatLon != null) {
                url = url + "&ll=" + mLocationLatLon;
            }
            if (mReferralSource != null) {
                url = url + "&referral_app_source=" + mReferralSource;
            }
        } else {
            // URL mode uses the caller's URL unchanged except that each placeholder occurrence
            // becomes the token.
            url = this.mUrl.replace(PLACEHOLDER_TOKEN, token);
        }
        return url;
    }

    /**
     * Loads URL in WebView
     */
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void loadDashboard(String url) {
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript must be on for the page to reach the Android bridge object added below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCachePath(getFilesDir().getPath() + getPackageName() + "/cache");
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setUserAgentString("AndroidWebView");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showGenericErrorToast();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Page finish raises the bar to 50 of 150, the end of the native stage; later page
                // reports add to this base.
                mProgressLoading.setProgress(PROGRESS_PRELOADING);
                super.onPageFinished(view, url);
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Open links to external websites in web browser
                if (mViewSwitcher.getDisplayedChild() == 0) {
                    //Not yet visible to user.
                    return true;
                }

                // While the switcher still shows its first child, every navigation is cancelled.
                // After that, http and https links open in an external app through ACTION_VIEW,
                // and other schemes, or a null url, load in the WebView.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            }
        });

        // A database path is set only below KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webSettings.setDatabasePath(getFilesDir().getPath() + getPackageName() + "/databases/");
        }
        // The page reaches WebAppInterface.send as window.Android.send.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
        mWebView.setWebChromeClient(new WebChromeClient() {
            // Returning true marks each console message as handled, so none reach the default
            // console output.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String msg = consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId();
                return true;
            }
        });

        // Loading starts only after the clients and the bridge are installed, so the first page
        // events already reach them.
        mWebView.loadUrl(url);
    }

    private void dismissLoadingScreen() {
        // The switcher advances only while the loading view is current, so repeated 100% reports
        // don't cycle back to it.
        if (mViewSwitcher.getCurrentView().getId() == R.id.ll_loading) {
            mViewSwitcher.showNext();
        }
    }

    /**
     * Parse a message sent by the dashboard to the native app.
     * e.g.
     * <pre>
     * {
     * "token": "WPXB-7W53-OPGU-PTPJ"
     * "directive": {
     * "action": ""
     * "params": {
     * "key1": "value1"
     * }
     * }
     * </pre>
     *
     * @param message The JSONObject sent by JS
     */
    private void processMessage(@NonNull JSONObject message) {
        // The action is looked up by dotted path, matching the nested layout in the example above.
        final String action = jsonUtil.getString(message, "directive.action");
        // A missing or empty action is treated as fatal: the user sees the error toast and the
        // screen closes.
        if (action == null || action.isEmpty()) {
            Log.e("Action missing!");
            showGenericErrorToast();
            finish();
            return;
        }

        final String token = jsonUtil.getString(message, "token");
        // Every action requires the token fetched in fetchToken, except show_progress, which is
        // accepted without one.
        if ((token != null && token.equals(mToken)) || action.equals("show_progress")) {
            String.format("Received directive with action %s", action);
            switch (action) {
                case "store_credentials": {
                    final String user = jsonUtil.getString(message, "directive.params.credentials.user");
                    final String pwd = jsonUtil.getString(message, "directive.params.credentials.pwd");
                    // Credentials from the page are written to user preferences, and RESULT_OK
                    // tells an openForResult caller that they were stored.
                    CoreState.Instance().getUserPreferences().setUserName(user);
                    CoreState.Instance().getUserPreferences().setPassword(pwd);
                    setResult(RESULT_OK);
                    break;
                }

                case "show_progress": {
                    // A missing progress defaults to -1, which becomes 49 and moves the bar only
                    // if it is still below that.
                    final Double progress = jsonUtil.getDouble(message, "directive.params.progress", -1.0);
                    String.format("Dashboard loading is %s%% complete", progress);
                    // Exactly 100 switches away the loading view. Any other value is offset by 50
                    // (30 becomes 80), and the bar never moves backwards.
                    if (progress == 100) {
                        dismissLoadingScreen();
                    } else {
                        int progressValue = progress.intValue() + PROGRESS_PRELOADING;
                        if (progressValue > mProgressLoading.getProgress()) {
                            mProgressLoading.setProgress(progressValue);
                        }
                    }
                    break;
                }

                case "get_device_info": {
                    try {
                        // The reply is a JSON object with a single device key, sent to the page as
                        // an AndroidSends event.
                        sendToJs(getDeviceInfoObject());
                    } catch (JSONException e)
                    {
                        Log.e("Error creating device info", e);
                    }
                    break;
                }

                case "dismiss": {
                    onBackPressed();
                    break;
                }

                // Unknown actions fall into this empty default and are ignored.
                default: {
                }
            }
        } else {
            Log.e("OTP Token is missing or does not match. Ignoring bridge message");
        }
    }

    private JSONObject getDeviceInfoObject() throws JSONException {
        final JSONObject ret = new JSONObject();
        ret.put("device", jsonEnvelope.getDeviceInfoObject());
        return ret;
    }

    private void sendToJs(final JSONObject message) {
        // loadUrl is posted to the UI thread. The message's JSON text is spliced into the script
        // as the second argument of the CustomEvent constructor.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("javascript:document.dispatchEvent(new CustomEvent('AndroidSends', " + message.toString() + "));");
            }
        });
    }

    /**
     * Show a toast with a specific error message
     */
    private void showGenericErrorToast() {
        // A non-empty route selects the account message; a URL launch selects the signup message.
        final int messageResource = isResumeSignup() ? R.string.dashboard_error_account : R.string.dashboard_error_signup;
        Toast.makeText(this, messageResource, Toast.LENGTH_LONG).show();
    }

    private boolean isResumeSignup() {
        // TextUtils.isEmpty treats both a null and an empty route as no route.
        return !TextUtils.isEmpty(mRoute);
    }

    /**
     * JS interface to receive events from dashboard
     */
    class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * The page's script calls this on a WebView background thread, not the UI thread, so
         * processing is posted to mMainHandler. Input that isn't valid JSON is dropped with no
         * response.
         */
        @JavascriptInterface
        public void send(String arg) {
            try {
                final JSONObject obj = new JSONObject(arg);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        processMessage(obj);
                    }
                });
            } catch (final JSONException e) {
                //ignore
            }

        }
    }
}
