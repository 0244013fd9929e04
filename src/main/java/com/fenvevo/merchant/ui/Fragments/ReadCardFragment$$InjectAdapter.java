package com.fenvevo.merchant.ui.Fragments;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvevo.merchant.tracking.EventTracker;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} for fields injected into {@link ReadCardFragment}.
 */
public final class ReadCardFragment$$InjectAdapter extends Binding<ReadCardFragment> {
  private Binding<EventTracker> mTracker;
  private Binding<ImageLoader> mImageLoader;
  private Binding<CheckoutFragment> supertype;

  /** Creates a new binding to the members injections, and its dependencies. */
  public ReadCardFragment$$InjectAdapter() {
    // Keys for providing and member-injecting the fragment. false means get() builds a new
    // instance each time.
    super("com.fenvevo.merchant.ui.Fragments.ReadCardFragment",
          "members/com.fenvevo.merchant.ui.Fragments.ReadCardFragment", false,
          ReadCardFragment.class);
  }

  /** Prepares this binding by finding the dependencies. */
  @Override public final void attach(Linker linker) {
    mTracker = (Binding<EventTracker>) linker.requestBinding("com.fenvevo.merchant.tracking.EventTracker", ReadCardFragment.class, getClass().getClassLoader());
    mImageLoader = (Binding<ImageLoader>) linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", ReadCardFragment.class, getClass().getClassLoader());
    // Supertype members are requested without requiring injectable fields, so CheckoutFragment may
    // have none.
    supertype = (Binding<CheckoutFragment>) linker.requestBinding(
        "members/com.fenvevo.merchant.ui.Fragments.CheckoutFragment", ReadCardFragment.class,
        getClass().getClassLoader(), false, true);
  }

  /**
   * Add the dependencies to be injected to the list.
   */
  @Override public final void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mTracker);
    injectMembersBindings.add(mImageLoader);
    injectMembersBindings.add(supertype);
  }

  /** Creates a new instance and sets its fields. */
  @Override public final ReadCardFragment get() {
    ReadCardFragment result = new ReadCardFragment();
    // The constructor already injects through CoreState before these fields are set here.
    injectMembers(result);
    return result;
  }

  /** Injects any member fields on {@code object}. */
  @Override public final void injectMembers(ReadCardFragment object) {
    object.mTracker = mTracker.get();
    object.mImageLoader = mImageLoader.get();
    // Superclass members are injected after this class's own fields.
    supertype.injectMembers(object);
  }
}
