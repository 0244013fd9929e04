/*
 * Lets the object graph use MerchantUtilModule: it builds the module with the no-argument
 * constructor and registers one binding, keyed by the EventTracker class name, whose get() calls
 * providesEventTracker. The binding is flagged as a singleton, so the graph reuses the tracker it
 * gets first. The module has no includes and no static injections, and is marked complete and
 * library.
 */
package com.fenvevo.merchant;

import com.fenvevo.merchant.tracking.EventTracker;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

public final class MerchantUtilModule$$ModuleAdapter extends ModuleAdapter<MerchantUtilModule> {
  private static final String[] INJECTS = { "com.fenvevo.merchant.tracking.EventTracker" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public MerchantUtilModule$$ModuleAdapter() {
    super(MerchantUtilModule.class, INJECTS, STATIC_INJECTIONS, false /* overrides */, INCLUDES, true /* complete */, true /* library */);
  }

  @Override 
  public final MerchantUtilModule newModule() {
    return new MerchantUtilModule();
  }

  @Override 
  public final void getBindings(BindingsGroup map, MerchantUtilModule module) {
    // The key string must match the INJECTS entry and the provider method's return type, or
    // lookups for EventTracker find nothing.
    map.contributeProvidesBinding("com.fenvevo.merchant.tracking.EventTracker", new ProvidesEventTrackerProvidesAdapter(module));
  }

  /**
   * A {@link ProvidesBinding} for {@link com.fenvevo.merchant.tracking.EventTracker}.
   */
  public static final class ProvidesEventTrackerProvidesAdapter extends ProvidesBinding<EventTracker> {
    private final MerchantUtilModule module;

    public ProvidesEventTrackerProvidesAdapter(MerchantUtilModule module) {
      // The true marks the binding as a singleton; the two trailing strings name the module class
      // and method that supply it.
      super("com.fenvevo.merchant.tracking.EventTracker", true, "com.fenvevo.merchant.MerchantUtilModule", "providesEventTracker");
      this.module = module;
      setLibrary(true);
    }

    @Override public final EventTracker get() {
      return module.providesEventTracker();
    }
  }
}
