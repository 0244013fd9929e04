/*
 * Dagger binding that creates DashboardActivity instances and fills in their injected fields. The
 * linker calls attach first, which resolves the tracker binding and the members binding of the
 * base activity. getDependencies then reports both as members-injection dependencies. get and
 * injectMembers rely on those resolved bindings, so neither works before attach has run.
 */
package com.fenvevo.merchant.ui.Activities;

import com.fenvevo.merchant.tracking.EventTracker;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DashboardActivity$$InjectAdapter extends Binding<DashboardActivity> {
  private Binding<EventTracker> mTracker;
  private Binding<SumUpBaseActivity> supertype;

  public DashboardActivity$$InjectAdapter() {
    super("com.fenvevo.merchant.ui.Activities.DashboardActivity", "members/com.fenvevo.merchant.ui.Activities.DashboardActivity", false, DashboardActivity.class);
  }

  @Override
  public final void attach(Linker linker) {
    mTracker = (Binding<EventTracker>) linker.requestBinding("com.fenvevo.merchant.tracking.EventTracker", DashboardActivity.class, getClass().getClassLoader());
    supertype = (Binding<SumUpBaseActivity>) linker.requestBinding("members/com.fenvevo.merchant.ui.Activities.SumUpBaseActivity", DashboardActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mTracker);
    injectMembersBindings.add(supertype);
  }

  @Override
  public final DashboardActivity get() {
    DashboardActivity result = new DashboardActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(DashboardActivity object) {
    // The activity's own tracker field is set first, then the supertype binding injects the fields
    // declared on the base activity.
    object.mTracker = mTracker.get();
    supertype.injectMembers(object);
  }
}
