/*
 * Supplies UserModel instances to a Dagger object graph. attach resolves the rpcManager binding
 * and the members binding of the EventDispatcher supertype, and getDependencies reports both to
 * the graph. get builds a UserModel from the resolved rpcManager and then runs supertype member
 * injection. attach must run before get or injectMembers, because both binding fields start out
 * null.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link UserModel}.
 */
public final class UserModel$$InjectAdapter extends Binding<UserModel> {

  private Binding<rpcManager> rpcManager;
  private Binding<EventDispatcher> supertype;

  public UserModel$$InjectAdapter() {
    super("com.fenvevo.merchant.Models.UserModel", "members/com.fenvevo.merchant.Models.UserModel",
        false, UserModel.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public final void attach(Linker linker) {
    rpcManager =
        (Binding<rpcManager>) linker.requestBinding("com.fenvevo.merchant.Network.rpcManager",
        UserModel.class, getClass().getClassLoader());
    supertype =
        (Binding<EventDispatcher>) linker.requestBinding("members/com.fenvevo.merchant.legacyEvents.EventDispatcher",
        UserModel.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public final void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    getBindings.add(rpcManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * The constructor runs first and member injection second, so the EventDispatcher part is
   * injected into a fully built object.
   */
  @Override
  public final UserModel get() {
    UserModel result = new UserModel(rpcManager.get());
    injectMembers(result);
    return result;
  }

  @Override
  public final void injectMembers(UserModel object) {
    supertype.injectMembers(object);
  }
}
