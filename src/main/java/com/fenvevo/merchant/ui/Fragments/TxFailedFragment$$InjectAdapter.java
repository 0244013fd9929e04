/*
 * Fills TxFailedFragment's dependencies from the Dagger object graph. attach asks the linker for
 * ImageLoader, UserModel and the members binding of CheckoutFragment. getDependencies reports all
 * three as members-injection dependencies. injectMembers copies the two resolved values into the
 * fragment and then delegates to the parent binding. attach must run before get or injectMembers,
 * because until then the three binding fields are null.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvevo.merchant.Models.UserModel;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing members of fragment class {@link com.fenvevo.merchant.ui.Fragments.TxFailedFragment} with injectable fields.
 */
public final class TxFailedFragment$$InjectAdapter extends Binding<TxFailedFragment> {
  private Binding<ImageLoader> mImageLoader;
  private Binding<UserModel> mUserModel;
  private Binding<CheckoutFragment> supertype;

  public TxFailedFragment$$InjectAdapter() {
    super("com.fenvevo.merchant.ui.Fragments.TxFailedFragment", "members/com.fenvevo.merchant.ui.Fragments.TxFailedFragment", false, TxFailedFragment.class);
  }

  @Override
  public final void attach(Linker linker) {
    mImageLoader = (Binding<ImageLoader>) linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", TxFailedFragment.class, getClass().getClassLoader());
    mUserModel = (Binding<UserModel>) linker.requestBinding("com.fenvevo.merchant.Models.UserModel", TxFailedFragment.class, getClass().getClassLoader());
    // The parent's members binding fills the fields declared in CheckoutFragment, which this
    // adapter does not set itself.
    supertype = (Binding<CheckoutFragment>) linker.requestBinding("members/com.fenvevo.merchant.ui.Fragments.CheckoutFragment", TxFailedFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mImageLoader);
    injectMembersBindings.add(mUserModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public final TxFailedFragment get() {
    // The public no-argument constructor also calls CoreState's inject, so fields are injected
    // again by the next line.
    TxFailedFragment result = new TxFailedFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(TxFailedFragment object) {
    object.mImageLoader = mImageLoader.get();
    object.mUserModel = mUserModel.get();
    // Runs after this class's own two fields, so inherited fields are filled last.
    supertype.injectMembers(object);
  }

}
