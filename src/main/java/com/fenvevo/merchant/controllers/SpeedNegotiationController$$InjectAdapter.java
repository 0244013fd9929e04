/*
 * Fills the injected fields of SpeedNegotiationController through the Dagger 1 Binding contract.
 * The linker first calls attach, which resolves the reader manager, event tracker and user model
 * bindings by their key strings. getDependencies then reports all three as members-injection
 * dependencies. injectMembers copies each binding's current value into the matching protected
 * field of a controller that was created elsewhere. The three bindings stay null until attach
 * runs, so injectMembers depends on that call order.
 */
package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.tracking.EventTracker;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SpeedNegotiationController$$InjectAdapter extends
        Binding<SpeedNegotiationController> {
    private Binding<ReaderLibManager> mReaderLibManager;
    private Binding<EventTracker> mTracker;
    private Binding<UserModel> mUserModel;

    public SpeedNegotiationController$$InjectAdapter() {
        // Only a members key is given and the provide key is null, so this binding injects into an
        // existing instance and never constructs one. The false argument marks it as not a
        // singleton.
        super(null, "members/com.fenvevo.merchant.controllers.SpeedNegotiationController", false,
                SpeedNegotiationController.class);
    }

    @Override
    public void attach(Linker linker) {
        mReaderLibManager = (Binding<ReaderLibManager>) linker.requestBinding(
                "com.fenvevo.merchant.cardreader.ReaderLibManager", SpeedNegotiationController.class,
                getClass().getClassLoader());
        mTracker = (Binding<EventTracker>) linker.requestBinding(
                "com.fenvevo.merchant.tracking.EventTracker", SpeedNegotiationController.class,
                getClass().getClassLoader());
        mUserModel = (Binding<UserModel>) linker.requestBinding(
                "com.fenvevo.merchant.Models.UserModel", SpeedNegotiationController.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mReaderLibManager);
        injectMembersBindings.add(mTracker);
        injectMembersBindings.add(mUserModel);
    }

    @Override
    public void injectMembers(SpeedNegotiationController object) {
        object.mReaderLibManager = mReaderLibManager.get();
        object.mTracker = mTracker.get();
        object.mUserModel = mUserModel.get();
    }
}
