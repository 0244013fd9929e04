/*
 * Dagger binding that injects PaymentTypeAdapter's mImageLoader. attach resolves the ImageLoader
 * binding through the linker, getDependencies reports it for member injection, and injectMembers
 * assigns the instance to the adapter's package-visible field.
 */
package com.fenvevo.merchant.ui.Adapters;

import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public  final class PaymentTypeAdapter$$InjectAdapter extends Binding<PaymentTypeAdapter> {
  private  Binding<ImageLoader> mImageLoader;

  public PaymentTypeAdapter$$InjectAdapter() {
    // With no provide key, this binding only injects members into adapters constructed elsewhere.
    super(null, "members/com.fenvevo.merchant.ui.Adapters.PaymentTypeAdapter", false, PaymentTypeAdapter.class);
  }

  @Override public final void attach(Linker linker) {
    mImageLoader = (Binding<ImageLoader>) linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", PaymentTypeAdapter.class, getClass().getClassLoader());
  }

  @Override public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mImageLoader);
  }

  @Override public final void injectMembers(PaymentTypeAdapter object) {
    object.mImageLoader = mImageLoader.get();
  }

}
