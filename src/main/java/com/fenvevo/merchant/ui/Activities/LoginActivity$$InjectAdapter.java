/*
 * Dagger members-injection binding for LoginActivity. attach looks up one binding for each
 * injected dependency through the Linker. getDependencies reports those bindings as
 * members-injection dependencies. injectMembers copies each binding's value into the activity's
 * package-visible @Inject fields. attach must run before getDependencies, get or injectMembers,
 * because those methods read the fields that attach fills.
 */
package com.fenvevo.merchant.ui.Activities;

import com.fenvevo.merchant.AdyenLibManager;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.tracking.EventTracker;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link com.fenvevo.merchant.ui.Activities.LoginActivity}
 */
public final class LoginActivity$$InjectAdapter extends Binding<LoginActivity> {
  private Binding<LocationManager> mLocationManager;
  private Binding<EventTracker> mTracker;
  private Binding<AdyenLibManager> mAdyenLibManager;
  private Binding<UserModel> mUserModel;

  public LoginActivity$$InjectAdapter() {
    // The first key provides the class itself and the second, with its members/ prefix, provides
    // its members injection; false marks the binding as not a singleton.
    super("com.fenvevo.merchant.ui.Activities.LoginActivity", "members/com.fenvevo.merchant.ui.Activities.LoginActivity", false, com.fenvevo.merchant.ui.Activities.LoginActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names its key by the fully qualified type, gives LoginActivity as the requester
    // and loads through this adapter's class loader.
    mLocationManager = (Binding<LocationManager>) linker.requestBinding("com.fenvevo.merchant.location.LocationManager", com.fenvevo.merchant.ui.Activities.LoginActivity.class, getClass().getClassLoader());
    mTracker = (Binding<EventTracker>) linker.requestBinding("com.fenvevo.merchant.tracking.EventTracker", com.fenvevo.merchant.ui.Activities.LoginActivity.class, getClass().getClassLoader());
    mAdyenLibManager = (Binding<AdyenLibManager>) linker.requestBinding("com.fenvevo.merchant.AdyenLibManager", com.fenvevo.merchant.ui.Activities.LoginActivity.class, getClass().getClassLoader());
    mUserModel = (Binding<UserModel>) linker.requestBinding("com.fenvevo.merchant.Models.UserModel", com.fenvevo.merchant.ui.Activities.LoginActivity.class, getClass().getClassLoader());
  }

  /**
   * Used internally to collect dependencies of {@code this} required to perform injections.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mLocationManager);
    injectMembersBindings.add(mTracker);
    injectMembersBindings.add(mAdyenLibManager);
    injectMembersBindings.add(mUserModel);
  }

  /**
   * Returns a fully-injected instance of {@code com.fenvevo.merchant.ui.Activities.LoginActivity}.
   */
  @Override
  public com.fenvevo.merchant.ui.Activities.LoginActivity get() {
    com.fenvevo.merchant.ui.Activities.LoginActivity result = new com.fenvevo.merchant.ui.Activities.LoginActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.fenvevo.merchant.ui.Activities.LoginActivity object) {
    // Each get() returns whatever the linked binding provides, so scoping and instance reuse are
    // decided by those bindings, not here.
    object.mLocationManager = mLocationManager.get();
    object.mTracker = mTracker.get();
    object.mAdyenLibManager = mAdyenLibManager.get();
    object.mUserModel = mUserModel.get();
  }

}
