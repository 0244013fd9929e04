/*
 * Makes the terminal at one device address boarded and set as the library's default, doing the
 * work on one executor and reporting on another. startAsync hands runPreparation to the task
 * executor. runPreparation finds the address among the boarded terminals and then takes one of
 * three paths. It finishes at once when that terminal is already the connected default, asks the
 * library to make it default when it is boarded, or registers it when it is not. Every outcome
 * goes through an internal listener that reposts to the callback executor, so the caller's
 * listener runs only there.
 */
package com.fenvevo.adyen;

import com.fenvevo.android.logging.Log;

import java.util.concurrent.Executor;

class DevicePreparationTask {
    private final String mDeviceAddress;

    private final DevicePreparationListener mListener;
    private final AdyenLibraryController mTerminalLibrary;
    private final Executor mTaskExecutor;
    private final Executor mCallbackExecutor;

    public DevicePreparationTask(
            final String deviceAddress,
            final DevicePreparationListener listener,
            final AdyenLibraryController terminalLibrary,
            final Executor taskExecutor,
            final Executor callbackExecutor) {
        mDeviceAddress = deviceAddress;
        mListener = listener;
        mTerminalLibrary = terminalLibrary;
        mTaskExecutor = taskExecutor;
        mCallbackExecutor = callbackExecutor;
    }

    public void startAsync() {
        mTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runPreparation();
            }
        });
    }

    private void runPreparation() {
        // Wraps the caller's listener so that each onDone or onError is handed to the callback
        // executor and not run on the thread that reported it.
        final DevicePreparationListener internalListener = new DevicePreparationListener() {
            @Override
            public void onDone() {
                mCallbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onDone();
                    }
                });
            }

            @Override
            public void onError(final AdyenError error) {
                mCallbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onError(error);
                    }
                });
            }
        };

        // Starting the chain of calls
        final AdyenTerminalData registeredAdyenDevice = getRegisteredAdyenDevice();
        if (registeredAdyenDevice != null) {
            // The work is skipped only when the boarded record equals the default in all five
            // fields and the default is connected. A default that is disconnected, or whose
            // versions differ, is set as default again.
            if (registeredAdyenDevice.equals(mTerminalLibrary.getDefaultTerminal())
                    && mTerminalLibrary.isDefaultTerminalConnected()) {
                Log.v("Current device is already the default one. Nothing to prepare");
                internalListener.onDone();

                return;
            }

            mTerminalLibrary.setDefaultTerminalByDeviceAddress(
                    registeredAdyenDevice.getId(),
                    new AdyenClient.DefaultDeviceSelectionListener() {
                        @Override
                        public void onComplete() {
                            internalListener.onDone();
                        }

                        @Override
                        public void onError(final String errorMessage) {
                            // The library's string error is turned into a BTLE_ERROR whose message
                            // carries a fixed prefix before the library's text.
                            internalListener.onError(
                                    new AdyenError(AdyenError.Status.BTLE_ERROR,
                                            "Boarding device failed: " + errorMessage));
                        }
                    }
            );
        } else {
            Log.d("Boarding device with AdyenLibVersion "
                    + mTerminalLibrary.getLibraryVersion());

            // The address is not boarded yet, so it is registered. The internal listener is passed
            // straight in, so registration results are also reposted to the callback executor.
            mTerminalLibrary.registerDevice(mDeviceAddress, internalListener);
        }
    }

    private AdyenTerminalData getRegisteredAdyenDevice() {
        final Iterable<AdyenTerminalData> boardedTerminals =
                mTerminalLibrary.getBoardedTerminals();

        // A terminal matches when its id equals the requested address, and the first match is
        // returned. The method returns null when nothing matches, which sends the caller to
        // registration.
        for (final AdyenTerminalData aBoardedTerminal : boardedTerminals) {
            if (aBoardedTerminal.getId().equals(mDeviceAddress)) {
                return aBoardedTerminal;
            }
        }

        return null;
    }
}
