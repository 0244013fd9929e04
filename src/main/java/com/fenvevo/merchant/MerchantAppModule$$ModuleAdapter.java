/*
 * Describes MerchantAppModule to the object graph: it injects the members of ReceiptPrintService
 * by key, includes MerchantCoreModule, has no static injections, is marked complete and library,
 * and builds the module through its no-argument constructor.
 */
package com.fenvevo.merchant;

import dagger.internal.ModuleAdapter;

public final class MerchantAppModule$$ModuleAdapter extends ModuleAdapter<MerchantAppModule> {
  private static final String[] INJECTS = { "members/com.fenvevo.merchant.print.ReceiptPrintService" };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = {
      MerchantCoreModule.class
  };

  public MerchantAppModule$$ModuleAdapter() {
    super(MerchantAppModule.class, INJECTS, STATIC_INJECTIONS, false /* overrides */, INCLUDES, true /* complete */, true /* library */);
  }

  @Override 
  public final MerchantAppModule newModule() {
    return new MerchantAppModule();
  }
}
