/*
 * Supplies CardReaderPresenter's four injected fields through Dagger. attach looks up one binding
 * per dependency by its fully qualified type name. getDependencies reports those bindings as
 * members-injection dependencies, and injectMembers copies each binding's value into the matching
 * package-visible field. attach must run first, because the binding fields stay null until then.
 */
package com.fenvevo.merchant.presenter;

import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.controllers.EmvCardReaderController;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.tracking.EventTracker;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CardReaderPresenter$$InjectAdapter extends Binding<CardReaderPresenter> {
  private Binding<EmvCardReaderController> mEmvCardReaderController;
  private Binding<ReaderLibManager> mReaderLibManager;
  private Binding<EventTracker> mTracker;
  private Binding<ReaderQualityIndicatorEventHandler> mReaderQualityIndicatorEventHandler;

  public CardReaderPresenter$$InjectAdapter() {
    // Registered under a members key only, with no provide key and not as a singleton, so it fills
    // fields on a presenter that already exists instead of building one.
    super(null, "members/com.fenvevo.merchant.presenter.CardReaderPresenter", false, CardReaderPresenter.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names CardReaderPresenter as the requester and resolves the key with this
    // class's loader.
    mEmvCardReaderController = (Binding<EmvCardReaderController>) linker.requestBinding("com.fenvevo.merchant.controllers.EmvCardReaderController", CardReaderPresenter.class, getClass().getClassLoader());
    mReaderLibManager = (Binding<ReaderLibManager>) linker.requestBinding("com.fenvevo.merchant.cardreader.ReaderLibManager", CardReaderPresenter.class, getClass().getClassLoader());
    mTracker = (Binding<EventTracker>) linker.requestBinding("com.fenvevo.merchant.tracking.EventTracker", CardReaderPresenter.class, getClass().getClassLoader());
    mReaderQualityIndicatorEventHandler = (Binding<ReaderQualityIndicatorEventHandler>) linker.requestBinding("com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler", CardReaderPresenter.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members-injection set and none into the get set, because they are
    // assigned to fields and not passed to a constructor.
    injectMembersBindings.add(mEmvCardReaderController);
    injectMembersBindings.add(mReaderLibManager);
    injectMembersBindings.add(mTracker);
    injectMembersBindings.add(mReaderQualityIndicatorEventHandler);
  }

  @Override
  public void injectMembers(CardReaderPresenter object) {
    object.mEmvCardReaderController = mEmvCardReaderController.get();
    object.mReaderLibManager = mReaderLibManager.get();
    object.mTracker = mTracker.get();
    object.mReaderQualityIndicatorEventHandler = mReaderQualityIndicatorEventHandler.get();
  }
}
