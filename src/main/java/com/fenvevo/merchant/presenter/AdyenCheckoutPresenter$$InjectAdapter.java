/*
 * Dagger 1 members-injection binding for AdyenCheckoutPresenter: it resolves bindings for the
 * presenter's two @Inject fields and assigns them when the presenter is injected. The linker must
 * call attach before injectMembers, because attach fills the binding fields that injectMembers
 * reads. getDependencies reports the same bindings as member-injection dependencies so that the
 * graph can link them.
 */
package com.fenvevo.merchant.presenter;

import com.fenvevo.merchant.AdyenLibManager;
import com.fenvevo.merchant.helpers.AdyenCheckoutHelper;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AdyenCheckoutPresenter$$InjectAdapter extends Binding<AdyenCheckoutPresenter> {
    private Binding<AdyenLibManager> mAdyenLibManager;
    private Binding<AdyenCheckoutHelper> mAdyenCheckoutHelper;

    public AdyenCheckoutPresenter$$InjectAdapter() {
        // The null provide key means this binding never constructs a presenter and only injects
        // fields into an existing instance; false marks it as not a singleton.
        super(null, "members/com.fenvevo.merchant.presenter.AdyenCheckoutPresenter", false,
                AdyenCheckoutPresenter.class);
    }

    @Override
    public final void attach(Linker linker) {
        mAdyenLibManager = (Binding<AdyenLibManager>) linker.requestBinding("com.fenvevo.merchant.AdyenLibManager", AdyenCheckoutPresenter.class,
                getClass().getClassLoader());
        mAdyenCheckoutHelper = (Binding<AdyenCheckoutHelper>) linker.requestBinding("com.fenvevo.merchant.helpers.AdyenCheckoutHelper",
                AdyenCheckoutPresenter.class, getClass().getClassLoader());
    }

    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mAdyenLibManager);
        injectMembersBindings.add(mAdyenCheckoutHelper);
    }

    @Override
    public final void injectMembers(AdyenCheckoutPresenter object) {
        object.mAdyenLibManager = mAdyenLibManager.get();
        object.mAdyenCheckoutHelper = mAdyenCheckoutHelper.get();
    }
}
