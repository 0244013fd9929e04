/*
 * Dagger binding that fills PaymentSettingAdapter's mImageLoader field. attach looks up the
 * ImageLoader binding by its class-name key, getDependencies declares it as a member-injection
 * dependency, and injectMembers writes the resolved instance into the field.
 */
package com.fenvevo.merchant.ui.Adapters;

import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public  final class PaymentSettingAdapter$$InjectAdapter extends Binding<PaymentSettingAdapter> {
  private  Binding<ImageLoader> mImageLoader;

  public PaymentSettingAdapter$$InjectAdapter() {
    // Only a members key is given, with no provide key, so this binding injects the fields of an
    // existing adapter rather than creating one.
    super(null, "members/com.fenvevo.merchant.ui.Adapters.PaymentSettingAdapter", false, PaymentSettingAdapter.class);
  }

  @Override public final void attach(Linker linker) {
    mImageLoader = (Binding<ImageLoader>) linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", PaymentSettingAdapter.class, getClass().getClassLoader());
  }

  @Override public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mImageLoader);
  }

  @Override public final void injectMembers(PaymentSettingAdapter object) {
    object.mImageLoader = mImageLoader.get();
  }

}
