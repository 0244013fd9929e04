/*
 * Creates and fills ReceiptFragment instances for Dagger. attach looks up bindings for the image
 * loader, the event tracker, the user model and the members binding of CheckoutFragment.
 * getDependencies reports all four as member-injection dependencies. injectMembers copies each
 * binding's value into the fragment's fields and then lets the CheckoutFragment binding inject the
 * inherited ones. attach must run before get or injectMembers, because the binding fields stay
 * null until it does.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.tracking.EventTracker;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A per-class injection adapter for {@link com.fenvevo.merchant.ui.Fragments.ReceiptFragment}.
 */
public final class ReceiptFragment$$InjectAdapter extends Binding<ReceiptFragment> {
  private Binding<ImageLoader> mImageLoader;
  private Binding<EventTracker> mTracker;
  private Binding<UserModel> mUserModel;
  private Binding<CheckoutFragment> supertype;

  /**
   * Creates a new adapter for members injections of {@link com.fenvevo.merchant.ui.Fragments.ReceiptFragment}.
   */
  public ReceiptFragment$$InjectAdapter() {
    // The provide key is the class name, and the members key carries the "members/" prefix; false
    // marks the binding as not a singleton.
    super("com.fenvevo.merchant.ui.Fragments.ReceiptFragment", "members/com.fenvevo.merchant.ui.Fragments.ReceiptFragment", false, ReceiptFragment.class);
  }

  @SuppressWarnings("unchecked")
  @Override public final void attach(Linker linker) {
    mImageLoader = (Binding<ImageLoader>) linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", ReceiptFragment.class, getClass().getClassLoader());
    mTracker = (Binding<EventTracker>) linker.requestBinding("com.fenvevo.merchant.tracking.EventTracker", ReceiptFragment.class, getClass().getClassLoader());
    mUserModel = (Binding<UserModel>) linker.requestBinding("com.fenvevo.merchant.Models.UserModel", ReceiptFragment.class, getClass().getClassLoader());
    // The trailing false and true are Dagger's mustHaveInjections and library flags, so
    // CheckoutFragment need not declare injectable members of its own.
    supertype = (Binding<CheckoutFragment>) linker.requestBinding("members/com.fenvevo.merchant.ui.Fragments.CheckoutFragment", ReceiptFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mImageLoader);
    injectMembersBindings.add(mTracker);
    injectMembersBindings.add(mUserModel);
    injectMembersBindings.add(supertype);
  }

  @Override public final ReceiptFragment get() {
    // Builds the fragment with its public no-argument constructor and then fills it through
    // injectMembers.
    ReceiptFragment result = new ReceiptFragment();
    injectMembers(result);
    return result;
  }

  @Override public final void injectMembers(ReceiptFragment object) {
    object.mImageLoader = mImageLoader.get();
    object.mTracker = mTracker.get();
    object.mUserModel = mUserModel.get();
    supertype.injectMembers(object);
  }

}
