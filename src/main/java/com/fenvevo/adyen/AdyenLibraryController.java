/*
 * Wraps the Adyen payment library so the app can run card payments on Bluetooth terminals. It gets
 * the library singleton, registering it first if needed, then sets the server mode and receipt
 * handling. It then covers merchant app registration, terminal boarding, default-terminal
 * selection, Bluetooth bond handling and payments. Every operation goes through the single library
 * handle held by the controller, and library exceptions and callback statuses are turned into
 * AdyenError values or PaymentProgressState steps for the caller's listeners. The calls build on
 * each other: a device can only be set as default once it is in the library's device list, and a
 * payment without a default device ends in an error.
 */
package com.fenvevo.adyen;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adyen.library.AddDeviceListener;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.AppInfo;
import com.adyen.library.DeviceData;
import com.adyen.library.DeviceInfo;
import com.adyen.library.RegistrationCompleteListener;
import com.adyen.library.ServerMode;
import com.adyen.library.TransactionListener;
import com.adyen.library.TransactionRequest;
import com.adyen.library.callbacks.PrintReceiptListener;
import com.adyen.library.callbacks.PrintReceiptRequest;
import com.adyen.library.callbacks.PrintReceiptResponse;
import com.adyen.library.exceptions.AlreadyAddingDeviceException;
import com.adyen.library.exceptions.AlreadyProcessingTransactionException;
import com.adyen.library.exceptions.AlreadyRegisteredException;
import com.adyen.library.exceptions.AlreadyRegisteringAppException;
import com.adyen.library.exceptions.AppAlreadyRegisteredException;
import com.adyen.library.exceptions.AppNotRegisteredException;
import com.adyen.library.exceptions.DeviceAlreadyAddedException;
import com.adyen.library.exceptions.InvalidRequestException;
import com.adyen.library.exceptions.InvalidTransactionRequestException;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotProcessingTransactionException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.exceptions.UnknownDeviceIdException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.TenderOptions;
import com.adyen.services.posregister.TenderStates;
import com.fenvevo.adyen.utils.MiuraTerminalUtils;
import com.fenvevo.android.logging.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state of its own besides the library handle, so every query, such as the device list or
 * the default device, is read from the library each time it is needed rather than cached.
 */
class AdyenLibraryController {

    /**
     * Shared by every method and by the anonymous listeners, which read it when their callbacks
     * fire.
     */
    private final AdyenLibraryInterface mAdyenLibrary;

    /**
     * Passes the application context to the library registration rather than the given context,
     * and reports registration problems to registrationListener instead of throwing.
     */
    public static AdyenLibraryController newInstance(Context context, String adyenEnvironment,
                                                     AdyenRegistrationListener registrationListener) {
        Context applicationContext = context.getApplicationContext();
        return new AdyenLibraryController(
                getRegisteredAdyenLibrary(applicationContext, registrationListener),
                adyenEnvironment
        );
    }

    /**
     * Installs the receipt listener and the server mode on the shared library object, so these
     * settings apply to all later calls made through it, including calls made by any other holder
     * of the same library instance.
     */
    AdyenLibraryController(AdyenLibraryInterface adyenLibrary, String adyenEnvironment) {
        mAdyenLibrary = adyenLibrary;
        // receipts are reported as printed without being printed
        mAdyenLibrary.setPrintReceiptListener(buildIgnoredReceiptListener());
        // An environment string other than exactly "live" or "test" makes construction fail with
        // IllegalStateException.
        mAdyenLibrary.setServerMode(getServerMode(adyenEnvironment));
        Log.v("Adyen server set to " + adyenLibrary.getServerMode());
    }

    /**
     * Matching is case-sensitive: "LIVE" or "Test" fall to the default branch and throw, and a
     * null string throws NullPointerException from the String switch itself.
     */
    private ServerMode getServerMode(String adyenEnvironment) {
        switch (adyenEnvironment) {
            case "live": return ServerMode.LIVE;
            case "test": return ServerMode.TEST;
            default: throw new IllegalStateException("Environment unknown : " + adyenEnvironment);
        }
    }

