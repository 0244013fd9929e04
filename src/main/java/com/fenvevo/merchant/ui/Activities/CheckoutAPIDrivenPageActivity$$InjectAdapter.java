/*
 * Wires the activity's four injected fields for the Dagger runtime. attach resolves each
 * dependency binding by its type key, plus a members-only binding for the base activity.
 * getDependencies reports all five as member-injection dependencies. injectMembers copies each
 * binding's value into the activity and then lets the base binding fill inherited fields. attach
 * must run before get or injectMembers, because the binding fields stay null until then.
 */
package com.fenvevo.merchant.ui.Activities;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.tracking.EventTracker;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CheckoutAPIDrivenPageActivity$$InjectAdapter extends Binding<CheckoutAPIDrivenPageActivity> {
  private Binding<EventTracker> mTracker;
  private Binding<LocationManager> mLocationManager;
  private Binding<ReaderLibManager> mReaderLibManager;
  private Binding<UserModel> mUserModel;
  private Binding<SumUpBaseActivity> supertype;

  public CheckoutAPIDrivenPageActivity$$InjectAdapter() {
    // Registered under both the plain type key and the members/ key. The false flag marks the
    // binding as not a singleton.
    super("com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity", "members/com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity", false, CheckoutAPIDrivenPageActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mTracker = (Binding<EventTracker>) linker.requestBinding("com.fenvevo.merchant.tracking.EventTracker", CheckoutAPIDrivenPageActivity.class, getClass().getClassLoader());
    mLocationManager = (Binding<LocationManager>) linker.requestBinding("com.fenvevo.merchant.location.LocationManager", CheckoutAPIDrivenPageActivity.class, getClass().getClassLoader());
    mReaderLibManager = (Binding<ReaderLibManager>) linker.requestBinding("com.fenvevo.merchant.cardreader.ReaderLibManager", CheckoutAPIDrivenPageActivity.class, getClass().getClassLoader());
    mUserModel = (Binding<UserModel>) linker.requestBinding("com.fenvevo.merchant.Models.UserModel", CheckoutAPIDrivenPageActivity.class, getClass().getClassLoader());
    // The base activity is requested by its members/ key, so only its field injection is linked
    // and not a way to construct it.
    supertype = (Binding<SumUpBaseActivity>) linker.requestBinding("members/com.fenvevo.merchant.ui.Activities.SumUpBaseActivity", CheckoutAPIDrivenPageActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mTracker);
    injectMembersBindings.add(mLocationManager);
    injectMembersBindings.add(mReaderLibManager);
    injectMembersBindings.add(mUserModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public CheckoutAPIDrivenPageActivity get() {
    // A fresh instance is filled through the same injectMembers path used for instances the
    // platform creates.
    CheckoutAPIDrivenPageActivity result = new CheckoutAPIDrivenPageActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CheckoutAPIDrivenPageActivity object) {
    object.mTracker = mTracker.get();
    object.mLocationManager = mLocationManager.get();
    object.mReaderLibManager = mReaderLibManager.get();
    object.mUserModel = mUserModel.get();
    // This class's own fields are set first, and the base binding then fills the fields declared
    // higher up.
    supertype.injectMembers(object);
  }

}
