/*
 * Lets Dagger's Linker supply TerminalFragment with a ReaderLibManager, a UserModel and an
 * EventTracker, and then with the members that CheckoutFragment injects itself. attach must run
 * first: it asks the Linker for one binding per dependency and for the supertype's members
 * binding. getDependencies reports all four as member-injection dependencies. injectMembers then
 * copies each binding's instance into the fragment's package-private @Inject fields before it
 * delegates to the supertype.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.tracking.EventTracker;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TerminalFragment$$InjectAdapter extends Binding<TerminalFragment> {
    private Binding<ReaderLibManager> mReaderLibManager;
    private Binding<UserModel> mUserModel;
    private Binding<EventTracker> mTracker;
    private Binding<CheckoutFragment> supertype;

    public TerminalFragment$$InjectAdapter() {
        super("com.fenvevo.merchant.ui.Fragments.TerminalFragment", "members/com.fenvevo.merchant.ui.Fragments.TerminalFragment", false, TerminalFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        mReaderLibManager = (Binding<ReaderLibManager>) linker.requestBinding("com.fenvevo.merchant.cardreader.ReaderLibManager", TerminalFragment.class, getClass().getClassLoader());
        mUserModel = (Binding<UserModel>) linker.requestBinding("com.fenvevo.merchant.Models.UserModel", TerminalFragment.class, getClass().getClassLoader());
        mTracker = (Binding<EventTracker>) linker.requestBinding("com.fenvevo.merchant.tracking.EventTracker", TerminalFragment.class, getClass().getClassLoader());
        // This is requested by its members/ key, so the fields CheckoutFragment declares are
        // filled by that binding and are not listed in this adapter.
        supertype = (Binding<CheckoutFragment>) linker.requestBinding("members/com.fenvevo.merchant.ui.Fragments.CheckoutFragment", TerminalFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mReaderLibManager);
        injectMembersBindings.add(mUserModel);
        injectMembersBindings.add(mTracker);
        injectMembersBindings.add(supertype);
    }

    @Override
    public TerminalFragment get() {
        // get builds the fragment with the no-argument constructor and sets no arguments here;
        // TerminalFragment reads its arguments later, in onCreate.
        TerminalFragment result = new TerminalFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(TerminalFragment object) {
        object.mReaderLibManager = mReaderLibManager.get();
        object.mUserModel = mUserModel.get();
        object.mTracker = mTracker.get();
        supertype.injectMembers(object);
    }
}