    /**
     * Tries the library once; only if it reports NotYetRegisteredException does it register under
     * the fixed name "AdyenClient" and ask again. When the retry fails, the listener gets an
     * UNEXPECTED_ERROR and null is returned.
     */
    private static AdyenLibraryInterface getRegisteredAdyenLibrary(Context appContext,
                                                                   AdyenRegistrationListener registrationListener) {
        AdyenLibraryInterface adyenLibraryInterface = null;
        try {
            Log.v("Getting the AdyenLib instance");
            adyenLibraryInterface = LibraryReal.getLib();
        } catch (NotYetRegisteredException e) {
            try {
                //We want to try to register ourself to the Adyen lib
                Log.v("NotYetRegisteredException -- Registering the AdyenClient");
                // Registration uses the application context passed in by newInstance.
                LibraryReal.registerLib(appContext, "AdyenClient");
                Log.v("Getting the AdyenLib instance once again");
                adyenLibraryInterface = LibraryReal.getLib();
            } catch (AlreadyRegisteredException registeredError) {
                registrationListener.onError(new AdyenError(AdyenError.Status.UNEXPECTED_ERROR, "App already registered"));
            } catch (NotYetRegisteredException notYetError) {
                registrationListener.onError(new AdyenError(AdyenError.Status.UNEXPECTED_ERROR, "App not yet registered"));
            }
        }
        return adyenLibraryInterface;
    }

    /**
     * Fails with AssertionError, not IllegalArgumentException, when the listener is null; a null
     * currency or payment id fails in buildAdyenTransactionRequest before anything is sent to the
     * library. Every synchronous library failure is reported through paymentListener.onError, not
     * thrown.
     */
    public void doPayment(long amountInSmallestCurrencyUnit, Currency currency, final String autoPaymentId,
                          final PaymentListener paymentListener) {
        if (paymentListener == null) {
            throw new AssertionError("Cannot continue when " + PaymentListener.class.getSimpleName()
                    + " instance is null");
        }

        // Building the request first means invalid arguments throw before any listener is
        // installed or STARTED is reported.
        TransactionRequest transactionRequest = buildAdyenTransactionRequest(amountInSmallestCurrencyUnit,
                currency, autoPaymentId);

        Log.v("Preparing the signature listener");
        // A new signature listener replaces the previous one on the shared library for each
        // payment, so it always forwards to the current paymentListener.
        AdyenSignatureListener signatureListener = new AdyenSignatureListener(paymentListener);
        mAdyenLibrary.setSignatureListener(signatureListener);

        try {
            // Inform the caller about the fact that the payment is starting
            paymentListener.onPaymentProgressStateChanged(PaymentProgressState.STARTED);
            // STARTED has already been reported at this point, so a caller can see STARTED
            // followed by onError when initiateTransaction throws one of the exceptions caught
            // below.
            mAdyenLibrary.initiateTransaction(transactionRequest, new TransactionListener() {
                @Override
                public void onTransactionComplete(CompletedStatus completedStatus, String transactionToken,
                                                  Integer transactionId, Map<String, String> additionalData) {
                    // The completion status is passed on only as its toString() text, together
                    // with the token, id and additional data map as received.
                    AdyenResponse response =
                            new AdyenResponse(completedStatus.toString(), transactionToken, transactionId, additionalData);
                    paymentListener.onPaymentComplete(response);
                }

                // Progress messages from the library are dropped; the caller's progress steps come
                // only from onStateChanged.
                @Override
                public void onProgress(ProcessStatus processStatus, String s) {
                }

                @Override
                public void onStateChanged(TenderStates tenderStates, String subState, Map<String, String> map) {
                    try {
                        // Looked up on every state change, so it reflects the default device and
                        // device list at the time of each callback.
                        String defaultTerminalType = getDefaultTerminalType(mAdyenLibrary);
                        PaymentProgressState paymentProgressState = handleStateChanged(tenderStates, subState, defaultTerminalType);
                        // handleStateChanged returns null for tender states it does not map, and
                        // those are not forwarded.
                        if (paymentProgressState != null) {
                            paymentListener.onPaymentProgressStateChanged(paymentProgressState);
                        }
                    } catch (NoDefaultDeviceException e) {
                        paymentListener.onError(new AdyenError(AdyenError.Status.TRANSACTION_ERROR, "Psp payment error. Default terminal is not set"));
                    }
                }
            });
        } catch (AlreadyProcessingTransactionException e) {
            paymentListener.onError(new AdyenError(AdyenError.Status.TRANSACTION_ERROR, "Psp payment error. Another payment is in progress"));
        } catch (NoDefaultDeviceException e) {
            paymentListener.onError(new AdyenError(AdyenError.Status.TRANSACTION_ERROR, "Psp payment error. Default terminal is not set"));
        } catch (InvalidTransactionRequestException e) {
            paymentListener.onError(new AdyenError(AdyenError.Status.TRANSACTION_ERROR, "Psp payment error. Invalid payment details"));
        } catch (IOException e) {
            // The exception message is appended with no space after the period, e.g. "Psp payment
            // error.timeout" for a message "timeout".
            paymentListener.onError(new AdyenError(AdyenError.Status.BTLE_ERROR, "Psp payment error." + e.getMessage()));
        }
    }

