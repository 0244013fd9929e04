package com.fenvevo.merchant.api;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.location.LocationManager;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Activities.SumUpBaseActivity;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding<LoadSumUpPaymentsActivity>} implementation which injects the members of {@link LoadSumUpPaymentsActivity} on request.
 */
public final class LoadSumUpPaymentsActivity$$InjectAdapter extends Binding<LoadSumUpPaymentsActivity>
  {
    private Binding<EventTracker> mTracker;
    private Binding<LocationManager> mLocationManager;
    private Binding<UserModel> mUserModel;
    private Binding<ReaderLibManager> mReaderLibManager;
    private Binding<SumUpBaseActivity> supertype;

    /**
     * Constructs a new {@link LoadSumUpPaymentsActivity$$InjectAdapter} to inject members of {@link LoadSumUpPaymentsActivity}.
     */
    public LoadSumUpPaymentsActivity$$InjectAdapter()
      {
        super(
          "com.fenvevo.merchant.api.LoadSumUpPaymentsActivity",
          "members/com.fenvevo.merchant.api.LoadSumUpPaymentsActivity",
          false,
          LoadSumUpPaymentsActivity.class);
      }

    /**
     * Attaches this {@link LoadSumUpPaymentsActivity$$InjectAdapter} to a {@link Linker}. Requests bindings for each of {@link LoadSumUpPaymentsActivity}'s members.
     *
     * @param loader used to request bindings of {@link LoadSumUpPaymentsActivity}'s members.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final void attach(Linker loader)
      {
        mTracker = (Binding<EventTracker>) loader.requestBinding(
                    "com.fenvevo.merchant.tracking.EventTracker",
                    LoadSumUpPaymentsActivity.class,
                    getClass().getClassLoader());
        mLocationManager = (Binding<LocationManager>) loader.requestBinding(
                    "com.fenvevo.merchant.location.LocationManager",
                    LoadSumUpPaymentsActivity.class,
                    getClass().getClassLoader());
        mUserModel = (Binding<UserModel>) loader.requestBinding(
                    "com.fenvevo.merchant.Models.UserModel",
                    LoadSumUpPaymentsActivity.class,
                    getClass().getClassLoader());
        mReaderLibManager = (Binding<ReaderLibManager>) loader.requestBinding(
                    "com.fenvevo.merchant.cardreader.ReaderLibManager",
                    LoadSumUpPaymentsActivity.class,
                    getClass().getClassLoader());
        supertype = (Binding<SumUpBaseActivity>) loader.requestBinding(
          "members/com.fenvevo.merchant.ui.Activities.SumUpBaseActivity",
           LoadSumUpPaymentsActivity.class,
           getClass().getClassLoader(),
           false,
           true);
      }

    /**
     * Upon injection, this method will collect all members required by the object graph rooted at the injected instance.
     *
     * @param getBindings method to collect all members parameters/manually injectable.
     * @param injectMembersBindings method to collect all members requiring injections.
     */
    @Override
    public final void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
      {
        injectMembersBindings.add(mTracker);
        injectMembersBindings.add(mLocationManager);
        injectMembersBindings.add(mUserModel);
        injectMembersBindings.add(mReaderLibManager);
        injectMembersBindings.add(supertype);
      }

    /**
     * Returns a fully injected instance of {@link LoadSumUpPaymentsActivity}.
     *
     * @return a fully injected instance of {@link LoadSumUpPaymentsActivity}.
     */
    @Override
    public final LoadSumUpPaymentsActivity get()
      {
        LoadSumUpPaymentsActivity result = new LoadSumUpPaymentsActivity();
        injectMembers(result);
        return result;
      }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance, satisfying the dependencies of all injectable fields in the instance.
     *
     * @param object for which to inject members.
     */
    @Override
    public final void injectMembers(LoadSumUpPaymentsActivity object)
      {
        object.mTracker = mTracker.get();
        object.mLocationManager = mLocationManager.get();
        object.mUserModel = mUserModel.get();
        object.mReaderLibManager = mReaderLibManager.get();
        supertype.injectMembers(object);
      }
  }
