package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.tracking.EventTracker;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger injector for the PinPlusBTSmartDiscoveryController. This class is automatically generated
 * based on @{@link javax.inject.Inject} annotations and should never be modified
 * by hand.
 */
public final class PinPlusBTSmartDiscoveryController$$InjectAdapter
    extends Binding<PinPlusBTSmartDiscoveryController>

    {
  /**
   * Filled in attach and read in injectMembers, so attach must run first.
   */
  private Binding<ReaderLibManager> mReaderLibManager;
  private Binding<EventTracker> mTracker;

  public PinPlusBTSmartDiscoveryController$$InjectAdapter() {
    // Members-only binding: no provide key, and not a singleton. The controller is created by its
    // own constructor and only has its fields injected.
    super(null,
          "members/com.fenvevo.merchant.controllers.PinPlusBTSmartDiscoveryController",
          false,
          PinPlusBTSmartDiscoveryController.class);
  }

  /**
   * Attaches this adapter to the given Linker.
   */
  @Override
  @SuppressWarnings("unchecked")
  public final void attach(Linker linker) {
    mReaderLibManager = (Binding<ReaderLibManager>)linker.requestBinding(
        "com.fenvevo.merchant.cardreader.ReaderLibManager", PinPlusBTSmartDiscoveryController.class,
        getClass().getClassLoader());
    mTracker = (Binding<EventTracker>)linker.requestBinding(
        "com.fenvevo.merchant.tracking.EventTracker", PinPlusBTSmartDiscoveryController.class,
        getClass().getClassLoader());
  }
  /**
   * Adds this Adapter's dependencies to the given set.
   */
  @Override
  public final void getDependencies(Set<Binding<?>> bindings,
      Set<Binding<?>> injectMembersBindings) {
    // Both go into the members-injection set because they are injected into fields, not into a
    // constructor.
    injectMembersBindings.add(mReaderLibManager);
    injectMembersBindings.add(mTracker);
  }

  /**
   * Injects any member fields annotated with the @Inject annotation
   */
  @Override
  public final void injectMembers(PinPlusBTSmartDiscoveryController object) {
    // get() runs on every injection. Whether it returns a shared instance depends on each
    // binding's scope.
    object.mReaderLibManager = mReaderLibManager.get();
    object.mTracker = mTracker.get();
  }

}
