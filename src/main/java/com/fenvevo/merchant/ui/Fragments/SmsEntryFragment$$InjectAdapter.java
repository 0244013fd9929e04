/*
 * Lets Dagger's runtime link and inject SmsEntryFragment. attach asks the linker for bindings of
 * EventTracker, UserModel and the CheckoutFragment member injector. getDependencies reports all
 * three as member-injection dependencies, and injectMembers fills the two fields before passing
 * the object to the superclass binding. attach must run before get or injectMembers, because the
 * binding fields stay null until it does.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.tracking.EventTracker;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding between {@link com.fenvevo.merchant.ui.Fragments.SmsEntryFragment}'s dependencies and the
 * {@link dagger.MembersInjector MembersInjector<com.fenvevo.merchant.ui.Fragments.SmsEntryFragment>}
 * implementation used at runtime to satisfy those dependencies.
 */
public final class SmsEntryFragment$$InjectAdapter extends Binding<SmsEntryFragment>
                                                      {
  private Binding<EventTracker> mTracker;
  private Binding<UserModel> mUserModel;
  private Binding<CheckoutFragment> supertype;

  public SmsEntryFragment$$InjectAdapter() {
    // Registers both a provide key and a members key for the fragment class, and passes false for
    // the singleton flag, so each get builds a new fragment.
    super("com.fenvevo.merchant.ui.Fragments.SmsEntryFragment", "members/com.fenvevo.merchant.ui.Fragments.SmsEntryFragment", false, SmsEntryFragment.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    mTracker = (Binding<EventTracker>) linker.requestBinding("com.fenvevo.merchant.tracking.EventTracker", SmsEntryFragment.class, getClass().getClassLoader());
    mUserModel = (Binding<UserModel>) linker.requestBinding("com.fenvevo.merchant.Models.UserModel", SmsEntryFragment.class, getClass().getClassLoader());
    // The members/ key asks for CheckoutFragment's member injector rather than a provider, so the
    // inherited fields are filled without constructing a CheckoutFragment.
    supertype = (Binding<CheckoutFragment>) linker.requestBinding("members/com.fenvevo.merchant.ui.Fragments.CheckoutFragment", SmsEntryFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mTracker);
    injectMembersBindings.add(mUserModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SmsEntryFragment get() {
    // Builds the fragment through its no-argument constructor, then fills its injected fields.
    SmsEntryFragment result = new SmsEntryFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SmsEntryFragment object) {
    object.mTracker = mTracker.get();
    object.mUserModel = mUserModel.get();
    supertype.injectMembers(object);
  }

}