    /**
     * Throws NoDefaultDeviceException when the library has no default device; the only caller
     * turns it into a TRANSACTION_ERROR.
     */
    private String getDefaultTerminalType(AdyenLibraryInterface adyenLibrary) throws NoDefaultDeviceException {
        // type of the last listed device whose name matches the default device's name
        String defaultTerminalType = null;
        // Devices are matched by friendly name, not by device id, so two boarded terminals sharing
        // a name cannot be told apart here.
        String friendlyName = adyenLibrary.getDefaultDeviceInfo().getFriendlyName();
        for (DeviceInfo deviceInfo : adyenLibrary.getDeviceList()) {
            // If no listed device matches, the result is null, which handleStateChanged treats as
            // a terminal that is not "m010". Example: entries (name "T1", type "x") and (name "T1", type "y")
            // with default name "T1" give "y".
            defaultTerminalType = deviceInfo.getFriendlyName().equals(friendlyName) ? deviceInfo.getType() : defaultTerminalType;
        }
        return defaultTerminalType;
    }

    /**
     * The amount is passed through unchanged and the currency is reduced to its ISO 4217 code:
     * 1050 with EUR gives currency "EUR" and value 1050.
     */
    private TransactionRequest buildAdyenTransactionRequest(long amountInSmallestCurrencyUnit, Currency currency,
                                                            String autoPaymentId) {
        if (currency == null) {
            throw new IllegalArgumentException("Currency can not be null");
        }

        if (autoPaymentId == null) {
            throw new IllegalArgumentException("Payment stub can not be null");
        }

        TransactionRequest transactionRequest = new TransactionRequest();
        transactionRequest.setAmountCurrency(currency.getCurrencyCode());
        transactionRequest.setAmountValue(amountInSmallestCurrencyUnit);
        // The payment id becomes the merchant reference of the transaction.
        transactionRequest.setMerchantReference(autoPaymentId);

        // Two tender options are requested: GetAdditionalData and ReceiptHandler.
        List<TenderOptions> tenderOptions = new ArrayList<>();
        tenderOptions.add(TenderOptions.GetAdditionalData);
        tenderOptions.add(TenderOptions.ReceiptHandler);

        transactionRequest.setTenderOptions(tenderOptions);
        return transactionRequest;
    }

    /**
     * Reads nothing from the request; every receipt request gets a response with status Printed.
     */
    private PrintReceiptListener buildIgnoredReceiptListener() {
        return new PrintReceiptListener() {
            @Override
            public PrintReceiptResponse onPrintReceiptRequested(PrintReceiptRequest receiptRequest) {
                PrintReceiptResponse receiptResponse = new PrintReceiptResponse();
                receiptResponse.setStatus(com.adyen.services.posregister.PrintReceiptResponse.Status.Printed);
                return receiptResponse;
            }
        };
    }
    /*==============================================================================================
        Registration
     =============================================================================================*/

    public void registerUserWithAdyen(AdyenCredentials credentials, final AdyenRegistrationListener listener) {
        // Failures come back on two paths: exceptions thrown right away by registerApp, and
        // statuses delivered later to the completion listener. Both end in the same
        // AdyenRegistrationListener.
        try {
            mAdyenLibrary.registerApp(
                    credentials.getMerchantCode(),
                    credentials.getUser(),
                    credentials.getPassword(),
                    new RegistrationCompleteListener() {
                        @Override
                        public void onRegistrationComplete(CompletedStatus completedStatus, AppInfo appInfo,
                                                           String errorMessage) {
                            // Only the status and error message reach the handler; the AppInfo
                            // from the library is not passed on.
                            handleAdyenRegisterAppComplete(completedStatus, errorMessage, listener);
                        }
                    }
            );
        } catch (AppAlreadyRegisteredException e) {
            listener.onError(new AdyenError(AdyenError.Status.UNEXPECTED_ERROR, "Psp registration error. User is already registered"));
        } catch (AlreadyRegisteringAppException e) {
            listener.onError(new AdyenError(AdyenError.Status.UNEXPECTED_ERROR, "Psp registration error. User registration is already in progress"));
        } catch (InvalidRequestException e) {
            listener.onError(new AdyenError(AdyenError.Status.UNEXPECTED_ERROR, "Psp registration error. Invalid request params"));
        }
    }

