/*
 * Builds DatecsFirmwareUpdateController for a Dagger 1 object graph. attach asks the linker for
 * the ReaderLibManager binding, getDependencies reports that binding as the only dependency, and
 * get passes its value to the constructor. attach must run before get, because until then the
 * binding field is null.
 */
package com.fenvevo.merchant.controllers;

import com.fenvevo.merchant.cardreader.ReaderLibManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DatecsFirmwareUpdateController$$InjectAdapter extends Binding<DatecsFirmwareUpdateController> {
  private Binding<ReaderLibManager> readerLibManager;

  public DatecsFirmwareUpdateController$$InjectAdapter() {
    super("com.fenvevo.merchant.controllers.DatecsFirmwareUpdateController", "members/com.fenvevo.merchant.controllers.DatecsFirmwareUpdateController", false, DatecsFirmwareUpdateController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public final void attach(Linker linker) {
    // The controller class is passed as the requester, and its class loader is used to find the
    // requested binding.
    readerLibManager = (Binding<ReaderLibManager>) linker.requestBinding("com.fenvevo.merchant.cardreader.ReaderLibManager", DatecsFirmwareUpdateController.class, getClass().getClassLoader());
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(readerLibManager);
  }

  @Override
  public final DatecsFirmwareUpdateController get() {
    // Every call builds a new controller around the current ReaderLibManager value.
    DatecsFirmwareUpdateController result = new DatecsFirmwareUpdateController(readerLibManager.get());
    return result;
  }

}
