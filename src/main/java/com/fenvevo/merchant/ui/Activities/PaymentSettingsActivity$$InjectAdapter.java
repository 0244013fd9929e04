/*
 * Dagger binding that constructs PaymentSettingsActivity and injects its tracker field along with
 * the fields of its base activity. The linker must call attach before get or injectMembers,
 * because attach resolves the two bindings those methods read. getDependencies lists both as
 * members-injection dependencies so the linker can check them.
 */
package com.fenvevo.merchant.ui.Activities;

import com.fenvevo.merchant.tracking.EventTracker;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PaymentSettingsActivity$$InjectAdapter extends Binding<PaymentSettingsActivity> {
  private Binding<EventTracker> mTracker;
  private Binding<SumUpBaseActivity> supertype;

  public PaymentSettingsActivity$$InjectAdapter() {
    super("com.fenvevo.merchant.ui.Activities.PaymentSettingsActivity", "members/com.fenvevo.merchant.ui.Activities.PaymentSettingsActivity", false, PaymentSettingsActivity.class);
  }

  @Override
  public final void attach(Linker linker) {
    mTracker = (Binding<EventTracker>) linker.requestBinding("com.fenvevo.merchant.tracking.EventTracker", PaymentSettingsActivity.class, getClass().getClassLoader());
    supertype = (Binding<SumUpBaseActivity>) linker.requestBinding("members/com.fenvevo.merchant.ui.Activities.SumUpBaseActivity", PaymentSettingsActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mTracker);
    injectMembersBindings.add(supertype);
  }

  @Override
  public final PaymentSettingsActivity get() {
    PaymentSettingsActivity result = new PaymentSettingsActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(PaymentSettingsActivity object) {
    // The tracker is assigned from its binding, and then the supertype binding injects the
    // inherited members into the same object.
    object.mTracker = mTracker.get();
    supertype.injectMembers(object);
  }
}
