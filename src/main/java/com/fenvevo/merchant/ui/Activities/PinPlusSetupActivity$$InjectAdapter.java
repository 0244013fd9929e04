/*
 * Dagger 1 binding that creates PinPlusSetupActivity instances and fills in their five injected
 * fields. attach asks the Linker for one binding per field, keyed by the field type's fully
 * qualified name. It also asks for a "members/" binding for SumUpBaseActivity, which injects the
 * inherited fields. getDependencies reports all six bindings so the graph can link them.
 * injectMembers then reads a value from each binding. attach must run first, because the binding
 * fields stay null until then.
 */
package com.fenvevo.merchant.ui.Activities;

import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.controllers.PinPlusFirmwareUpdateController;
import com.fenvevo.merchant.controllers.PinPlusSetupController;
import com.fenvevo.merchant.controllers.SpeedNegotiationController;
import com.fenvevo.merchant.tracking.EventTracker;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject the members of PinPlusSetupActivity and its superclass.
 */
public final class PinPlusSetupActivity$$InjectAdapter extends Binding<PinPlusSetupActivity> {
  private Binding<PinPlusSetupController> mSetupController;
  private Binding<PinPlusFirmwareUpdateController> mPinPlusFirmwareUpdateController;
  private Binding<SpeedNegotiationController> mSpeedNegotiationController;
  private Binding<EventTracker> mTracker;
  private Binding<ReaderLibManager> mReaderLibManager;
  private Binding<SumUpBaseActivity> supertype;

  public PinPlusSetupActivity$$InjectAdapter() {
    // The first key is the provide key and the second the members key. false marks the binding as
    // not a singleton, so every get call builds a new activity.
    super("com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity", "members/com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity", false, PinPlusSetupActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mSetupController = (Binding<PinPlusSetupController>) linker.requestBinding("com.fenvevo.merchant.controllers.PinPlusSetupController", PinPlusSetupActivity.class, getClass().getClassLoader());
    mPinPlusFirmwareUpdateController = (Binding<PinPlusFirmwareUpdateController>) linker.requestBinding("com.fenvevo.merchant.controllers.PinPlusFirmwareUpdateController", PinPlusSetupActivity.class, getClass().getClassLoader());
    mSpeedNegotiationController = (Binding<SpeedNegotiationController>) linker.requestBinding("com.fenvevo.merchant.controllers.SpeedNegotiationController", PinPlusSetupActivity.class, getClass().getClassLoader());
    mTracker = (Binding<EventTracker>) linker.requestBinding("com.fenvevo.merchant.tracking.EventTracker", PinPlusSetupActivity.class, getClass().getClassLoader());
    mReaderLibManager = (Binding<ReaderLibManager>) linker.requestBinding("com.fenvevo.merchant.cardreader.ReaderLibManager", PinPlusSetupActivity.class, getClass().getClassLoader());
    // The "members/" prefix requests an injector for SumUpBaseActivity's fields rather than a
    // provider of instances. This binding is what lets injectMembers hand off the inherited
    // fields.
    supertype = (Binding<SumUpBaseActivity>) linker.requestBinding("members/com.fenvevo.merchant.ui.Activities.SumUpBaseActivity", PinPlusSetupActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six bindings go into injectMembersBindings; getBindings is left empty. The linker
    // therefore resolves every one of them before get or injectMembers can use it.
    injectMembersBindings.add(mSetupController);
    injectMembersBindings.add(mPinPlusFirmwareUpdateController);
    injectMembersBindings.add(mSpeedNegotiationController);
    injectMembersBindings.add(mTracker);
    injectMembersBindings.add(mReaderLibManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PinPlusSetupActivity get() {
    PinPlusSetupActivity result = new PinPlusSetupActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PinPlusSetupActivity object) {
    object.mSetupController = mSetupController.get();
    object.mPinPlusFirmwareUpdateController = mPinPlusFirmwareUpdateController.get();
    object.mSpeedNegotiationController = mSpeedNegotiationController.get();
    object.mTracker = mTracker.get();
    object.mReaderLibManager = mReaderLibManager.get();
    // The supertype runs last, so the base-class fields are set after this class's own five
    // fields.
    supertype.injectMembers(object);
  }

}
