/*
 * Dagger 1 members-injection binding for MiuraSetupPresenter that fills its user model, lib
 * manager and discovery controller fields. attach requests each dependency from the linker by its
 * class-name key, and it must run before injectMembers, which reads those bindings.
 * getDependencies lists the same three bindings as member-injection dependencies so the linker
 * resolves them. attach requests the bindings in a different order from the one in which the
 * fields are declared; this changes nothing, because each binding is stored in its own field.
 */
package com.fenvevo.merchant.presenter;

import com.fenvevo.merchant.AdyenLibManager;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.controllers.MiuraBTClassicDiscoveryController;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MiuraSetupPresenter$$InjectAdapter extends Binding<MiuraSetupPresenter> {
    private Binding<UserModel> mUserModel;
    private Binding<MiuraBTClassicDiscoveryController> mMiuraBTClassicDiscoveryController;
    private Binding<AdyenLibManager> mAdyenLibManager;

    public MiuraSetupPresenter$$InjectAdapter() {
        // With a null provide key and singleton set to false, this binding cannot create
        // presenters and only injects fields into an existing instance.
        super(null, "members/com.fenvevo.merchant.presenter.MiuraSetupPresenter", false,
                                              MiuraSetupPresenter.class);
    }

    @Override
    public final void attach(Linker linker) {
        mUserModel = (Binding<UserModel>) linker.requestBinding("com.fenvevo.merchant.Models.UserModel",
                                                             MiuraSetupPresenter.class, getClass().getClassLoader());
        mAdyenLibManager = (Binding<AdyenLibManager>) linker.requestBinding("com.fenvevo.merchant.AdyenLibManager",
                                                        MiuraSetupPresenter.class, getClass().getClassLoader());
        mMiuraBTClassicDiscoveryController = (Binding<MiuraBTClassicDiscoveryController>) linker.requestBinding("com.fenvevo.merchant.controllers.MiuraBTClassicDiscoveryController",
                                                        MiuraSetupPresenter.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mUserModel);
        injectMembersBindings.add(mAdyenLibManager);
        injectMembersBindings.add(mMiuraBTClassicDiscoveryController);
    }

    @Override
    public final void injectMembers(MiuraSetupPresenter object) {
        // Each get() returns an instance from the binding linked in attach; if attach has not run,
        // these fields are still null.
        object.mUserModel = mUserModel.get();
        object.mAdyenLibManager = mAdyenLibManager.get();
        object.mMiuraBTClassicDiscoveryController = mMiuraBTClassicDiscoveryController.get();
    }
}
