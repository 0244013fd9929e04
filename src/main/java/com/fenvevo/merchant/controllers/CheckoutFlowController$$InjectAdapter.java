package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.tracking.EventTracker;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CheckoutFlowController$$InjectAdapter extends Binding<CheckoutFlowController>
    {
  private Binding<EventTracker> mTracker;
  private Binding<UserModel> mUserModel;

    public CheckoutFlowController$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so each get() creates a new controller
    // that also registers on the bus.
    super("com.fenvevo.merchant.controllers.CheckoutFlowController", "members/com.fenvevo.merchant.controllers.CheckoutFlowController", false, CheckoutFlowController.class);
  }

  /**
   * Used internally to initialize the bindings that this binding depends on.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
      mTracker = (Binding<EventTracker>) linker.requestBinding("com.fenvevo.merchant.tracking.EventTracker", CheckoutFlowController.class, getClass().getClassLoader());
      mUserModel = (Binding<UserModel>) linker.requestBinding("com.fenvevo.merchant.Models.UserModel", CheckoutFlowController.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graphs.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mTracker);
    injectMembersBindings.add(mUserModel);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override
  public CheckoutFlowController get() {
    // The constructor already calls inject, and injectMembers then assigns the same fields again
    // from these bindings.
    CheckoutFlowController result = new CheckoutFlowController();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the dependencies of {@code T}.
   */
  @Override
  public void injectMembers(CheckoutFlowController object) {
    // attach must run first; before it, the mTracker and mUserModel bindings are null.
    object.mTracker = mTracker.get();
    object.mUserModel = mUserModel.get();
  }

}