    /**
     * The null-message default only shows up in the ERROR text, since the other branches build
     * fixed messages; success calls onRegistered with null.
     */
    private void handleAdyenRegisterAppComplete(RegistrationCompleteListener.CompletedStatus completedStatus,
                                                String completeMessage, AdyenRegistrationListener listener) {
        if (completeMessage == null) {
            completeMessage = "No error message";
        }
        switch (completedStatus) {
            case OK:
                listener.onRegistered(null);
                break;
            case ERROR_NONETWORK:
            // No network and no route both map to NETWORK_ERROR with the same text.
            case ERROR_NOROUTE:
                listener.onError(new AdyenError(AdyenError.Status.NETWORK_ERROR, "Psp registration error. No network connection."));
                break;
            case ERROR_BADCREDENTIALS:
                listener.onError(new AdyenError(AdyenError.Status.APP_REGISTRATION_ERROR, "Psp registration error. Invalid credentials"));
                break;
            case ERROR:
                // No space is inserted, so a message "Blocked" gives "Psp registration
                // error.Blocked".
                listener.onError(new AdyenError(AdyenError.Status.APP_REGISTRATION_ERROR, "Psp registration error." + completeMessage));
                break;
            default:
                // Covers any status not listed above, named via name().
                listener.onError(new AdyenError(AdyenError.Status.UNEXPECTED_ERROR, "Psp registration error. Unknown completion status: " + completedStatus.name()));
        }
    }

    /**
     * Calling this with no registered app does nothing and raises nothing.
     */
    public void unregisterCurrentUser() {
        try {
            mAdyenLibrary.unRegisterApp();
        } catch (AppNotRegisteredException e) {
            // not registered, nothing to unregister
        }
    }

    /**
     * Reads the state straight from the library; nothing is cached here.
     */
    public boolean hasRegisteredUser() {
        return mAdyenLibrary.isAppRegistered();
    }

    /*==============================================================================================
    * Adding Devices
    *=============================================================================================*/

    /**
     * @param bluetoothTerminalAddress the Bluetooth address of the terminal.
     * @param preparationListener object that will receive the notifications.
     */
    public void registerDevice(String bluetoothTerminalAddress, final DevicePreparationListener preparationListener) {

        // The Bluetooth address is used as the library device id, and the same id is looked up
        // again in handleAdyenAddDeviceCallback to confirm storage.
        final DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceId(bluetoothTerminalAddress);
        // connection type
        deviceInfo.setConnectionType((short) 2);
        // Any stored device whose device id equals this address is removed before adding. Registering
        // the same terminal again therefore replaces its stored entry rather than keeping both.
        removeTerminal(bluetoothTerminalAddress);
        // The DeviceInfo instance is captured by the add-device listener and handed to the
        // completion handler.
        startAdyenAddDevice(deviceInfo, preparationListener);
    }

    /**
     * Each synchronous failure reports an error first and then disconnects the library's device
     * connection.
     */
    private void startAdyenAddDevice(final DeviceInfo deviceInfo, final DevicePreparationListener preparationListener) {
        try {
            mAdyenLibrary.addDevice(new AddDeviceListener() {

                @Override
                public void onAddDeviceComplete(CompletedStatus completedStatus, String completedMessage,
                                                DeviceData deviceData) {
                    // The DeviceData from the callback is not used; success is judged from the
                    // stored device list instead.
                    handleAdyenAddDeviceCallback(completedStatus, completedMessage, deviceInfo, preparationListener);
                }

                // Intermediate add-device progress is ignored.
                @Override
                public void onProgress(AddDeviceListener.ProcessStatus processStatus, String processMessage) {
                }

            }, deviceInfo);
        } catch (DeviceAlreadyAddedException e) {
            preparationListener.onError(new AdyenError(AdyenError.Status.UNEXPECTED_ERROR, "Psp error. Trying to add the device that is already added."));
            // Disconnect is issued after the error callback, so the listener runs before the
            // connection is dropped.
            mAdyenLibrary.disconnectDevice();
        } catch (AlreadyAddingDeviceException e) {
            preparationListener.onError(new AdyenError(AdyenError.Status.UNEXPECTED_ERROR, "Psp error. Device is already being added."));
            mAdyenLibrary.disconnectDevice();
        } catch (AppNotRegisteredException e) {
            preparationListener.onError(new AdyenError(AdyenError.Status.APP_NOT_REGISTERED_ERROR, "Psp error. Trying to add a device while app is not registered."));
            mAdyenLibrary.disconnectDevice();
        }
    }

