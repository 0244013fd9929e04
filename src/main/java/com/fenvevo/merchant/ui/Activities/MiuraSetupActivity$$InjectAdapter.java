/*
 * Dagger binding that creates MiuraSetupActivity instances and injects their fields. attach
 * resolves the tracker binding and the base activity's members binding, and getDependencies
 * reports both to the linker. get and injectMembers then read those resolved bindings, which stay
 * null until attach has been called.
 */
package com.fenvevo.merchant.ui.Activities;

import com.fenvevo.merchant.tracking.EventTracker;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MiuraSetupActivity$$InjectAdapter extends Binding<MiuraSetupActivity> {
  private Binding<EventTracker> mTracker;
  private Binding<SumUpBaseActivity> supertype;

  public MiuraSetupActivity$$InjectAdapter() {
    super("com.fenvevo.merchant.ui.Activities.MiuraSetupActivity", "members/com.fenvevo.merchant.ui.Activities.MiuraSetupActivity", false, MiuraSetupActivity.class);
  }

  @Override
  public final void attach(Linker linker) {
    mTracker = (Binding<EventTracker>) linker.requestBinding("com.fenvevo.merchant.tracking.EventTracker", MiuraSetupActivity.class, getClass().getClassLoader());
    supertype = (Binding<SumUpBaseActivity>) linker.requestBinding("members/com.fenvevo.merchant.ui.Activities.SumUpBaseActivity", MiuraSetupActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mTracker);
    injectMembersBindings.add(supertype);
  }

  @Override
  public final MiuraSetupActivity get() {
    MiuraSetupActivity result = new MiuraSetupActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(MiuraSetupActivity object) {
    // The subclass's own tracker field is filled first, then injection is delegated to the
    // supertype binding for the inherited fields.
    object.mTracker = mTracker.get();
    supertype.injectMembers(object);
  }
}
