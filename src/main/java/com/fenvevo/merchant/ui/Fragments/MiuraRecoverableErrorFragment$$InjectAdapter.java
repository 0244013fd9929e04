package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** A Binding<T> implementation which satisfies JIT bindings for
    com.fenvevo.merchant.ui.Fragments.MiuraRecoverableErrorFragment members. */
public final class MiuraRecoverableErrorFragment$$InjectAdapter extends Binding<MiuraRecoverableErrorFragment> {
  private Binding<UserModel> mUserModel;
  private Binding<MiuraSetupStatusFragment> supertype;

  public MiuraRecoverableErrorFragment$$InjectAdapter() {
    // Provider key, members-injection key, then false for non-singleton, so get() returns a new
    // fragment each call.
    super("com.fenvevo.merchant.ui.Fragments.MiuraRecoverableErrorFragment", "members/com.fenvevo.merchant.ui.Fragments.MiuraRecoverableErrorFragment", false, MiuraRecoverableErrorFragment.class);
  }

  /** Used internally to link bindings/providers together at run time
      according to their dependency graph. */
  @Override
  public final void attach(Linker linker) {
    mUserModel = (Binding<UserModel>)linker.requestBinding("com.fenvevo.merchant.Models.UserModel", MiuraRecoverableErrorFragment.class, getClass().getClassLoader());
    // Requests the superclass by its members key so MiuraSetupStatusFragment's own @Inject fields
    // are filled too. The last two flags let that binding exist without any injectable fields of
    // its own.
    supertype = (Binding<MiuraSetupStatusFragment>)linker.requestBinding("members/com.fenvevo.merchant.ui.Fragments.MiuraSetupStatusFragment", MiuraRecoverableErrorFragment.class, getClass().getClassLoader(), false, true);
  }

  /** Used internally to get dependencies of a binding. */
  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are members-injection dependencies, because this class gets field injection, not
    // constructor injection.
    injectMembersBindings.add(mUserModel);
    injectMembersBindings.add(supertype);
  }

  /** Used internally to inject dependencies. */
  @Override
  public final void injectMembers(MiuraRecoverableErrorFragment object) {
    object.mUserModel = mUserModel.get();
    // This class's field is assigned first, then the superclass fields. Neither step reads the
    // other's fields.
    supertype.injectMembers(object);
  }

  /** Used internally to provide dependencies. */
  @Override
  public final MiuraRecoverableErrorFragment get() {
    // Builds a fragment with no arguments and injects it. Any fragment arguments must be set by
    // the caller.
    MiuraRecoverableErrorFragment result = new MiuraRecoverableErrorFragment();
    injectMembers(result);
    return result;
  }
}
