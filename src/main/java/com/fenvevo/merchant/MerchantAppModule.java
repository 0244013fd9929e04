/*
 * Declares a graph module that includes MerchantCoreModule and lists ReceiptPrintService as an
 * injection target; it provides nothing itself and ignores the context it is given.
 */
package com.fenvevo.merchant;

import android.content.Context;

import com.fenvevo.merchant.print.ReceiptPrintService;

import dagger.Module;

@Module(
        includes = MerchantCoreModule.class,
        library = true,
        injects = {
                ReceiptPrintService.class
        })
public class MerchantAppModule {

    public MerchantAppModule(Context applicationContext) {
    }

    public MerchantAppModule() {
        // The no-argument form used by the adapter's newModule passes a null context.
        this(null);
    }
}
