package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** A Binding<T> implementation which satisfies JIT bindings for
    com.fenvevo.merchant.ui.Fragments.MiuraUnrecoverableErrorFragment members. */
public final class MiuraUnrecoverableErrorFragment$$InjectAdapter extends Binding<MiuraUnrecoverableErrorFragment> {
  private Binding<UserModel> mUserModel;
  private Binding<MiuraSetupStatusFragment> supertype;

  public MiuraUnrecoverableErrorFragment$$InjectAdapter() {
    // Provider key, members-injection key, then false for non-singleton, so each get() creates a
    // new fragment.
    super("com.fenvevo.merchant.ui.Fragments.MiuraUnrecoverableErrorFragment", "members/com.fenvevo.merchant.ui.Fragments.MiuraUnrecoverableErrorFragment", false, MiuraUnrecoverableErrorFragment.class);
  }

  /** Used internally to link bindings/providers together at run time
      according to their dependency graph. */
  @Override
  public final void attach(Linker linker) {
    mUserModel = (Binding<UserModel>)linker.requestBinding("com.fenvevo.merchant.Models.UserModel", MiuraUnrecoverableErrorFragment.class, getClass().getClassLoader());
    // Uses the superclass members key so MiuraSetupStatusFragment's @Inject fields are also
    // filled. The two trailing flags let that binding exist even if it declares no injectable
    // fields.
    supertype = (Binding<MiuraSetupStatusFragment>)linker.requestBinding("members/com.fenvevo.merchant.ui.Fragments.MiuraSetupStatusFragment", MiuraUnrecoverableErrorFragment.class, getClass().getClassLoader(), false, true);
  }

  /** Used internally to get dependencies of a binding. */
  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are members-injection dependencies, since this class uses field injection only.
    injectMembersBindings.add(mUserModel);
    injectMembersBindings.add(supertype);
  }

  /** Used internally to inject dependencies. */
  @Override
  public final void injectMembers(MiuraUnrecoverableErrorFragment object) {
    object.mUserModel = mUserModel.get();
    // This class's field is set first, then the superclass fields. Neither injection depends on
    // the other.
    supertype.injectMembers(object);
  }

  /** Used internally to provide dependencies. */
  @Override
  public final MiuraUnrecoverableErrorFragment get() {
    // The new fragment has no arguments. Anything it needs from arguments must be set by the
    // caller.
    MiuraUnrecoverableErrorFragment result = new MiuraUnrecoverableErrorFragment();
    injectMembers(result);
    return result;
  }
}
