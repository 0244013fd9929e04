/*
 * Dagger binding that injects the ImageLoader member into an existing CardIconUpdater: attach
 * resolves the ImageLoader binding through the Linker, getDependencies reports it, and
 * injectMembers copies its instance into the object's field.
 */
package com.fenvevo.merchant.ui;

import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<CardIconUpdater>} implementation which satisfies various members injections.
 */
public final class CardIconUpdater$$InjectAdapter extends Binding<CardIconUpdater>
    {
  private Binding<ImageLoader> mImageLoader;

  /**
   * Creates a new binding to {@link com.fenvevo.merchant.ui.CardIconUpdater},
   * injecting its members as necessary.
   */
  public CardIconUpdater$$InjectAdapter() {
    // The null provide key and the "members/" key mean this binding only injects fields and never
    // builds instances; NOT_SINGLETON marks it unscoped.
    super(null, "members/com.fenvevo.merchant.ui.CardIconUpdater", NOT_SINGLETON, com.fenvevo.merchant.ui.CardIconUpdater.class);
  }

  @Override
  public final void attach(Linker linker) {
    // Must run before injectMembers, because until then mImageLoader is null and get would throw.
    mImageLoader = (Binding<ImageLoader>) linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", com.fenvevo.merchant.ui.CardIconUpdater.class, getClass().getClassLoader());
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Registered only as a members-injection dependency, since the binding never constructs a
    // CardIconUpdater.
    injectMembersBindings.add(mImageLoader);
  }

  @Override
  public final void injectMembers(CardIconUpdater object) {
    // Writes the field directly, so CardIconUpdater.mImageLoader must stay non-private and in this
    // package.
    object.mImageLoader = mImageLoader.get();
  }

}