    private void handleAdyenAddDeviceCallback(AddDeviceListener.CompletedStatus completedStatus,
                                                     String completeMessage, DeviceInfo originalDevice,
                                                     DevicePreparationListener preparationListener) {
        // An OK status alone does not count as success. The device must also be found in the
        // library's device list by the device id of the DeviceInfo built in registerDevice.
        // Otherwise the caller gets an error instead of onDone.
        boolean isSuccess = AddDeviceListener.CompletedStatus.OK == completedStatus;
        if(isSuccess){

            // The id here is the Bluetooth address given to registerDevice.
            String adyenDeviceId = originalDevice.getDeviceId();
            DeviceInfo deviceInfoFromStorage = getDeviceInfoFromStorage(adyenDeviceId);
            boolean isAddingToCacheCompleted = deviceInfoFromStorage != null;
            if (!isAddingToCacheCompleted) {
                preparationListener.onError(new AdyenError(AdyenError.Status.UNEXPECTED_ERROR, "Psp error. Device is registered but not stored locally."));
            } else {
                Log.d("Board device succeeded : " + deviceInfoFromStorage.getFriendlyName());
                // onDone is called only after the stored entry is found, so a caller can select
                // this address as default right away.
                preparationListener.onDone();
            }
        } else{
             // Any status other than OK goes to the error mapper.
             handleAdyenAddDeviceError(completedStatus, completeMessage, preparationListener);
        }
    }

    /**
     * Maps each failing add-device status to an AdyenError and always ends with onError. A null
     * message becomes "No error message" so the texts never end in "null".
     */
    private void handleAdyenAddDeviceError(AddDeviceListener.CompletedStatus completedStatus, String completeMessage,
                                           DevicePreparationListener preparationListener) {
        if (completeMessage == null) {
            completeMessage = "No error message";
        }
        AdyenError adyenError;
        switch (completedStatus) {
            case OK:
                // OK is never routed here by handleAdyenAddDeviceCallback, so reaching this branch
                // means a caller passed a success status.
                throw new AssertionError("Cannot generate error from OK status");

            case ERROR_IDENTIFY:
                adyenError = new AdyenError(AdyenError.Status.TERMINAL_ERROR,
                        "Boarding with psp failed. Can not identify the terminal: " + completeMessage);
                break;

            case ERROR_REGISTER:
                adyenError = new AdyenError(AdyenError.Status.TERMINAL_ERROR,
                        "Boarding with psp failed. Can not register the terminal: " + completeMessage);
                break;

            case ERROR_VERIFY:
            // Verification and both sync failures share one "configure" message, so the status
            // name is lost in the text.
            case ERROR_SYNCACTION:
            case ERROR_SYNCDEVICE:
                adyenError = new AdyenError(AdyenError.Status.TERMINAL_ERROR,
                        "Boarding with psp failed. Can not configure the terminal: " + completeMessage);
                break;

            case ERROR_NONETWORK:
            case ERROR_NOROUTE:
            // A timeout is grouped with no network and no route as NETWORK_ERROR.
            case TIMEOUT:
                adyenError = new AdyenError(AdyenError.Status.NETWORK_ERROR,
                        "Boarding with psp failed. No network connection: " + completeMessage);
                break;

            case ERROR:
                adyenError = new AdyenError(AdyenError.Status.TERMINAL_ERROR,
                        "Boarding with psp failed: " + completeMessage);
                break;

            default:
                // Unlisted statuses are reported as UNEXPECTED_ERROR with the status name, e.g.
                // "Unknown status: CANCELLED" for a status with that name.
                adyenError = new AdyenError(AdyenError.Status.UNEXPECTED_ERROR, "Boarding with psp failed. Unknown status: " + completedStatus.name());
        }

        preparationListener.onError(adyenError);
    }

