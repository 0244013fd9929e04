/*
 * Graph module that supplies EventTracker: providesEventTracker returns a new
 * EventTrackerStubImpl, and @Singleton makes the graph reuse that one instance for every request.
 * The constructor's context argument is ignored.
 */
package com.fenvevo.merchant;

import android.content.Context;

import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.tracking.EventTrackerStubImpl;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module(injects = EventTracker.class, library = true)
public class MerchantUtilModule {

    public MerchantUtilModule(Context applicationContext) {
    }

    public MerchantUtilModule() {
        this(null);
    }

    @Provides @Singleton EventTracker providesEventTracker() {
        return new EventTrackerStubImpl();
    }
}
