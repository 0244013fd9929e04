/*
 * Holds process-wide app state behind a static instance that the constructor sets, so Instance()
 * returns null until init or the constructor has run. Construction order matters: the dependency
 * graph and image loader come first, then the image folder, event bus, OS and locale setup,
 * controllers, optional payment library registration and memory callbacks, and the URL fields
 * last. The static getters read fields written in those steps. The reader helpers resolve the
 * selected card reader through the graph's UserModel and the stored preferences to tell which
 * reader and connection mode are in use. Environment is an immutable bundle of base URLs that
 * setUrls turns into endpoint strings.
 */
package com.fenvevo.merchant;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.annotation.Nullable;

import com.adyen.library.exceptions.AlreadyRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.fenvevo.android.logging.LogConfig;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Models.kcVat;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLog;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.Reporting.HockeyUtil;
import com.fenvevo.merchant.controllers.CheckoutFlowController;
import com.fenvevo.merchant.controllers.PaymentController;
import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.merchant.util.EnvironmentUtil;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.TimeUtils;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.model.BackendLogEvent;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import dagger.ObjectGraph;

import java.io.File;

public class CoreState {


    /**
     * Fixed base returned by getStaticUrl; unlike the other URLs it does not come from the
     * Environment.
     */
    private final static String STATIC_URL = "https://static.payments.example/";
    /**
     * Overwritten by every construction, so Instance() returns the most recently built object.
     */
    private static CoreState sInstance = null;

    /**
     * Built once in the constructor; inject, get, getGraph and every reader helper go through it.
     */
    private ObjectGraph objectGraph;
    private Context mContext;

    private PreferencesManager mUserPreferences = null;

    /**
     * Set true by onTrimMemory at the UI-hidden level; it is only cleared through
     * setAppInBackground.
     */
    private boolean mAppInBackground;
    /**
     * Static so getImagesFolder works without an instance; after construction it always ends with
     * a separator.
     */
    private static String sImagePathDirectory = null;
    private CheckoutFlowController mCheckoutFlowController;
    private PaymentController mPaymentController;

    /**
     * Replaced on each construction; getBus returns null before the first one.
     */
    private static Bus bus;

    /**
     * These URL fields are written only by setUrls, which the constructor calls last, so the
     * static getters return null if they are read earlier during construction.
     */
    private String mApiBaseUrl;
    private String mApiTriangleUrl;
    private String mApiTransactionGatewayUrl;
    private String mApiDashboardUrl;
    private String mResetPasswordUrl;
    private String mEnvironmentName;

    public CoreState(Context applicationContext) {
        // Published before any other step, so code reached from the steps below can already find
        // this object via Instance(), though fields assigned later are still null.
        sInstance = this;

        LogConfig.setLogLevel("WARN");
        // Keeps the application context rather than the caller's, so this long-lived object holds
        // no Activity.
        mContext = applicationContext.getApplicationContext();

        mContext.getPackageName();
        this.getClass().getPackage().getName();

        // The graph must exist before anything calls inject, get or the reader helpers.
        objectGraph = createDaggerGraph();
        initialiseImageLoader(mContext);
        try {
            // Prefers the external files folder when storage is mounted and falls back to the
            // cache folder; getExternalFilesDir can return null, and the resulting exception lands
            // in the fallback below.
            boolean isSdPresent = isSdPresent();
            File externalFilesDir = isSdPresent ?
                    mContext.getExternalFilesDir(null) : mContext.getCacheDir();
            sImagePathDirectory = externalFilesDir.getAbsolutePath();
        } catch (Exception e) {
            try {
                // Second fallback is the cache folder, and the last is the bare package name used
                // as a relative path.
                sImagePathDirectory = mContext.getCacheDir().getAbsolutePath();
            } catch (Exception e2) {
                //noinspection ConstantConditions
                sImagePathDirectory = mContext.getPackageName();
            }
        }

        bus = new Bus();
        // Registering this object lets logEvent and onReaderLibLogEvent receive events posted on
        // the bus.
        bus.register(this);

        // The trailing separator lets callers append a file name directly, for example folder +
        // "logo.png".
        sImagePathDirectory += File.separator;
        String.format("sImagePathDirectory: %s", sImagePathDirectory);

        sumUpInitialize();

        updateLocales();

        createControllers();

        String.format("     hockeyUpdates: %s", isHockeyUpdates());
        String.format("hockeyCrashReports: %s", isHockeyCrashReports());

        // Only merchants flagged in preferences register the payment library; a repeat
        // registration throws AlreadyRegisteredException, which is printed and ignored so
        // initialisation continues.
        if (getUserPreferences().isAdyenMerchant()) {
            try {
                LibraryReal.registerLib(mContext, "AdyenClient");
            } catch (AlreadyRegisteredException e) {
                e.printStackTrace();
            }
        }

        initComponentCallback();

        // The URLs are always taken from the "production" environment; setEnvironment refuses any
        // later change.
        setUrls(EnvironmentUtil.getEnvironment("production"));
    }

