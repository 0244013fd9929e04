package com.fenvevo.merchant;

import android.location.LocationManager;

import com.squareup.okhttp.OkHttpClient;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.controllers.DatecsFirmwareUpdateController;
import com.fenvevo.merchant.controllers.EmvCardReaderController;
import com.fenvevo.merchant.controllers.MiuraBTClassicDiscoveryController;
import com.fenvevo.merchant.controllers.PinPlusFirmwareUpdateController;
import com.fenvevo.merchant.controllers.PinPlusSetupController;
import com.fenvevo.merchant.controllers.SpeedNegotiationController;
import com.fenvevo.merchant.helpers.AdyenCheckoutHelper;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

public final class MerchantCoreModule$$ModuleAdapter extends ModuleAdapter<MerchantCoreModule> {
  /**
   * This mirrors the module's injects list in order. A "members/" key requests field injection
   * into that class. The location LocationManager entry is a bare key, so the graph checks that a
   * provider exists for it rather than injecting its members.
   */
  private static final String[] INJECTS = { "members/com.fenvevo.merchant.AdyenLibManager", "members/com.fenvevo.merchant.ui.animations.BtScanAnimationController", "members/com.fenvevo.merchant.presenter.AdyenCheckoutPresenter", "members/com.fenvevo.merchant.CoreState", "members/com.fenvevo.merchant.ui.CardIconUpdater", "members/com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity", "members/com.fenvevo.merchant.ui.Activities.DashboardActivity", "members/com.fenvevo.merchant.controllers.CheckoutFlowController", "members/com.fenvevo.merchant.presenter.CardReaderPresenter", "members/com.fenvevo.merchant.controllers.DatecsFirmwareUpdateController", "members/com.fenvevo.merchant.controllers.EmvCardReaderController", "members/com.fenvevo.merchant.jsonRpcUtilities.JsonRpcHttpClient", "members/com.fenvevo.merchant.api.LoadSumUpPaymentsActivity", "members/com.fenvevo.merchant.api.LoadSumUpPaymentSettingsActivity", "com.fenvevo.merchant.location.LocationManager", "members/com.fenvevo.merchant.controllers.MiuraBTClassicDiscoveryController", "members/com.fenvevo.merchant.ui.Fragments.MiuraBtScanFragment", "members/com.fenvevo.merchant.ui.Fragments.MiuraRecoverableErrorFragment", "members/com.fenvevo.merchant.ui.Activities.MiuraSetupActivity", "members/com.fenvevo.merchant.presenter.MiuraSetupPresenter", "members/com.fenvevo.merchant.ui.Fragments.MiuraUnrecoverableErrorFragment", "members/com.fenvevo.merchant.ui.Activities.PaymentSettingsActivity", "members/com.fenvevo.merchant.ui.Adapters.PaymentSettingAdapter", "members/com.fenvevo.merchant.ui.Fragments.PaymentSettingsFragment", "members/com.fenvevo.merchant.ui.Adapters.PaymentTypeAdapter", "members/com.fenvevo.merchant.controllers.PinPlusBTClassicDiscoveryController", "members/com.fenvevo.merchant.ui.Fragments.PinPlusBtScanFragment", "members/com.fenvevo.merchant.controllers.PinPlusBTSmartDiscoveryController", "members/com.fenvevo.merchant.controllers.PinPlusFirmwareUpdateController", "members/com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity", "members/com.fenvevo.merchant.controllers.PinPlusSetupController", "members/com.fenvevo.merchant.ui.Fragments.PinPlusSupportFragment", "members/com.fenvevo.merchant.ui.Fragments.ReadCardFragment", "members/com.fenvevo.merchant.cardreader.ReaderLibManager", "members/com.fenvevo.merchant.ui.Fragments.ReceiptFragment", "members/com.fenvevo.merchant.ui.Activities.LoginActivity", "members/com.fenvevo.merchant.Network.rpcManager", "members/com.fenvevo.merchant.ui.Fragments.SetupFragment", "members/com.fenvevo.merchant.ui.Fragments.SignatureFragment", "members/com.fenvevo.merchant.ui.Fragments.SmsEntryFragment", "members/com.fenvevo.merchant.controllers.SpeedNegotiationController", "members/com.fenvevo.merchant.ui.Fragments.TerminalFragment", "members/com.fenvevo.merchant.ui.Fragments.TxFailedFragment", "members/com.fenvevo.merchant.Models.UserModel", };
  /**
   * This is empty because the module declares no static injections.
   */
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  /**
   * MerchantUtilModule's bindings join the same graph, so its keys must not collide with the ones
   * contributed below.
   */
  private static final Class<?>[] INCLUDES = { MerchantUtilModule.class, };

