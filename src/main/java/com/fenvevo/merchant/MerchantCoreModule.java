/*
 * Sets up the Dagger graph for the merchant core. It lists the classes whose members may be
 * injected, pulls in the bindings of MerchantUtilModule, and supplies provider methods for the
 * HTTP client, location, image loading, card-reader controllers and checkout helpers. When a
 * matching type is requested, Dagger calls the provider and passes in any arguments, such as the
 * system location manager or ReaderLibManager, from other bindings in the same graph. Methods
 * marked @Singleton run once per graph and the rest run on every request. Several providers read
 * the Context given at construction, so they depend on it being non-null.
 */
package com.fenvevo.merchant;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.SSLPinningOkHttpClient;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.api.LoadSumUpPaymentSettingsActivity;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.controllers.CheckoutFlowController;
import com.fenvevo.merchant.controllers.DatecsFirmwareUpdateController;
import com.fenvevo.merchant.controllers.EmvCardReaderController;
import com.fenvevo.merchant.controllers.MiuraBTClassicDiscoveryController;
import com.fenvevo.merchant.controllers.PinPlusBTClassicDiscoveryController;
import com.fenvevo.merchant.controllers.PinPlusBTSmartDiscoveryController;
import com.fenvevo.merchant.controllers.PinPlusFirmwareUpdateController;
import com.fenvevo.merchant.controllers.PinPlusSetupController;
import com.fenvevo.merchant.controllers.SpeedNegotiationController;
import com.fenvevo.merchant.helpers.AdyenCheckoutHelper;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.jsonRpcUtilities.JsonRpcHttpClient;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.location.LocationManagerImpl;
import com.fenvevo.merchant.presenter.CardReaderPresenter;
import com.fenvevo.merchant.presenter.MiuraSetupPresenter;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Activities.LoginActivity;
import com.fenvevo.merchant.ui.Activities.MiuraSetupActivity;
import com.fenvevo.merchant.ui.Activities.PaymentSettingsActivity;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.ui.Adapters.PaymentSettingAdapter;
import com.fenvevo.merchant.ui.Adapters.PaymentTypeAdapter;
import com.fenvevo.merchant.ui.CardIconUpdater;
import com.fenvevo.merchant.ui.Fragments.MiuraBtScanFragment;
import com.fenvevo.merchant.ui.Fragments.MiuraRecoverableErrorFragment;
import com.fenvevo.merchant.ui.Fragments.MiuraUnrecoverableErrorFragment;
import com.fenvevo.merchant.ui.Fragments.PaymentSettingsFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusBtScanFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusSupportFragment;
import com.fenvevo.merchant.ui.Fragments.ReadCardFragment;
import com.fenvevo.merchant.ui.Fragments.ReceiptFragment;
import com.fenvevo.merchant.ui.Fragments.SetupFragment;
import com.fenvevo.merchant.ui.Fragments.SignatureFragment;
import com.fenvevo.merchant.ui.Fragments.SmsEntryFragment;
import com.fenvevo.merchant.ui.Fragments.TerminalFragment;
import com.fenvevo.merchant.ui.Fragments.TxFailedFragment;
import com.fenvevo.merchant.ui.animations.BtScanAnimationController;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * Every class in injects must be listed, or member injection of it through this graph is rejected;
 * library = true lets bindings that nothing in the graph consumes pass validation without error.
 */
@Module(
        injects = {
                AdyenLibManager.class,
                BtScanAnimationController.class,
                com.fenvevo.merchant.presenter.AdyenCheckoutPresenter.class,
                CoreState.class,
                CardIconUpdater.class,
                CheckoutAPIDrivenPageActivity.class,
                com.fenvevo.merchant.ui.Activities.DashboardActivity.class,
                CheckoutFlowController.class,
                CardReaderPresenter.class,
                DatecsFirmwareUpdateController.class,
                EmvCardReaderController.class,
                JsonRpcHttpClient.class,
                LoadSumUpPaymentsActivity.class,
                LoadSumUpPaymentSettingsActivity.class,
                LocationManager.class,
                MiuraBTClassicDiscoveryController.class,
                MiuraBtScanFragment.class,
                MiuraRecoverableErrorFragment.class,
                MiuraSetupActivity.class,
                MiuraSetupPresenter.class,
                MiuraUnrecoverableErrorFragment.class,
                PaymentSettingsActivity.class,
                PaymentSettingAdapter.class,
                PaymentSettingsFragment.class,
                PaymentTypeAdapter.class,
                PinPlusBTClassicDiscoveryController.class,
                PinPlusBtScanFragment.class,
                PinPlusBTSmartDiscoveryController.class,
                PinPlusFirmwareUpdateController.class,
                PinPlusSetupActivity.class,
                PinPlusSetupController.class,
                PinPlusSupportFragment.class,
                ReadCardFragment.class,
                ReaderLibManager.class,
                ReceiptFragment.class,
                LoginActivity.class,
                rpcManager.class,
                SetupFragment.class,
                SignatureFragment.class,
                SmsEntryFragment.class,
                SpeedNegotiationController.class,
                TerminalFragment.class,
                TxFailedFragment.class,
                UserModel.class
        },
        includes = { MerchantUtilModule.class},
        library = true)