    /*==============================================================================================
    * Default device
    *=============================================================================================*/
    public AdyenTerminalData getDefaultTerminal() {
        // null covers both cases: the library throwing NoDefaultDeviceException and the library
        // returning null.
        AdyenTerminalData defaultTerminal = null;
        try {
            DeviceInfo defaultDeviceInfo = mAdyenLibrary.getDefaultDeviceInfo();
            if (defaultDeviceInfo != null) {
                // toAdyenTerminal throws NullPointerException if the stored default lacks an id or
                // name.
                defaultTerminal = toAdyenTerminal(defaultDeviceInfo);
            }
        } catch (NoDefaultDeviceException e) {
            // defaultTerminal remains null
        }
        return defaultTerminal;
    }

    /**
     * A null list gives an empty set, and null entries are skipped. The result is unmodifiable, so
     * callers cannot add to it.
     */
    public Set<AdyenTerminalData> getBoardedTerminals() {
        List<DeviceInfo> deviceInfoList = mAdyenLibrary.getDeviceList();
        Set<AdyenTerminalData> terminalHashSet = new HashSet<>();
        if (deviceInfoList != null) {
            for (DeviceInfo deviceInfo : deviceInfoList) {
                if (deviceInfo != null) {
                    terminalHashSet.add(toAdyenTerminal(deviceInfo));
                }
            }
        }
        return Collections.unmodifiableSet(terminalHashSet);
    }

