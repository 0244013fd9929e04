/*
 * Dagger binding that builds PinPlusSetupController instances and fills their two injected fields.
 * attach must run first: it resolves the ReaderLibManager and ReaderQualityIndicatorEventHandler
 * bindings that getDependencies reports and injectMembers reads. get constructs the controller,
 * then injects it.
 */
package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PinPlusSetupController$$InjectAdapter extends Binding<PinPlusSetupController> {
    private Binding<ReaderLibManager> mReaderLibManager;
    private Binding<ReaderQualityIndicatorEventHandler> mQualityEventHandler;

    public PinPlusSetupController$$InjectAdapter() {
        // The false argument marks this binding as not a singleton, so each get call builds a new
        // controller.
        super("com.fenvevo.merchant.controllers.PinPlusSetupController", "members/com.fenvevo.merchant.controllers.PinPlusSetupController", false, PinPlusSetupController.class);
    }

    @Override
    public final void attach(Linker linker) {
        // Bindings are looked up by fully qualified class name, with the controller class given as
        // the requester.
        mReaderLibManager = (Binding<ReaderLibManager>)linker.requestBinding("com.fenvevo.merchant.cardreader.ReaderLibManager", PinPlusSetupController.class, getClass().getClassLoader());
        mQualityEventHandler = (Binding<ReaderQualityIndicatorEventHandler>) linker.requestBinding("com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler", PinPlusSetupController.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both go into the members set because the controller receives them through fields, not
        // constructor arguments.
        injectMembersBindings.add(mReaderLibManager);
        injectMembersBindings.add(mQualityEventHandler);
    }

    @Override
    public final PinPlusSetupController get() {
        PinPlusSetupController result = new PinPlusSetupController();
        injectMembers(result);
        return result;
    }

    @Override
    public final void injectMembers(PinPlusSetupController object) {
        object.mReaderLibManager = mReaderLibManager.get();
        object.mQualityEventHandler = mQualityEventHandler.get();
    }
}