public class MerchantCoreModule {

    // Shared by the HTTP client, system location manager, ReaderLibManager and
    // SpeedNegotiationController providers. It is never reassigned, so whatever was passed at
    // construction, including null, is what they all receive.
    private final Context mContext;

    // Delegates with a null Context, and this is the constructor the generated adapter's
    // newModule() uses, so a graph built that way has no Context for the providers that read
    // mContext.
    public MerchantCoreModule() {
        this(null);
    }

    public MerchantCoreModule(Context context) {
        mContext = context;
    }

    // Not @Singleton, so each injection point requesting OkHttpClient gets a newly built client.
    @Provides
    OkHttpClient provideHttpClient() {
        OkHttpClient httpClient = null;
        // Any exception from the SSLPinningOkHttpClient constructor is logged and swallowed; the
        // method then returns null, so consumers see a null OkHttpClient rather than a failure
        // while the graph is being built.
        try {
            httpClient = new SSLPinningOkHttpClient(mContext);
        } catch (Exception e) {
            Log.e("Error initializing http client", e);
        }

        return httpClient;
    }

    // Dagger resolves the argument through provideSystemLocationManager below. Because both are
    // @Singleton, the one LocationManagerImpl in a graph wraps the one system service instance of
    // that graph.
    @Provides
    @Singleton
    LocationManager provideLocationManager(android.location.LocationManager systemLocMgr) {
        return new LocationManagerImpl(systemLocMgr);
    }

    @Provides
    @Singleton
    android.location.LocationManager provideSystemLocationManager() {
        // Looks up the platform location service from mContext on first request and caches it for
        // the graph.
        return (android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    // Returns the library's process-wide ImageLoader instance; @Singleton only caches that
    // reference per graph.
    @Provides
    @Singleton
    com.nostra13.universalimageloader.core.ImageLoader provideImageLoader() {
        return com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    @Provides
    rpcManager provideRpcManager() {
        return null;
    }

    // One controller per graph, so every class that injects EmvCardReaderController shares the
    // same instance and its state.
    @Provides
    @Singleton
    EmvCardReaderController provideEmvCardReaderController() {
        return new EmvCardReaderController();
    }

    // Not @Singleton here; each request calls getInstance(mContext) again, and whether the same
    // object comes back is decided by ReaderLibManager.
    @Provides
    ReaderLibManager provideReaderLibManager() {
        return ReaderLibManager.getInstance(mContext);
    }

    // Builds the model from the static rpcManager.Instance() instead of taking an injected
    // rpcManager argument, so it does not use the rpcManager binding of this module.
    @Provides
    @Singleton
    UserModel provideUserModel() {
        return new UserModel(rpcManager.Instance());
    }

    @Provides
    PinPlusSetupController providePinPlusController() {
        return new PinPlusSetupController();
    }

    // A new controller on each request, each handed the ReaderLibManager that the provider above
    // yields at that moment.
    @Provides
    PinPlusFirmwareUpdateController providePinPlusFileLoaderController(ReaderLibManager readerLibManager) {
        return new PinPlusFirmwareUpdateController(readerLibManager);
    }

    // A new instance per request, built with the module's Context.
    @Provides
    SpeedNegotiationController provideSpeedNegotiationController() {
        return new SpeedNegotiationController(mContext);
    }

    // Like the PinPlus firmware controller: unscoped, and gets its ReaderLibManager from the graph
    // rather than creating one.
    @Provides
    DatecsFirmwareUpdateController provideDatecsFirmwareUpdateController(ReaderLibManager readerLibManager) {
        return new DatecsFirmwareUpdateController(readerLibManager);
    }

    // Scoped to the graph, so every class that injects AdyenLibManager shares the same object.
    @Provides
    @Singleton
    AdyenLibManager provideAdyenLibManager() {
        return new AdyenLibManager();
    }

    @Provides
    @Singleton
    AdyenCheckoutHelper provideAdyenCheckoutHelper() {
        return new AdyenCheckoutHelper();
    }

    // Unscoped, so each injection point gets its own discovery controller.
    @Provides
    MiuraBTClassicDiscoveryController provideMiuraBTClassicDiscoveryController() {
        return new MiuraBTClassicDiscoveryController();
    }

    // Scoped to the graph, so all consumers of reader quality events share one handler.
    @Provides
    @Singleton
    ReaderQualityIndicatorEventHandler provideReaderQualityIndicatorEventHandler() {
        return new ReaderQualityIndicatorEventHandler();
    }

}