    /**
     * Throws IllegalStateException on hardware without Bluetooth. Only devices that pass three
     * filters are returned: the name prefix check in isMiuraDevice, the bonded state, and presence
     * in the library's device list.
     */
    public Set<MiuraTerminal> getPairedMiuraDevices() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            throw new IllegalStateException("Default bluetooth adapter is null. This device doesn't have Bluetooth");
        }
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        Set<MiuraTerminal> miuraDevices = new HashSet<>();

        for (BluetoothDevice device : pairedDevices) {
            boolean isPaired = device.getBondState() == BluetoothDevice.BOND_BONDED;
            // isTerminalBoarded reads the whole device list again for each candidate device, so
            // the cost grows with bonded devices times boarded terminals.
            if (isMiuraDevice(device) && isPaired && isTerminalBoarded(device.getAddress())) {
                miuraDevices.add(new MiuraTerminal(
                        device.getName(),
                        device.getAddress(),
                        MiuraTerminalUtils.getReaderTypeByName(device.getName()),
                        false));
            }
        }
        return Collections.unmodifiableSet(miuraDevices);
    }

    /**
     * Unbonds every bonded device whose name passes isMiuraDevice, whether or not it is boarded
     * with the library; library device entries are left untouched.
     */
    public void clearPairedMiuraDevices() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            throw new IllegalStateException("Default bluetooth adapter is null. This device doesn't have Bluetooth");
        }
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            if (isMiuraDevice(device)) {
                try {
                    Log.v("Removing bond for Miura device "
                            + device.getName()
                            + " - " + device.getAddress());
                    // removeBond is looked up by reflection; any failure, including a missing
                    // method, is only logged and the loop continues with the next device.
                    Method removeBond = BluetoothDevice.class.getMethod("removeBond");
                    removeBond.invoke(device);
                } catch (Exception ex) {
                    Log.e(ex.toString());
                }
            }
        }
    }

    /**
     * Because it goes through getPairedMiuraDevices, this is true only for a bonded, Miura-named
     * and boarded device, and it throws when the hardware has no Bluetooth.
     */
    private boolean isMiuraDevicePaired(String deviceAddress) {
        Set<MiuraTerminal> pairedDevices = getPairedMiuraDevices();
        boolean isPaired = false;
        for (MiuraTerminal device : pairedDevices) {
            if (device.getAddress().equals(deviceAddress)) {
                isPaired = true;
                break;
            }
        }
        return isPaired;
    }

    /**
     * Compares the terminal id, which is the library device id, with the address, so it relies on
     * registerDevice having used the Bluetooth address as the id.
     */
    protected boolean isTerminalBoarded(String deviceAddress) {
        Set<AdyenTerminalData> boardedTerminals = getBoardedTerminals();
        boolean hasTerminal = false;
        for (AdyenTerminalData adyenTerminal : boardedTerminals) {
            if (adyenTerminal.getId().equals(deviceAddress)) {
                hasTerminal = true;
                break;
            }
        }
        return hasTerminal;
    }

    /**
     * An id not found in the device list is a no-op; an UnknownDeviceIdException from the library
     * is logged, not rethrown.
     */
    public void removeTerminal(String terminalId) {
        DeviceInfo deviceInfo = getDeviceInfoFromStorage(terminalId);
        if (deviceInfo != null) {
            try {
                mAdyenLibrary.removeDevice(deviceInfo);
            } catch (UnknownDeviceIdException e) {
                Log.e("Unknown device id " + terminalId, e);
            }
        }
    }

    /**
     * Delegates without extra checks; the address must already be boarded or the listener gets an
     * error.
     */
    public void setDefaultTerminalByDeviceAddress(final String deviceAddress,
                                                  final AdyenClient.DefaultDeviceSelectionListener listener) {
        setAdyenDefaultTerminalById(deviceAddress, listener);
    }

    /**
     * Returns the default device id only when that device also passes isMiuraDevicePaired;
     * otherwise, or with no default device, it logs and returns null. The default device is read
     * from the library up to three times.
     */
    public String getAddressDefaultDevice(){
        try {
            if(this.isMiuraDevicePaired(mAdyenLibrary.getDefaultDeviceInfo().getDeviceId())){
                Log.v("Default device name is " + mAdyenLibrary.getDefaultDeviceInfo().getFriendlyName());
                return mAdyenLibrary.getDefaultDeviceInfo().getDeviceId();
            }
        } catch (NoDefaultDeviceException e) {
            e.printStackTrace();
        }
        Log.d("No default device found");
        return null;
    }

    /**
     * Order matters: the device must be found in storage, any other connected default is
     * disconnected, then the new one is connected, stored as default and asked for its identity.
     * The listener hears the final outcome from the identity task.
     */
    private void setAdyenDefaultTerminalById(final String deviceAddress,
                                             final AdyenClient.DefaultDeviceSelectionListener listener) {
        DeviceInfo deviceInfo = getDeviceInfoFromStorage(deviceAddress);
        if (deviceInfo == null) {
            listener.onError("Psp error. Device can not be found in a local storage");
        } else {
            try {
                DeviceInfo defaultDeviceInfo = mAdyenLibrary.getDefaultDeviceInfo();
                // A disconnect happens only when a different device is the current default;
                // re-selecting the same address keeps the existing connection.
                if (defaultDeviceInfo != null && !defaultDeviceInfo.getDeviceId().equals(deviceAddress)) {
                    mAdyenLibrary.disconnectDevice();
                }
            } catch (NoDefaultDeviceException e) {
                // Do nothing
            }

            try {
                // Auto-connect is switched on for the chosen device, and the library's own
                // listener call is turned off for this connect.
                final boolean shouldEnableAutoConnect = true;
                final boolean invokeListener = false;
                mAdyenLibrary.connectDevice(deviceInfo, shouldEnableAutoConnect, invokeListener);
                // The default is set only after connectDevice returns without an exception, so an
                // IOException leaves the previous default in place.
                mAdyenLibrary.setDefaultDeviceInfo(deviceInfo);
                startAdyenGetIdentityTask(deviceInfo, listener);
            } catch (UnknownDeviceIdException e) {
                // ignored
            } catch (IOException e) {
                listener.onError("Setting default terminal failed. IOException, can not connect.");
            }
        }
    }

    /**
     * Reports the library's connection state, which is not checked against which device is the
     * default.
     */
    public boolean isDefaultTerminalConnected() {
        return mAdyenLibrary.isConnected();
    }

    /**
     * The null check guards the identity request; setAdyenDefaultTerminalById only passes a device
     * found in storage.
     */
    private void startAdyenGetIdentityTask(DeviceInfo deviceInfo,
                                           final AdyenClient.DefaultDeviceSelectionListener listener) {
        if (deviceInfo == null) {
            throw new AssertionError("Device info can not be null");
        }

        mAdyenLibrary.getTerminalIdentity(new AddDeviceListener() {
            @Override
            public void onAddDeviceComplete(CompletedStatus updateStatus, String s, DeviceData deviceData) {
                // Only OK counts as success; every other status is reported with its toString()
                // text.
                if (updateStatus == CompletedStatus.OK) {
                    listener.onComplete();
                } else {
                    listener.onError("Add device failed with status " + updateStatus.toString());
                }
            }

            @Override
            public void onProgress(ProcessStatus processStatus, String s) {
            }
        }, deviceInfo, false, false);
    }

    private DeviceInfo getDeviceInfoFromStorage(String adyenDeviceId) {
        // The list is read fresh from the library on each call.
        List<DeviceInfo> devices = mAdyenLibrary.getDeviceList();
        if (devices != null) {
            for (DeviceInfo device : devices) {
                // Returns the first entry whose device id equals the id. Returns null when the list is
                // null or nothing matches.
                if (device.getDeviceId().equals(adyenDeviceId)) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * The check and the enable both run later on the main thread, so the change has not happened
     * yet when this method returns, and calling it twice does not enable twice.
     */
    public void enableBtEagerConnection() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mAdyenLibrary.isEagerConnectionEnabled()) {
                    mAdyenLibrary.enableEagerConnection();
                }
            }
        });
    }

    /**
     * The mirror of enableBtEagerConnection: it is posted to the main looper and only disables
     * when the setting is currently on.
     */
    public void disableBtEagerConnection() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdyenLibrary.isEagerConnectionEnabled()) {
                    mAdyenLibrary.disableEagerConnection();
                }
            }
        });
    }

    /**
     * Cancelling with no transaction running only logs an error.
     */
    public void cancelCurrentTransaction() {
        try {
            mAdyenLibrary.cancelTransaction();
        } catch (NotProcessingTransactionException e) {
            Log.e("Failed to cancel transaction", e);
        }
    }

    /**
     * A fixed string; it is not read from the library.
     */
    public final String getLibraryVersion() {
        return "v1.11p24";
    }

    /**
     * Fails with NullPointerException when the id or friendly name is missing; API version, OS
     * version and type are copied as they are and may be null.
     */
    private AdyenTerminalData toAdyenTerminal(DeviceInfo deviceInfo) {
        String id = deviceInfo.getDeviceId();
        String name = deviceInfo.getFriendlyName();

        if (id == null) {
            throw new NullPointerException("Device id can not be null");
        }
        if (name == null) {
            throw new NullPointerException("Name can not be null");
        }

        return new AdyenTerminalData(
                id,
                name,
                deviceInfo.getApiVersion(),
                deviceInfo.getOsVersion(),
                deviceInfo.getType()
        );
    }

    /**
     * Lowercasing with Locale.ENGLISH makes the prefix test independent of the device locale:
     * "Adyen-123" becomes "adyen-123" and matches, "PAYLEVEN 9" becomes "payleven 9" and matches.
     * Devices with no name never match.
     */
    private boolean isMiuraDevice(BluetoothDevice device) {
        return device.getName() != null &&
                (device.getName().toLowerCase(Locale.ENGLISH).startsWith("payleven")
                        || device.getName().toLowerCase(Locale.ENGLISH).startsWith("adyen"));
    }

    /**
     * Translates a library tender state into the caller's progress step, or returns null for
     * states not listed, which doPayment then does not forward.
     */
    private PaymentProgressState handleStateChanged(TenderStates tenderStates, String subState, String defaultTerminalType) {
        PaymentProgressState state = null;
        switch (tenderStates) {
            case TENDER_CREATED:
                // no insert-card request for M010 terminals
                if (!"m010".equalsIgnoreCase(defaultTerminalType)) {
                    state = PaymentProgressState.REQUEST_INSERT_CARD;
                }
                break;
            case PROCESSING_TENDER:
                // Sub-states are compared case-insensitively: "Present.Card" gives
                // REQUEST_PRESENT_CARD, and any other sub-state leaves state null.
                if (subState.equalsIgnoreCase("present.card")) {
                    state = PaymentProgressState.REQUEST_PRESENT_CARD;
                } else if (subState.equalsIgnoreCase("insert.card")) {
                    state = PaymentProgressState.REQUEST_INSERT_CARD;
                }
                break;
            case CARD_INSERTED:
                state = PaymentProgressState.CARD_INSERTED;
                break;
            case WAIT_FOR_PIN:
                state = PaymentProgressState.REQUEST_ENTER_PIN;
                break;
            case PIN_ENTERED:
                state = PaymentProgressState.PIN_ENTERED;
                break;
            case BEEP_OK:
                state = PaymentProgressState.CONTACTLESS_BEEP_OK;
                break;
            case BEEP_ALERT:
                state = PaymentProgressState.CONTACTLESS_BEEP_FAILED;
                break;
            case SWIPE_CARD:
                state = PaymentProgressState.REQUEST_SWIPE_CARD;
                break;
        }
        return state;
    }
}
