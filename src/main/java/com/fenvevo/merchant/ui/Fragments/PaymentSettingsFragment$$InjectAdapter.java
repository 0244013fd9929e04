/*
 * Dagger binding that builds PaymentSettingsFragment and fills its three injected fields. The
 * linker calls attach to resolve bindings for the user model and the two library managers by
 * class-name key. getDependencies reports them as members-injection dependencies. get or
 * injectMembers then copies each binding's value into the fragment, so attach has to run first or
 * those binding fields are still null.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.AdyenLibManager;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PaymentSettingsFragment$$InjectAdapter extends Binding<PaymentSettingsFragment> {
  private Binding<UserModel> mUserModel;
  private Binding<ReaderLibManager> mReaderLibManager;
  private Binding<AdyenLibManager> mAdyenLibManager;

  public PaymentSettingsFragment$$InjectAdapter() {
    // The keys are the provide key and the members key; the false flag marks it as not a
    // singleton, so each get builds a fresh fragment.
    super("com.fenvevo.merchant.ui.Fragments.PaymentSettingsFragment", "members/com.fenvevo.merchant.ui.Fragments.PaymentSettingsFragment", false, PaymentSettingsFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    mUserModel = (Binding<UserModel>) linker.requestBinding("com.fenvevo.merchant.Models.UserModel", PaymentSettingsFragment.class, getClass().getClassLoader());
    mReaderLibManager = (Binding<ReaderLibManager>) linker.requestBinding("com.fenvevo.merchant.cardreader.ReaderLibManager", PaymentSettingsFragment.class, getClass().getClassLoader());
    mAdyenLibManager = (Binding<AdyenLibManager>) linker.requestBinding("com.fenvevo.merchant.AdyenLibManager", PaymentSettingsFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go in the members set rather than getBindings because they are fields set after
    // construction, not constructor arguments.
    injectMembersBindings.add(mUserModel);
    injectMembersBindings.add(mReaderLibManager);
    injectMembersBindings.add(mAdyenLibManager);
  }

  @Override
  public PaymentSettingsFragment get() {
    PaymentSettingsFragment result = new PaymentSettingsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PaymentSettingsFragment object) {
    object.mUserModel = mUserModel.get();
    object.mReaderLibManager = mReaderLibManager.get();
    object.mAdyenLibManager = mAdyenLibManager.get();
  }

}
