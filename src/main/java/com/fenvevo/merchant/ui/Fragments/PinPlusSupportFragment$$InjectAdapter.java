package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding for PinPlusSupportFragment. attach looks up the UserModel binding and the members
 * binding of PinPlusSetupStatusFragment, and getDependencies reports both as member-injection
 * dependencies. injectMembers assigns mUserModel and then lets the supertype binding inject the
 * inherited members. attach must run before get or injectMembers, because both binding fields are
 * null until then.
 */
public final class PinPlusSupportFragment$$InjectAdapter extends Binding<PinPlusSupportFragment> {
  private Binding<UserModel> mUserModel;
  private Binding<PinPlusSetupStatusFragment> supertype;

  public PinPlusSupportFragment$$InjectAdapter() {
    // The first key identifies the provided type and the second identifies member injection. The
    // false flag marks the binding as not a singleton.
    super("com.fenvevo.merchant.ui.Fragments.PinPlusSupportFragment", "members/com.fenvevo.merchant.ui.Fragments.PinPlusSupportFragment", false, PinPlusSupportFragment.class);
  }

  @Override
  public final void attach(Linker linker) {
    mUserModel = (Binding<UserModel>) linker.requestBinding("com.fenvevo.merchant.Models.UserModel", PinPlusSupportFragment.class, getClass().getClassLoader());
    supertype = (Binding<PinPlusSetupStatusFragment>) linker.requestBinding("members/com.fenvevo.merchant.ui.Fragments.PinPlusSetupStatusFragment", PinPlusSupportFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mUserModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public final PinPlusSupportFragment get() {
    // Creates the fragment with its no-argument constructor and then injects it, so each call
    // gives a new instance.
    PinPlusSupportFragment result = new PinPlusSupportFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(PinPlusSupportFragment object) {
    // The fragment's own field is filled first, then the inherited members are injected.
    object.mUserModel = mUserModel.get();
    supertype.injectMembers(object);
  }

}
