package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.tracking.EventTracker;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<EmvCardReaderController>} implementation which satisfies dependencies on {@code
 * EmvCardReaderController} by invoking its default constructor and injecting its members.
 */
public final class EmvCardReaderController$$InjectAdapter extends Binding<EmvCardReaderController> {
    private Binding<EventTracker> mTracker;
    private Binding<ReaderQualityIndicatorEventHandler> mReaderQualityIndicatorEventHandler;

    public EmvCardReaderController$$InjectAdapter() {
        // Dagger 1 binding keys. false marks it as not a singleton, so each get() builds a new
        // controller.
        super("com.fenvevo.merchant.controllers.EmvCardReaderController", "members/com.fenvevo.merchant.controllers.EmvCardReaderController", false, EmvCardReaderController.class);
    }

    /**
     * Requests the bindings of the injected fields.
     *
     * @param linker the linker used to obtain required bindings.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        // The keys must match the fully qualified names of the provided types. A renamed type with
        // unchanged strings fails only when linking at runtime.
        mTracker = (Binding<EventTracker>) linker.requestBinding("com.fenvevo.merchant.tracking.EventTracker", EmvCardReaderController.class, getClass().getClassLoader());
        mReaderQualityIndicatorEventHandler = (Binding<ReaderQualityIndicatorEventHandler>) linker.requestBinding("com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler", EmvCardReaderController.class, getClass().getClassLoader());
    }

    /**
     * Used internally to obtain dependency information.
     *
     * @param getBindings           the set of dependency bindings to return to the caller.
     * @param injectMembersBindings the set of bindings used for member injection.
     */
    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mTracker);
        injectMembersBindings.add(mReaderQualityIndicatorEventHandler);
    }

    /**
     * Returns a new, member-injected instance.
     */
    @Override
    public final EmvCardReaderController get() {
        // The constructor already calls CoreState.Instance().inject(this); injectMembers then
        // assigns the fields again.
        EmvCardReaderController result = new EmvCardReaderController();
        injectMembers(result);
        return result;
    }

    /**
     * Injects the members for {@code t}.
     *
     * @param t object needing injection.
     */
    @Override
    public final void injectMembers(EmvCardReaderController t) {

        // Direct field writes, so these fields must stay non-private.
        t.mTracker = mTracker.get();
        t.mReaderQualityIndicatorEventHandler = mReaderQualityIndicatorEventHandler.get();
    }
}
