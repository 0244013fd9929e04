package com.fenvevo.adyen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenvevo.android.logging.Log;

import java.util.concurrent.Executors;

/**
 * This factory creates a new reference of {@link AdyenClient} object that provides an interface
 * to the payment functionalities.
 * <p/>
 * The factory registers the given set of credentials with the Adyen library before handing out
 * the client.
 * <p/>
 */
public final class AdyenManagerFactory
{
    private static final Object LOCK = new Object();
    //Shared wrapper handed out to clients. Null until the first registration succeeds.
    private static AdyenPaymentManagerWrapper sAdyenPaymentManagerInstance = null;

    /**
     * Creates an instance of the library controller and registers with Adyen.
     *
     * @param context            Context to initialize the library.
     * @param adyenCredentials   credentials to register with.
     * @param registrationClient Registration listener with the result of the registration.
     */
    public static void registerAsync(final String adyenEnvironment, final Context context,
            final AdyenCredentials adyenCredentials,
            final AdyenRegistrationListener registrationClient)
    {
        // The library controller is created on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Posting to the main looper means the controller is always created on the main thread,
        // whatever thread called registerAsync. The listener is never called before registerAsync
        // returns.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AdyenLibraryController controller = AdyenLibraryController
                        .newInstance(context.getApplicationContext(), adyenEnvironment,
                                registrationClient);
                registerForAdyen(context, adyenCredentials, controller, registrationClient);
            }
        });
    }

    /**
     * Registers with adyen servers if the actual token is not registered already, returns with
     * a instance of the clients through reference of the registration listener.
     *
     * @param context                context used to access the stored credentials hash
     * @param adyenCredentials       credentials you'd like the Adyen library instance to use against
     *                               all calls to Adyen.
     * @param adyenLibraryController instance of the adyenLibrary controller this manager will use
     * @param clientRegistration     registration listener
     */
    private static void registerForAdyen(final Context context,
            final AdyenCredentials adyenCredentials,
            final AdyenLibraryController adyenLibraryController,
            final AdyenRegistrationListener clientRegistration)
    {
        // Wraps the caller's listener so that a successful registration first records the
        // credentials hash and then hands out the shared client.
        final AdyenRegistrationListener internalAdyenRegistrationListener = new AdyenRegistrationListener()
        {
            @Override
            public void onRegistered(AdyenClient adyenClient)
            {
                AdyenLibraryCredentialsChecker credentialsChecker
                        = new AdyenLibraryCredentialsChecker(context.getApplicationContext());
                credentialsChecker.updateCurrentUser(adyenCredentials);
                Log.d("Registering to Adyen succeeded");
                // Runs on the registration thread on the skip path, otherwise on whatever thread
                // registerUserWithAdyen reports from.
                clientRegistration.onRegistered(retrieveInstance(adyenLibraryController));
            }

            @Override
            public void onError(AdyenError error)
            {
                clientRegistration.onError(error);
            }
        };

        //The registration call to Adyen runs on its own thread.
        new Thread()
        {
            @Override
            public void run()
            {
                AdyenLibraryCredentialsChecker credentialsChecker
                        = new AdyenLibraryCredentialsChecker(context.getApplicationContext());
                if (!credentialsChecker.isCurrentUser(adyenCredentials))
                {
                    // The hash is cleared before unregistering, so a registration that fails or
                    // never finishes is not mistaken for the current user next time.
                    credentialsChecker.clearCachedUserData();
                    Log.d("Registering to Adyen with adyenLibVersion : " + adyenLibraryController
                            .getLibraryVersion());
                    if (adyenLibraryController.hasRegisteredUser())
                    {
                        adyenLibraryController.unregisterCurrentUser();
                    }
                    adyenLibraryController.registerUserWithAdyen(adyenCredentials,
                            internalAdyenRegistrationListener);
                }
                else
                {
                    Log.d("User already registered");
                    // Same credentials as last time: there is no new registration, but the success
                    // path still runs. It rewrites the same hash and refreshes the shared client,
                    // and the null argument is ignored there.
                    internalAdyenRegistrationListener.onRegistered(null);
                }
            }
        }.start();
    }

    /**
     * Every call builds a new payment manager with its own cached thread pool. The wrapper is
     * created once and afterwards only retargeted, so clients handed out earlier start using the
     * latest controller.
     */
    private static AdyenClient retrieveInstance(AdyenLibraryController adyenLibraryController)
    {
        AdyenPaymentManager adyenPaymentManager = new AdyenPaymentManager(
                Executors.newCachedThreadPool(),
                new MainThreadExecutor(),
                adyenLibraryController);
        // LOCK keeps concurrent registrations from each creating their own wrapper.
        synchronized (LOCK)
        {
            if (sAdyenPaymentManagerInstance == null)
            {
                sAdyenPaymentManagerInstance = new AdyenPaymentManagerWrapper(adyenPaymentManager);
            }
            else
            {
                sAdyenPaymentManagerInstance.setPaymentClient(adyenPaymentManager);
            }
            return sAdyenPaymentManagerInstance;
        }
    }

    private AdyenManagerFactory()
    {
        //no-instance
    }
}
