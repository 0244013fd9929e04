/*
 * Dagger binding that creates MiuraBtScanFragment and fills its injected field. attach asks the
 * linker for two bindings: the animation controller, and the members binding of MiuraSetupFragment
 * for the superclass's fields. getDependencies reports both as member-injection dependencies.
 * injectMembers sets the controller and then delegates to the superclass binding, so attach must
 * run before get or injectMembers is used.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.ui.animations.BtScanAnimationController;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MiuraBtScanFragment$$InjectAdapter extends Binding<MiuraBtScanFragment> {
    private Binding<BtScanAnimationController> mBtScanAnimationController;
    private Binding<MiuraSetupFragment> supertype;

    public MiuraBtScanFragment$$InjectAdapter() {
        super("com.fenvevo.merchant.ui.Fragments.MiuraBtScanFragment",
                "members/com.fenvevo.merchant.ui.Fragments.MiuraBtScanFragment", false,
                com.fenvevo.merchant.ui.Fragments.MiuraBtScanFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        mBtScanAnimationController = (Binding<BtScanAnimationController>) linker.requestBinding(
                "com.fenvevo.merchant.ui.animations.BtScanAnimationController", com.fenvevo.merchant.ui.Fragments.MiuraBtScanFragment.class,
                getClass().getClassLoader());
        // The "members/" key requests the superclass's field injection rather than a provider for
        // it.
        supertype = (Binding<MiuraSetupFragment>) linker.requestBinding("members/com.fenvevo.merchant.ui.Fragments.MiuraSetupFragment",
                com.fenvevo.merchant.ui.Fragments.MiuraBtScanFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mBtScanAnimationController);
        injectMembersBindings.add(supertype);
    }

    @Override
    public MiuraBtScanFragment get() {
        // Creates the fragment through its no-argument constructor and fills its fields before
        // handing it out.
        MiuraBtScanFragment result = new MiuraBtScanFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(MiuraBtScanFragment object) {
        object.mBtScanAnimationController = mBtScanAnimationController.get();
        supertype.injectMembers(object);
    }
}
