package com.fenvevo.adyen;

import android.content.Context;

import com.fenvevo.android.logging.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * This class is a {@link AdyenClient} implementation class. It makes use of Adyen internal api,
 * therefore a {@link AdyenLibraryController} is required in order to operate with the Adyen terminal
 * API within this class.
 * <p/>
 * The incoming calls are managed by a threading model that abstracts the client from these operations.
 * <ol>
 * <li>{@link PaymentTask} request type calls run in the task {@link Executor} provided
 * <li>{@link DevicePreparationTask} requests run in the task {@link Executor} provided
 * <li>All the callbacks are offloaded to the callback {@link Executor} provided
 * </ol>
 * <p/>
 *
 * @see AdyenClient
 */
class AdyenPaymentManager implements AdyenClient
{
    private final Executor mCallbackExecutor;
    private final Executor mTaskExecutor;
    private final AdyenLibraryController mAdyenLibraryController;

    /**
     * Constructor for the class. This method quick and runs on a calling thread without worry that
     * this method will run in a long-running task.
     *
     * @param taskExecutor           executor in which long running (request mapped) tasks are
     *                               invoked
     * @param callbackExecutor       executor in which a register listener methods are invoked
     * @param adyenLibraryController controller object abstraction of Adyen's Transaction API
     */
    AdyenPaymentManager(Executor taskExecutor,
            Executor callbackExecutor,
            AdyenLibraryController adyenLibraryController)
    {
        this.mCallbackExecutor = callbackExecutor;
        this.mTaskExecutor = taskExecutor;
        mAdyenLibraryController = adyenLibraryController;
    }

    @Override
    public void setDefaultDevice(final String deviceAddress,
            final DefaultDeviceSelectionListener listener)
    {

        Log.v(String.format("Setting %s as default terminal in Adyen", deviceAddress));

        // These wrappers move both outcomes onto the callback executor before they reach the
        // caller's listener, whatever thread the controller reports on.
        final DefaultDeviceSelectionListener internalListener = new DefaultDeviceSelectionListener()
        {
            @Override
            public void onComplete()
            {
                mCallbackExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onComplete();
                    }
                });
            }

            @Override
            public void onError(final String errorMessage)
            {
                mCallbackExecutor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onError(errorMessage);
                    }
                });
            }
        };

        // The controller call runs on the task executor, so this method returns at once.
        mTaskExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                mAdyenLibraryController.setDefaultTerminalByDeviceAddress(deviceAddress,
                        internalListener);
            }
        });
    }

    @Override
    public String getAddressDefaultDevice()
    {
        // Unlike the device calls around it, this runs synchronously on the caller's thread.
        return mAdyenLibraryController.getAddressDefaultDevice();
    }

    @Override
    public void prepareDevice(String deviceAddress, final DevicePreparationListener listener)
    {
        // Null is rejected before any task is created, so the caller gets the exception directly
        // rather than through the listener.
        if (deviceAddress == null)
        {
            throw new NullPointerException("Device address to add can not be null");
        }

        new DevicePreparationTask(deviceAddress,
                listener,
                mAdyenLibraryController,
                mTaskExecutor,
                mCallbackExecutor).startAsync();
    }

    @Override
    public List<MiuraTerminal> getPairedDevices()
    {
        Set<MiuraTerminal> miuraTerminals = mAdyenLibraryController.getPairedMiuraDevices();
        // The set is copied into a new list, so callers may modify the result without touching the
        // controller's set. The order is the set's iteration order.
        return new ArrayList<>(miuraTerminals);
    }

    @Override
    public PaymentTask createPaymentTask(PaymentRequest paymentRequest, String deviceAddress)
    {
        // Both arguments are checked before any work is scheduled. The payment itself starts only
        // when startAsync is called on the returned task.
        if (deviceAddress == null)
        {
            throw new NullPointerException("Can not make payment when device address is null");
        }
        if (paymentRequest == null)
        {
            throw new NullPointerException("Can not make payment with null payment request");
        }
        return new AdyenPaymentTask(deviceAddress,
                paymentRequest,
                mAdyenLibraryController,
                mTaskExecutor,
                mCallbackExecutor);
    }

    @Override
    public void logout(Context context)
    {
        // The stored hash is cleared before unregistering, so the next registration with the same
        // credentials is not skipped.
        AdyenLibraryCredentialsChecker credentialsChecker = new AdyenLibraryCredentialsChecker(context);
        credentialsChecker.clearCachedUserData();
        mAdyenLibraryController.unregisterCurrentUser();
    }

    /**
     * Determines whether the default terminal of the Adyen stack has the given device ID and
     * is connected.
     *
     * @param deviceId the ID of the device in question. Must not be {@code null}.
     * @return a boolean, true if the device is the default terminal and connected. False otherwise.
     * @throws IllegalArgumentException if {@code deviceId} is {@code null}.
     */
    @Override
    public boolean isDevicePrepared(String deviceId)
    {

        if (deviceId == null)
        {
            throw new IllegalArgumentException("Device id can not be null");
        }
        AdyenTerminalData defaultTerminalData = mAdyenLibraryController.getDefaultTerminal();
        // All three must hold: a default terminal exists, its id equals deviceId, and it is
        // connected. Having no default terminal yields false, not an exception.
        boolean isPaired = defaultTerminalData != null && defaultTerminalData.getId()
                .equals(deviceId)
                && mAdyenLibraryController.isDefaultTerminalConnected();
        return isPaired;
    }

    @Override
    public void clearPairedMiuraDevices()
    {
        mAdyenLibraryController.clearPairedMiuraDevices();
    }
}
