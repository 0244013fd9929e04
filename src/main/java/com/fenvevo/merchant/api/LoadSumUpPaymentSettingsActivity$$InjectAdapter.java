package com.fenvevo.merchant.api;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.ui.Activities.SumUpBaseActivity;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A class for Dagger to support member injection of the
 * {@link LoadSumUpPaymentSettingsActivity} class.
 */
public final class LoadSumUpPaymentSettingsActivity$$InjectAdapter
    extends Binding<LoadSumUpPaymentSettingsActivity>
{

  // Bindings of the members to be injected.
  private Binding<UserModel> mUserModel;
  private Binding<SumUpBaseActivity> supertype;

  //  Declare the object we are binding to.
  public LoadSumUpPaymentSettingsActivity$$InjectAdapter()
  {
    // The keys must match the class names, and the "members/" key is used for members injection;
    // false marks the binding as not singleton.
    super("com.fenvevo.merchant.api.LoadSumUpPaymentSettingsActivity",
        "members/com.fenvevo.merchant.api.LoadSumUpPaymentSettingsActivity",
        false, LoadSumUpPaymentSettingsActivity.class);
  }

  //  Request the bindings of the members which need to be injected so that they will be resolved.
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker)
  {
    mUserModel =
        (Binding<UserModel>) linker.requestBinding("com.fenvevo.merchant.Models.UserModel",
            LoadSumUpPaymentSettingsActivity.class, getClass().getClassLoader());

    // The supertype is requested for members injection only. The trailing flags do not require
    // injected members and mark the binding as library, so this works even when the base has
    // nothing to inject.
    supertype =
        (Binding<SumUpBaseActivity>) linker
            .requestBinding("members/com.fenvevo.merchant.ui.Activities.SumUpBaseActivity",
                LoadSumUpPaymentSettingsActivity.class, getClass().getClassLoader(), false, true);
  }

  //  Statically retrieve all of the object dependencies.
  @SuppressWarnings("unchecked")
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // Both bindings go into the members set and none into the get set, because the constructor
    // takes no dependencies.
    injectMembersBindings.add(mUserModel);
    injectMembersBindings.add(supertype);
  }

  //  Now initialize and inject all of the objects this class depends on.
  @Override
  public LoadSumUpPaymentSettingsActivity get()
  {
    LoadSumUpPaymentSettingsActivity result = new LoadSumUpPaymentSettingsActivity();

    injectMembers(result);
    return result;
  }

  //  Inject all of the objects this class depends on.
  @Override
  public void injectMembers(LoadSumUpPaymentSettingsActivity object)
  {
    object.mUserModel = mUserModel.get();
    // The own field is injected first, then the base activity's members.
    supertype.injectMembers(object);
  }

}
