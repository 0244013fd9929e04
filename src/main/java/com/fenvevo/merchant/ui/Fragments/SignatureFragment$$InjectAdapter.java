/*
 * Supplies and injects SignatureFragment instances for Dagger's runtime graph. attach resolves one
 * binding per injected field, plus a members binding for CheckoutFragment. getDependencies reports
 * them all as member-injection dependencies. get builds a fragment with its no-argument
 * constructor and then runs injectMembers, which fills the five fields and hands the same object
 * to the supertype binding. attach must run before get or injectMembers, since both read the
 * bindings it sets.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvevo.merchant.AdyenLibManager;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.tracking.EventTracker;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger Injection Adapter for classes of the type {@link SignatureFragment}.
 *
 */
public final class SignatureFragment$$InjectAdapter extends  Binding<SignatureFragment> {

    /**
     * Each binding stays null until attach runs, and then supplies the value for the
     * SignatureFragment field of the same name.
     */
    private  Binding<ReaderLibManager> mReaderLibManager;
    private  Binding<ImageLoader> mImageLoader;
    private  Binding<AdyenLibManager> mAdyenLibManager;
    private  Binding<EventTracker> mTracker;
    private  Binding<UserModel> mUserModel;
    /**
     * Members binding for the superclass, so fields injected in CheckoutFragment are filled as
     * well.
     */
    private  Binding<CheckoutFragment> supertype;


    public SignatureFragment$$InjectAdapter() {
        // Keys are the class name for providing and the members/ form for member injection; false
        // marks the binding as not a singleton, so each get builds a new fragment.
        super("com.fenvevo.merchant.ui.Fragments.SignatureFragment",
                "members/com.fenvevo.merchant.ui.Fragments.SignatureFragment",
                false, SignatureFragment.class);
    }


    @SuppressWarnings("unchecked")
    @Override
    public final void attach(Linker linker) {

        mReaderLibManager = (Binding<ReaderLibManager>)linker.requestBinding(
                "com.fenvevo.merchant.cardreader.ReaderLibManager", SignatureFragment.class,
                getClass().getClassLoader());

        mImageLoader = (Binding<ImageLoader>)linker.requestBinding(
                "com.nostra13.universalimageloader.core.ImageLoader", SignatureFragment.class,
                getClass().getClassLoader());

        mAdyenLibManager = (Binding<AdyenLibManager>)linker.requestBinding(
                "com.fenvevo.merchant.AdyenLibManager", SignatureFragment.class,
                getClass().getClassLoader());

        mTracker = (Binding<EventTracker>)linker.requestBinding(
                "com.fenvevo.merchant.tracking.EventTracker", SignatureFragment.class,
                getClass().getClassLoader());

        mUserModel = (Binding<UserModel>)linker.requestBinding(
                "com.fenvevo.merchant.Models.UserModel", SignatureFragment.class,
                getClass().getClassLoader());

        // The members/ key asks for CheckoutFragment's field injector rather than a provider; the
        // two trailing flags are the linker's must-have-injections and library arguments.
        supertype = (Binding<CheckoutFragment>) linker.requestBinding(
                "members/com.fenvevo.merchant.ui.Fragments.CheckoutFragment", SignatureFragment.class,
                getClass().getClassLoader(),false, true);
    }


    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency goes into the member-injection set and none into getBindings, because
        // the fragment's constructor takes no arguments.
        injectMembersBindings.add(mReaderLibManager);
        injectMembersBindings.add(mImageLoader);
        injectMembersBindings.add(mAdyenLibManager);
        injectMembersBindings.add(mTracker);
        injectMembersBindings.add(mUserModel);

        injectMembersBindings.add(supertype);
    }

    /**
     * Return a SignatureFragment object, injecting all of its dependencies.
     * @return the new SignatureFragment object
     */
    @Override
    public final SignatureFragment get() {
        SignatureFragment result = new SignatureFragment();
        injectMembers(result);
        return result;
    }


    /**
     * Inject dependencies into the fields of a
     * {@code SignatureFragment} instance.
     */
    @Override
    public final void injectMembers(SignatureFragment object) {

        // Fields are assigned directly, so they must stay non-private in SignatureFragment, which
        // shares this package.
        object.mReaderLibManager = mReaderLibManager.get();
        object.mImageLoader = mImageLoader.get();
        object.mAdyenLibManager = mAdyenLibManager.get();
        object.mTracker = mTracker.get();
        object.mUserModel = mUserModel.get();

        // Runs after the subclass fields so that CheckoutFragment's injected fields are set on the
        // same object.
        supertype.injectMembers(object);
    }
}