    /**
     * The new object is not kept here because the constructor stores itself in sInstance.
     */
    public static void init(Context applicationContext) {
        new CoreState(applicationContext);
    }

    private void initComponentCallback() {
        mContext.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                // Other trim levels leave the flag unchanged.
                if (level == TRIM_MEMORY_UI_HIDDEN) {
                    mAppInBackground = true;
                }
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                // reset locale-dependent values after a configuration change
                CoreState.Instance().updateLocales();
            }

            @Override
            public void onLowMemory() {
            }
        });
    }

    public Context getContext() {
        return mContext;
    }

    public static String getCurrentEnvironmentName() {
        // Like the other static URL getters, this throws NullPointerException if no instance has
        // been constructed.
        return CoreState.Instance().mEnvironmentName;
    }

    public static String getApiBaseUrl() {
        return CoreState.Instance().mApiBaseUrl;
    }

    public static String getApiTransactionGatewayUrl() {
        return CoreState.Instance().mApiTransactionGatewayUrl;
    }

    public static String getApiTriangleUrl() {
        return CoreState.Instance().mApiTriangleUrl;
    }

    public String getApiDashboardUrl() {
        return mApiDashboardUrl;
    }

    public static String getResetPasswordUrl() {
        return CoreState.Instance().mResetPasswordUrl;
    }

    public String getStaticUrl() {
        return STATIC_URL;
    }

    public static boolean isHockeyUpdates() {
        return false;
    }

    public static boolean isHockeyCrashReports() {
        return false;
    }

    public static boolean isPrintingEnabled() {
        return true;
    }

    public static boolean isProxyMode() {
        return false;
    }

    /**
     * True only for MEDIA_MOUNTED, so a read-only mount counts as absent.
     */
    public static boolean isSdPresent() {
        return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    public boolean isDhlApp() {
        return false;
    }

    public void setEnvironment(Environment environment) {
        // Always throws, matching areEnvironmentChangesAllowed returning false.
        throw new IllegalStateException("Environment changes not allowed");
    }

    private void setUrls(Environment environment) {
        String.format("Using environment: %s", environment);
        final String apiUrl = environment.getApiUrl();
        final String emvUrl = environment.getEmvUrl();
        final String dashboardUrl = environment.getDashboardUrl();
        mEnvironmentName = environment.getName();
        mApiBaseUrl = apiUrl + "api/0.1/";
        mApiTriangleUrl = apiUrl;
        mApiTransactionGatewayUrl = emvUrl;
        mResetPasswordUrl = dashboardUrl + "reset_password";
        mApiDashboardUrl = dashboardUrl;
    }

    public void setAdyenEnvironment(final String name) {
        getUserPreferences().setKV("adyen_environment_name", name);
    }

    public String getAdyenEnvironment() {
        String envName = getUserPreferences().getString("adyen_environment_name", null);
        // Falls back to "live" when nothing has been stored.
        return envName == null ? "live" : envName;
    }

    public static boolean areEnvironmentChangesAllowed() {
        return false;
    }

    public boolean isProductionEnvironment() {
        // Prefix match, so any environment name beginning with "production" counts.
        return getCurrentEnvironmentName().startsWith("production");
    }


    /**
     * Creates the object graph from the app, core and util modules.
     */
    protected ObjectGraph createDaggerGraph() {
        return ObjectGraph.create(
                new MerchantAppModule(mContext),
                new MerchantCoreModule(mContext),
                new MerchantUtilModule(mContext));
    }

    public void updateLocales() {
        /**
         * reset lazy computed values to their localized counterpart
         */
        kcVat.configChanged();
        TimeUtils.configChanged();
    }

    /**
     * Returns null until a CoreState has been constructed.
     */
    public static CoreState Instance() {
        return sInstance;
    }

    public PreferencesManager getUserPreferences() {
        // Created lazily on first use and reused after that.
        if (mUserPreferences == null) {
            mUserPreferences = new PreferencesManager();
        }
        return mUserPreferences;
    }

    private void createControllers() {
        mCheckoutFlowController = new CheckoutFlowController();
        mPaymentController = new PaymentController();
    }

    private void sumUpInitialize() {
        // start OS/language detection
        OSUtils.initialize();
        // localised label of the "no VAT" rate
        kcVat.sNoVat.setLabel(mContext.getString(R.string.L10N_None));
    }

    public static String getImagesFolder() {
        return sImagePathDirectory;
    }

    public String getVersionText() {
        // Stays empty if the package lookup fails.
        String versionName = "";
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    public int getVersionCode() {
        // Integer.MAX_VALUE is returned when the package lookup fails.
        int versionCode = Integer.MAX_VALUE;
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    public String getId(boolean withVersion) {
        // Replaces every occurrence of one fixed substring of the package name; with a version it
        // becomes, for example, "name (42)".
        String id = mContext.getPackageName().replace("kaching", "sumup");
        if (withVersion) {
            id += " (" + getVersionCode() + ")";
        }
        return id;
    }

    public static Bus getBus() {
        return bus;
    }

    /**
     * Subscribing to Object makes the bus deliver every posted event type here.
     */
    @Subscribe
    public void logEvent(Object event) {
        String.format("%s event posted", event.getClass().getSimpleName() + ", details: " + event);
    }

    public void inject(Object injectable) {
        objectGraph.inject(injectable);
    }

    public ObjectGraph getGraph() {
        return objectGraph;
    }

    public <T> T get(Class<T> registration) {
        return objectGraph.get(registration);
    }

    public CheckoutFlowController getCheckoutFlowController() {
        return mCheckoutFlowController;
    }

    public PaymentController getPaymentController() {
        return mPaymentController;
    }

    private static void initialiseImageLoader(final Context context) {
        // ImageLoader is a process singleton, so later constructions skip configuration.
        if (!ImageLoader.getInstance().isInited()) {
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context)
                    .defaultDisplayImageOptions(defaultOptions);

            ImageLoader.getInstance().init(builder.build());
        }
    }

    /**
     * Determine the currently set card reader.
     *
     * @return card reader or null if none is available
     */
    @Nullable
    public static ReaderType getReaderType() {
        // Throws NullPointerException if no instance exists; returns null when no reader is
        // stored.
        return Instance().get(UserModel.class).getSelectedReaderType();
    }

    /**
     * Determine the connection mode of the currently set card reader.
     *
     * @return connection mode of the reader or null if none is available
     */
    @Nullable
    public static ConnectionMode getConnectionMode() {
        ReaderType readerType = getReaderType();
        ConnectionMode connectionMode;
        // No reader selected means no connection mode.
        if (readerType == null) {
            connectionMode = null;
        } else {
            // CHIPSIG always uses a cable. The Miura terminal has no stored connection mode, so
            // it gets none. Every other type not listed throws.
            switch (readerType) {
                case PINPLUS_GMX:
                    connectionMode = Instance().getUserPreferences().getPinPlusGmxConnectionMode();
                    break;
                case PINPLUS_AIR:
                    connectionMode = Instance().getUserPreferences().getPinPlusAirConnectionMode();
                    break;
                case CHIPSIG:
                    connectionMode = ConnectionMode.CABLE;
                    break;
                case MIURA_ADYEN_READER:
                    connectionMode = null;
                    break;
                default:
                    throw new IllegalStateException("Unknown reader type " + readerType);
            }
        }
        return connectionMode;
    }

    public static boolean isPinPlusSelected() {
        boolean isPinPlus;
        ReaderType readerType = getReaderType();
        if (readerType == null) {
            isPinPlus = false;
        } else {
            // Only the two PinPlus types count; any other type gives false.
            switch (readerType) {
                case PINPLUS_GMX:
                case PINPLUS_AIR:
                    isPinPlus = true;
                    break;
                default:
                    isPinPlus = false;
            }
        }
        return isPinPlus;
    }

    public static boolean isMiuraReaderSelected() {
        ReaderType readerType = getReaderType();
        return readerType != null && readerType == ReaderType.MIURA_ADYEN_READER;
    }

    public static boolean isChipSigReaderSelected() {
        return ReaderType.CHIPSIG == getReaderType();
    }

    public static boolean isPinPlusGMXSelected() {
        return ReaderType.PINPLUS_GMX == getReaderType();
    }

    public static boolean isPinPlusAirSelected() {
        return ReaderType.PINPLUS_AIR == getReaderType();
    }

    public static boolean isMiuraSelected() {
        return ReaderType.MIURA_ADYEN_READER == getReaderType();
    }

    public static boolean isPinPlusBluetoothReaderSelected() {
        // True for an Air in any connection mode, or for a GMX stored as Bluetooth Smart.
        return isPinPlusSelected()
                && (isPinPlusAirSelected() || isPinPlusGMXBtSmartSelected());
    }

    public static boolean isBluetoothReaderSelected() {
        // Covers PinPlus Bluetooth readers and the Miura terminal.
        return isPinPlusBluetoothReaderSelected() || isMiuraSelected();
    }

    public static boolean isPinPlusGMXBtSmartSelected() {
        return isPinPlusGMXSelected() &&
                CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode() ==
                        ConnectionMode.BLUETOOTH_SMART;
    }

    public static boolean isPinPlusGmxAudioSelected() {
        return isPinPlusGMXSelected() &&
                CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode() ==
                        ConnectionMode.CABLE;

    }

    public static boolean isPinPlusGMXManchesterSelected() {
        // Requires a GMX in cable mode and the Manchester preference flag.
        return isPinPlusGmxAudioSelected() &&
                CoreState.Instance().getUserPreferences().getPinPlusUsesManchesterLib();
    }

    public static boolean isWakeUpPinPlusBtSmartReader() {
        boolean isWakeUpReader;
        // An Air counts when its stored mode is Bluetooth Smart, while a GMX counts through either
        // of two preference flags instead of its connection mode.
        if (getReaderType() == ReaderType.PINPLUS_AIR) {
            isWakeUpReader = CoreState.Instance().getUserPreferences().getPinPlusAirConnectionMode() ==
                    ConnectionMode.BLUETOOTH_SMART;
        } else if (getReaderType() == ReaderType.PINPLUS_GMX) {
            isWakeUpReader = CoreState.Instance().getUserPreferences().getPinPlusIsWubleReader() ||
                    CoreState.Instance().getUserPreferences().getPinPlusIsPinCSRReader();
        } else {
            isWakeUpReader = false;
        }
        return isWakeUpReader;
    }

    public void showHockeyAppUpdateNofiticationIfApplicable(final Activity activity) {
        HockeyUtil.showHockeyAppUpdateNofiticationIfApplicable(activity);
    }

    @Subscribe
    public void onReaderLibLogEvent(BackendLogEvent event) {
        String.format("onReaderLibLogEvent()%s", event);
        // Forwards each reader library log message to the backend as an rpc log action.
        rpcManager.Instance().postAction(new rpcActionLog(event.getMessage()));
    }

    public static boolean isApp() {
        return !isSDK();
    }

    public static boolean isSDK() {
        // Compares two constants, so the result is fixed: "sdkProd" contains "sdk" ignoring case,
        // so this is true and isApp is false.
        return StringUtils.containsIgnoreCase("sdkProd", "sdk");
    }

    public static boolean isSdkApp() {
        // "sdkProd" does not contain "sdkapp", so this is always false.
        return StringUtils.containsIgnoreCase("sdkProd", "sdkapp");
    }

    public static void logout() {
        Utils.logout();
        // The stored user name is cleared after Utils.logout runs.
        CoreState.Instance().getUserPreferences().setUserName(null);
    }

    public static void clearCardTerminalSettings() {
        // Resets both Bluetooth addresses and the GMX mode to NOT_SET; the stored Air connection
        // mode is left unchanged.
        CoreState.Instance().getUserPreferences().setPinPlusGmxBtSmartAddress(null);
        CoreState.Instance().getUserPreferences().setPinPlusGmxConnectionMode(ConnectionMode.NOT_SET);
        CoreState.Instance().getUserPreferences().setPinPlusAirBtSmartAddress(null);
    }

    public boolean isAppInBackground() {
        return mAppInBackground;
    }

    public void setAppInBackground(final boolean appInBackground) {
        mAppInBackground = appInBackground;
    }

    /**
     * Immutable set of base URLs; setUrls derives the endpoints from it.
     */
    public static final class Environment {

        private final String mName;
        private final String mApiUrl;
        private final String mEmvUrl;
        private final String mDashboardUrl;

        public Environment(String name, String apiUrl, String emvUrl, String dashboardUrl) {
            mName = name;
            mApiUrl = apiUrl;
            mEmvUrl = emvUrl;
            mDashboardUrl = dashboardUrl;
        }

        public final String getName() {
            return mName;
        }

        public final String getApiUrl() {
            return mApiUrl;
        }

        public final String getEmvUrl() {
            return mEmvUrl;
        }

        public final String getDashboardUrl() {
            return mDashboardUrl;
        }
    }
}