  public MerchantCoreModule$$ModuleAdapter() {
    // The flags are overrides=false, complete=true and library=true. A duplicate key from another
    // module is an error rather than a replacement. Every dependency must resolve inside the
    // graph. Unused bindings are not reported.
    super(MerchantCoreModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override public MerchantCoreModule newModule() {
    // This uses the no-arg constructor, so a module created here has a null context. A graph that
    // needs the context-reading providers must be given a module built with a Context.
    return new MerchantCoreModule();
  }

  @Override public void getBindings(BindingsGroup map, MerchantCoreModule module) {
    map.contributeProvidesBinding("com.squareup.okhttp.OkHttpClient", new ProvideHttpClientProvidesAdapter(module));
    map.contributeProvidesBinding("com.fenvevo.merchant.location.LocationManager", new ProvideLocationManagerProvidesAdapter(module));
    map.contributeProvidesBinding("android.location.LocationManager", new ProvideSystemLocationManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.nostra13.universalimageloader.core.ImageLoader", new ProvideImageLoaderProvidesAdapter(module));
    map.contributeProvidesBinding("com.fenvevo.merchant.Network.rpcManager", new ProvideRpcManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.fenvevo.merchant.controllers.EmvCardReaderController", new ProvideEmvCardReaderControllerProvidesAdapter(module));
    map.contributeProvidesBinding("com.fenvevo.merchant.cardreader.ReaderLibManager", new ProvideReaderLibManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.fenvevo.merchant.Models.UserModel", new ProvideUserModelProvidesAdapter(module));
    map.contributeProvidesBinding("com.fenvevo.merchant.controllers.PinPlusSetupController", new ProvidePinPlusControllerProvidesAdapter(module));
    map.contributeProvidesBinding("com.fenvevo.merchant.controllers.PinPlusFirmwareUpdateController", new ProvidePinPlusFileLoaderControllerProvidesAdapter(module));
    map.contributeProvidesBinding("com.fenvevo.merchant.controllers.SpeedNegotiationController", new ProvideSpeedNegotiationControllerProvidesAdapter(module));
    map.contributeProvidesBinding("com.fenvevo.merchant.controllers.DatecsFirmwareUpdateController", new ProvideDatecsFirmwareUpdateControllerProvidesAdapter(module));
    map.contributeProvidesBinding("com.fenvevo.merchant.AdyenLibManager", new ProvideAdyenLibManagerProvidesAdapter(module));
    map.contributeProvidesBinding("com.fenvevo.merchant.helpers.AdyenCheckoutHelper", new ProvideAdyenCheckoutHelperProvidesAdapter(module));
    map.contributeProvidesBinding("com.fenvevo.merchant.controllers.MiuraBTClassicDiscoveryController", new ProvideMiuraBTClassicDiscoveryControllerProvidesAdapter(module));
    map.contributeProvidesBinding("com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler", new ProvideReaderQualityIndicatorEventHandlerProvidesAdapter(module));
  }

  /**
   * Provides a factory for instances of the {@link OkHttpClient}. Binding factory methods will be called on the
   * instance of {@code MerchantCoreModule} provided to the constructor.
   */
  public static final class ProvideHttpClientProvidesAdapter extends ProvidesBinding<OkHttpClient> {
    private final MerchantCoreModule module;
    
    public ProvideHttpClientProvidesAdapter(MerchantCoreModule module) {
      // The second argument is false, so the binding is unscoped and provideHttpClient runs on
      // every request.
      super("com.squareup.okhttp.OkHttpClient", false, "com.fenvevo.merchant.MerchantCoreModule", "provideHttpClient");
      this.module = module;
      setLibrary(true);
    }
    
    /**
     * This may return null when client construction failed inside the module.
     */
    @Override public OkHttpClient get() {
      return module.provideHttpClient();
    }
  }

  /**
   * Provides a factory for instances of the {@link com.fenvevo.merchant.location.LocationManager}. Binding factory
   * methods will be called on the instance of {@code MerchantCoreModule} provided to the constructor.
   */
  public static final class ProvideLocationManagerProvidesAdapter extends ProvidesBinding<com.fenvevo.merchant.location.LocationManager> {
    private final MerchantCoreModule module;
    
    /**
     * This is assigned in attach, so it stays null until the graph links this binding, and get()
     * depends on that having happened.
     */
    private Binding<LocationManager> systemLocMgr;
    public ProvideLocationManagerProvidesAdapter(MerchantCoreModule module) {
      // Passing true marks this binding singleton, so the graph caches the first result and calls
      // the module only once.
      super("com.fenvevo.merchant.location.LocationManager", true, "com.fenvevo.merchant.MerchantCoreModule", "provideLocationManager");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public void attach(Linker linker) {
      // MerchantCoreModule.class names the requirer in the error raised when the key cannot be
      // resolved.
      systemLocMgr = (Binding<LocationManager>) linker.requestBinding("android.location.LocationManager", MerchantCoreModule.class, getClass().getClassLoader());
    }
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reporting the dependency lets graph validation find a missing
      // android.location.LocationManager binding at link time instead of on the first get().
      getBindings.add(systemLocMgr);
    }
    
    @Override public com.fenvevo.merchant.location.LocationManager get() {
      // The system manager is fetched through its own singleton binding, so both managers are
      // created only once.
      return module.provideLocationManager(systemLocMgr.get());
    }
  }

  /**
   * Provides a factory for instances of the {@link LocationManager}. Binding factory methods will be called on the
   * instance of {@code MerchantCoreModule} provided to the constructor.
   */
  public static final class ProvideSystemLocationManagerProvidesAdapter extends ProvidesBinding<LocationManager> {
    private final MerchantCoreModule module;
    
    public ProvideSystemLocationManagerProvidesAdapter(MerchantCoreModule module) {
      // This is a singleton, so getSystemService is called once per graph.
      super("android.location.LocationManager", true, "com.fenvevo.merchant.MerchantCoreModule", "provideSystemLocationManager");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public LocationManager get() {
      return module.provideSystemLocationManager();
    }
  }

  /**
   * Provides a factory for instances of the {@link com.nostra13.universalimageloader.core.ImageLoader}. Binding
   * factory methods will be called on the instance of {@code MerchantCoreModule} provided to the constructor.
   */
  public static final class ProvideImageLoaderProvidesAdapter extends ProvidesBinding<com.nostra13.universalimageloader.core.ImageLoader> {
    private final MerchantCoreModule module;
    
    public ProvideImageLoaderProvidesAdapter(MerchantCoreModule module) {
      super("com.nostra13.universalimageloader.core.ImageLoader", true, "com.fenvevo.merchant.MerchantCoreModule", "provideImageLoader");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public com.nostra13.universalimageloader.core.ImageLoader get() {
      return module.provideImageLoader();
    }
  }

  /**
   * Provides a factory for instances of the {@link rpcManager}. Binding factory methods will be called on the
   * instance of {@code MerchantCoreModule} provided to the constructor.
   */
  public static final class ProvideRpcManagerProvidesAdapter extends ProvidesBinding<rpcManager> {
    private final MerchantCoreModule module;
    
    public ProvideRpcManagerProvidesAdapter(MerchantCoreModule module) {
      // This binding is unscoped, so every request calls provideRpcManager again.
      super("com.fenvevo.merchant.Network.rpcManager", false, "com.fenvevo.merchant.MerchantCoreModule", "provideRpcManager");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public rpcManager get() {
      return module.provideRpcManager();
    }
  }

  /**
   * Provides a factory for instances of the {@link EmvCardReaderController}. Binding factory methods will be
   * called on the instance of {@code MerchantCoreModule} provided to the constructor.
   */
  public static final class ProvideEmvCardReaderControllerProvidesAdapter extends ProvidesBinding<EmvCardReaderController> {
    private final MerchantCoreModule module;
    
    public ProvideEmvCardReaderControllerProvidesAdapter(MerchantCoreModule module) {
      // This is a singleton, so all injection sites share one EmvCardReaderController.
      super("com.fenvevo.merchant.controllers.EmvCardReaderController", true, "com.fenvevo.merchant.MerchantCoreModule", "provideEmvCardReaderController");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public EmvCardReaderController get() {
      return module.provideEmvCardReaderController();
    }
  }

  /**
   * Provides a factory for instances of the {@link ReaderLibManager}. Binding factory methods will be called on
   * the instance of {@code MerchantCoreModule} provided to the constructor.
   */
  public static final class ProvideReaderLibManagerProvidesAdapter extends ProvidesBinding<ReaderLibManager> {
    private final MerchantCoreModule module;
    
    public ProvideReaderLibManagerProvidesAdapter(MerchantCoreModule module) {
      // This binding is unscoped, so every request reaches ReaderLibManager.getInstance again, and
      // sharing relies on that method.
      super("com.fenvevo.merchant.cardreader.ReaderLibManager", false, "com.fenvevo.merchant.MerchantCoreModule", "provideReaderLibManager");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public ReaderLibManager get() {
      return module.provideReaderLibManager();
    }
  }

  /**
   * Provides a factory for instances of the {@link UserModel}. Binding factory methods will be called on the
   * instance of {@code MerchantCoreModule} provided to the constructor.
   */
  public static final class ProvideUserModelProvidesAdapter extends ProvidesBinding<UserModel> {
    private final MerchantCoreModule module;
    
    public ProvideUserModelProvidesAdapter(MerchantCoreModule module) {
      // This is a singleton, so the rpcManager instance passed to UserModel is fixed at the first
      // request.
      super("com.fenvevo.merchant.Models.UserModel", true, "com.fenvevo.merchant.MerchantCoreModule", "provideUserModel");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public UserModel get() {
      return module.provideUserModel();
    }
  }

  /**
   * Provides a factory for instances of the {@link PinPlusSetupController}. Binding factory methods will be
   * called on the instance of {@code MerchantCoreModule} provided to the constructor.
   */
  public static final class ProvidePinPlusControllerProvidesAdapter extends ProvidesBinding<PinPlusSetupController> {
    private final MerchantCoreModule module;
    
    public ProvidePinPlusControllerProvidesAdapter(MerchantCoreModule module) {
      // This binding is unscoped, so each injection site gets its own PinPlusSetupController.
      super("com.fenvevo.merchant.controllers.PinPlusSetupController", false, "com.fenvevo.merchant.MerchantCoreModule", "providePinPlusController");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public PinPlusSetupController get() {
      return module.providePinPlusController();
    }
  }

  /**
   * Provides a factory for instances of the {@link PinPlusFirmwareUpdateController}. Binding factory methods will
   * be called on the instance of {@code MerchantCoreModule} provided to the constructor.
   */
  public static final class ProvidePinPlusFileLoaderControllerProvidesAdapter extends ProvidesBinding<PinPlusFirmwareUpdateController> {
    private final MerchantCoreModule module;
    
    /**
     * This is assigned in attach, just like the location manager dependency above.
     */
    private Binding<ReaderLibManager> readerLibManager;
    public ProvidePinPlusFileLoaderControllerProvidesAdapter(MerchantCoreModule module) {
      super("com.fenvevo.merchant.controllers.PinPlusFirmwareUpdateController", false, "com.fenvevo.merchant.MerchantCoreModule", "providePinPlusFileLoaderController");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public void attach(Linker linker) {
      // This shares the ReaderLibManager key with the Datecs binding, so both controllers depend
      // on the same unscoped provider.
      readerLibManager = (Binding<ReaderLibManager>) linker.requestBinding("com.fenvevo.merchant.cardreader.ReaderLibManager", MerchantCoreModule.class, getClass().getClassLoader());
    }
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(readerLibManager);
    }
    
    @Override public PinPlusFirmwareUpdateController get() {
      // Each new controller receives the reader manager returned at the moment of its own
      // creation.
      return module.providePinPlusFileLoaderController(readerLibManager.get());
    }
  }

  /**
   * Provides a factory for instances of the {@link SpeedNegotiationController}. Binding factory methods will be
   * called on the instance of {@code MerchantCoreModule} provided to the constructor.
   */
  public static final class ProvideSpeedNegotiationControllerProvidesAdapter extends ProvidesBinding<SpeedNegotiationController> {
    private final MerchantCoreModule module;
    
    public ProvideSpeedNegotiationControllerProvidesAdapter(MerchantCoreModule module) {
      // This binding is unscoped, so every request builds a controller holding the module's
      // context.
      super("com.fenvevo.merchant.controllers.SpeedNegotiationController", false, "com.fenvevo.merchant.MerchantCoreModule", "provideSpeedNegotiationController");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public SpeedNegotiationController get() {
      return module.provideSpeedNegotiationController();
    }
  }

  /**
   * Provides a factory for instances of the {@link DatecsFirmwareUpdateController}. Binding factory methods will
   * be called on the instance of {@code MerchantCoreModule} provided to the constructor.
   */
  public static final class ProvideDatecsFirmwareUpdateControllerProvidesAdapter extends ProvidesBinding<DatecsFirmwareUpdateController> {
    private final MerchantCoreModule module;
    
    private Binding<ReaderLibManager> readerLibManager;
    public ProvideDatecsFirmwareUpdateControllerProvidesAdapter(MerchantCoreModule module) {
      super("com.fenvevo.merchant.controllers.DatecsFirmwareUpdateController", false, "com.fenvevo.merchant.MerchantCoreModule", "provideDatecsFirmwareUpdateController");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public void attach(Linker linker) {
      // This uses the same key and requirer as the PinPlus firmware binding, so a missing
      // ReaderLibManager binding fails both.
      readerLibManager = (Binding<ReaderLibManager>) linker.requestBinding("com.fenvevo.merchant.cardreader.ReaderLibManager", MerchantCoreModule.class, getClass().getClassLoader());
    }
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(readerLibManager);
    }
    
    @Override public DatecsFirmwareUpdateController get() {
      // This binding is unscoped, so every request builds a new controller around a fresh
      // ReaderLibManager lookup.
      return module.provideDatecsFirmwareUpdateController(readerLibManager.get());
    }
  }

  /**
   * Provides a factory for instances of the {@link AdyenLibManager}. Binding factory methods will be called on
   * the instance of {@code MerchantCoreModule} provided to the constructor.
   */
  public static final class ProvideAdyenLibManagerProvidesAdapter extends ProvidesBinding<AdyenLibManager> {
    private final MerchantCoreModule module;
    
    public ProvideAdyenLibManagerProvidesAdapter(MerchantCoreModule module) {
      // This is a singleton, so one AdyenLibManager serves the whole graph.
      super("com.fenvevo.merchant.AdyenLibManager", true, "com.fenvevo.merchant.MerchantCoreModule", "provideAdyenLibManager");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public AdyenLibManager get() {
      return module.provideAdyenLibManager();
    }
  }

  /**
   * Provides a factory for instances of the {@link AdyenCheckoutHelper}. Binding factory methods will be called
   * on the instance of {@code MerchantCoreModule} provided to the constructor.
   */
  public static final class ProvideAdyenCheckoutHelperProvidesAdapter extends ProvidesBinding<AdyenCheckoutHelper> {
    private final MerchantCoreModule module;
    
    public ProvideAdyenCheckoutHelperProvidesAdapter(MerchantCoreModule module) {
      // This is a singleton, so one AdyenCheckoutHelper serves the whole graph.
      super("com.fenvevo.merchant.helpers.AdyenCheckoutHelper", true, "com.fenvevo.merchant.MerchantCoreModule", "provideAdyenCheckoutHelper");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public AdyenCheckoutHelper get() {
      return module.provideAdyenCheckoutHelper();
    }
  }

  /**
   * Provides a factory for instances of the {@link MiuraBTClassicDiscoveryController}. Binding factory methods
   * will be called on the instance of {@code MerchantCoreModule} provided to the constructor.
   */
  public static final class ProvideMiuraBTClassicDiscoveryControllerProvidesAdapter extends ProvidesBinding<MiuraBTClassicDiscoveryController> {
    private final MerchantCoreModule module;
    
    public ProvideMiuraBTClassicDiscoveryControllerProvidesAdapter(MerchantCoreModule module) {
      // This binding is unscoped, so each request builds a new discovery controller.
      super("com.fenvevo.merchant.controllers.MiuraBTClassicDiscoveryController", false, "com.fenvevo.merchant.MerchantCoreModule", "provideMiuraBTClassicDiscoveryController");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public MiuraBTClassicDiscoveryController get() {
      return module.provideMiuraBTClassicDiscoveryController();
    }
  }

  /**
   * Provides a factory for instances of the {@link ReaderQualityIndicatorEventHandler}. Binding factory methods
   * will be called on the instance of {@code MerchantCoreModule} provided to the constructor.
   */
  public static final class ProvideReaderQualityIndicatorEventHandlerProvidesAdapter extends ProvidesBinding<ReaderQualityIndicatorEventHandler> {
    private final MerchantCoreModule module;
    
    public ProvideReaderQualityIndicatorEventHandlerProvidesAdapter(MerchantCoreModule module) {
      // This is a singleton, so all consumers share one event handler instance.
      super("com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler", true, "com.fenvevo.merchant.MerchantCoreModule", "provideReaderQualityIndicatorEventHandler");
      this.module = module;
      setLibrary(true);
    }
    
    @Override public ReaderQualityIndicatorEventHandler get() {
      return module.provideReaderQualityIndicatorEventHandler();
    }
  }
}
