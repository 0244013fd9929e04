/*
 * Supplies AdyenLibManager instances to a Dagger object graph. attach asks the linker for the
 * AdyenCheckoutHelper binding, and getDependencies reports it as a members-injection dependency.
 * get builds a manager with its no-argument constructor and fills the helper field through
 * injectMembers. attach must run before get or injectMembers, because both read the binding it
 * requested.
 */
package com.fenvevo.merchant;

import com.fenvevo.merchant.helpers.AdyenCheckoutHelper;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AdyenLibManager$$InjectAdapter extends Binding<AdyenLibManager> {
  private Binding<AdyenCheckoutHelper> mAdyenCheckoutHelper;

  public AdyenLibManager$$InjectAdapter() {
    super("com.fenvevo.merchant.AdyenLibManager", "members/com.fenvevo.merchant.AdyenLibManager", false, AdyenLibManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    mAdyenCheckoutHelper = (Binding<AdyenCheckoutHelper>) linker.requestBinding("com.fenvevo.merchant.helpers.AdyenCheckoutHelper", AdyenLibManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mAdyenCheckoutHelper);
  }

  @Override
  public AdyenLibManager get() {
    AdyenLibManager result = new AdyenLibManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AdyenLibManager object) {
    object.mAdyenCheckoutHelper = mAdyenCheckoutHelper.get();
  }
}
