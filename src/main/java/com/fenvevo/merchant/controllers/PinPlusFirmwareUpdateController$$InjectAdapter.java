package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<PinPlusFirmwareUpdateController>} implementation which satisfies
 * Dagger's requirements for constructor and field injection on PinPlusFirmwareUpdateController.
 */
public final class PinPlusFirmwareUpdateController$$InjectAdapter extends Binding<PinPlusFirmwareUpdateController> {
    /**
     * Resolved in attach(), before get() or injectMembers() can use them.
     */
    private Binding<ReaderLibManager> readerLibManagerBinding;
    private Binding<com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler> readerQualityIndicatorEventHandlerBinding;

    public PinPlusFirmwareUpdateController$$InjectAdapter() {
        // Dagger 1 binding keys: one for providing instances and one for member injection. false
        // marks the binding as not a singleton.
        super("com.fenvevo.merchant.controllers.PinPlusFirmwareUpdateController", "members/com.fenvevo.merchant.controllers.PinPlusFirmwareUpdateController", false, PinPlusFirmwareUpdateController.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final void attach(Linker linker) {
        // Bindings are looked up by fully qualified type name when the object graph is linked.
        readerLibManagerBinding = (Binding<ReaderLibManager>) linker.requestBinding("com.fenvevo.merchant.cardreader.ReaderLibManager", PinPlusFirmwareUpdateController.class, getClass().getClassLoader());
        readerQualityIndicatorEventHandlerBinding = (Binding<com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler>) linker.requestBinding("com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler", PinPlusFirmwareUpdateController.class, getClass().getClassLoader());
    }

    /**
     * Adds the constructor and member dependencies of this binding to the given sets.
     */
    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // ReaderLibManager is a constructor dependency; the quality indicator handler is needed
        // only for field injection.
        getBindings.add(readerLibManagerBinding);
        injectMembersBindings.add(readerQualityIndicatorEventHandlerBinding);
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * satisfying the dependencies of all jointly-injected instances in the
     * dependency graph.
     */
    @Override
    public final void injectMembers(PinPlusFirmwareUpdateController object) {
        object.mReaderQualityIndicatorEventHandler = readerQualityIndicatorEventHandlerBinding.get();
    }

    @Override
    public final PinPlusFirmwareUpdateController get() {
        // The constructor already requests injection through CoreState; injectMembers then assigns
        // the handler field again from this binding.
        PinPlusFirmwareUpdateController result = new PinPlusFirmwareUpdateController(readerLibManagerBinding.get());
        injectMembers(result);
        return result;
    }

}
