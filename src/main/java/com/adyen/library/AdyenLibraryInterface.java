package com.adyen.library;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;

import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.library.callbacks.AdditionalDataListener;
import com.adyen.library.callbacks.DynamicCurrencyConversionListener;
import com.adyen.library.callbacks.GratuityListener;
import com.adyen.library.callbacks.PinDigitEnteredListener;
import com.adyen.library.callbacks.PrintReceiptListener;
import com.adyen.library.callbacks.ReferralListener;
import com.adyen.library.callbacks.SignatureListener;
import com.adyen.library.callbacks.TerminalConnectionListener;
import com.adyen.library.exceptions.AlreadyAddingDeviceException;
import com.adyen.library.exceptions.AlreadyProcessingTransactionException;
import com.adyen.library.exceptions.AlreadyRegisteringAppException;
import com.adyen.library.exceptions.AppAlreadyRegisteredException;
import com.adyen.library.exceptions.AppNotRegisteredException;
import com.adyen.library.exceptions.DeviceAlreadyAddedException;
import com.adyen.library.exceptions.EagerConnectionMisuseException;
import com.adyen.library.exceptions.InvalidReceiptTypeException;
import com.adyen.library.exceptions.InvalidRequestException;
import com.adyen.library.exceptions.InvalidTransactionRequestException;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotAddingDeviceException;
import com.adyen.library.exceptions.NotProcessingTransactionException;
import com.adyen.library.exceptions.StaffMemberNotFoundException;
import com.adyen.library.exceptions.UnknownDeviceIdException;
import com.adyen.services.posregister.Receipt;

import java.io.IOException;
import java.util.List;

/**
 * The library's entry point. Its checked exceptions set the calling rules: most device and payment
 * calls need a registered app, and registration, adding a device and a transaction each allow only
 * one run at a time.
 */
public interface AdyenLibraryInterface {

    /**
     * A compile-time constant, so its text is copied into classes compiled against it, and they
     * keep the old value until they are rebuilt.
     */
    String VERSION = "1.11p24";

	/**
	 * Interface fields are implicitly public static final, so these keys are also inlined into
	 * callers. A change to their text does not reach code compiled earlier.
	 */
	String TERMINAL_CONNECTION_STATUS = "terminalConnectionStatus";
	String TERMINAL_CONNECTION_RETRY_COUNTER = "terminalConnectionRetryCounter";
	String TERMINAL_CONNECTION_EAGER_RETRY_COUNTER = "terminalConnectionEagerRetryCounter";
	String TERMINAL_CONNECTION_MESSAGE = "terminalConnectionMessage";
	
	/** Register an app with the Adyen Library.
     *
     * @param appName the name of the application using the library
     * @param appId the identifier of the application
     * @param appSecret a secret
     * @param callback a callback to retrieve the outcome of the register operation.
     * @throws AppAlreadyRegisteredException if the app is already registered. To re-register the app you should first unRegister the app by calling {@link #unRegisterApp()}
     * @throws AlreadyRegisteringAppException if the app is already in the process of being registered.
     * @throws InvalidRequestException when one ore more of the parameters is not valid.
     */
    void registerApp(String appName, String appId, String appSecret, RegistrationCompleteListener callback) 
    		throws AppAlreadyRegisteredException, AlreadyRegisteringAppException, InvalidRequestException;

    /** unregister a previously registered app.
     *
     */
    void unRegisterApp() throws AppNotRegisteredException;

    /** Scan for available bluetooth devices nearby.
     *
     * @param callback a callback to retrieve triggered events from the scanning.
     */
    void scanAvailableBtDevices(BtScanListener callback);

    /** Scan for already known bluetooth devices.
     *
     * @param callback a callback to retrieve triggered events from the scanning.
     */
    void scanKnownBtDevices(BtScanListener callback) throws AppNotRegisteredException;

    /**
     * Stop scanning for bluetooth devices.
     */
    void stopScanBtDevices();

    /**
     * Add a device.
     *  @param callback a callback to retrieve the outcome of the add device operation.
     * @param deviceInfo a parcelable view of this device.
     */
    void addDevice(AddDeviceListener callback, DeviceInfo deviceInfo) 
    		throws DeviceAlreadyAddedException, AlreadyAddingDeviceException, AppNotRegisteredException;
    
    /**
     * Cancel adding a device.
     */
    void cancelAddDevice() throws NotAddingDeviceException;

    
    /**
     * Call this to check if there is a new configuration available for this device.
     */
    void checkConfigUpdateAvailable();

    /**
     * Retrieve a list of devices.
     * @return a list of devices
     */
    List<DeviceInfo> getDeviceList();

    /**
     * Retrieve a list of devices.
     * @param forceRefresh force a refresh of available devices.
     * @return a list of devices
     */
    List<DeviceInfo> getDeviceList(boolean forceRefresh);

    /**
     * Retrieve the device info representing the default device to use.
     * @return the device info if set as the default device.
     * @throws NoDefaultDeviceException when no default device is set.
     */
    DeviceInfo getDefaultDeviceInfo() throws NoDefaultDeviceException;

    /**
     * Set the default device info to use for all communications.
     */
    void setDefaultDeviceInfo(DeviceInfo info) throws UnknownDeviceIdException;

    /**
     * Remove the device info from the library.
     */
    void removeDevice(DeviceInfo deviceInfo) throws UnknownDeviceIdException;

    /**
     * Set the {@link ReferralListener}. This listener will notify the caller when a referral is requested.
     */
    void setReferralListener(ReferralListener listener);

    /**
     * Set the {@link TerminalConnectionListener}. This listener will be notified of the status of the connection
     * with the terminal.
     */
    void registerTerminalConnectionListener(TerminalConnectionListener connectionListener);

    /**
     * Takes no listener argument, so it clears the registered listener rather than a chosen one.
     */
    void unregisterTerminalConnectionListener();

    /**
     * Set the {@link DynamicCurrencyConversionListener}. This listener will notify the caller when the Pos needs to present currency conversion options.
     */
    void setDynamicCurrencyConversionListener(DynamicCurrencyConversionListener DccListener);

    /**
     * Set the {@link SignatureListener}. This listener will notify the caller when signature is required to complete a transaction.
     */
    void setSignatureListener(SignatureListener signatureListener);

    /**
     * Set the {@link PrintReceiptListener}. This listener will notify the caller of any receipts that should be printed.
     */
    void setPrintReceiptListener(PrintReceiptListener receiptListener);

    /**
     * Set the {@link AdditionalDataListener}. This listener will notify the caller of any additional information that might be provided with the result of the transaction.
     */
    void setAdditionalDataListener(AdditionalDataListener additionalDataListener);

    /**
     * Set the {@link GratuityListener}. This listener will allow the caller to implement tip support.
     */
    void setGratuityListener(GratuityListener gratuityListener);

    /**
     * Set the {@link PinDigitEnteredListener}. This listener will notify the caller of each Numeric key pressed in the Pos PIN Pad
     */
    void setPinDigitEnteredListener(PinDigitEnteredListener pinDigitEnteredListener);

    /**
     * Create a payment on the paymentservice.
     */
    void initiateTransaction(TransactionRequest request, TransactionListener callback) throws InvalidTransactionRequestException, AlreadyProcessingTransactionException,
            NoDefaultDeviceException, IOException;

    /**
     * Create a MOTO payment on the paymentservice.
     */
    void initiateTransaction(MotoTransactionRequest request, TransactionListener callback) throws InvalidTransactionRequestException,
            IOException;

    /**
     * Cancels the current or pending transaction.
     */
    void cancelTransaction() throws NotProcessingTransactionException;

    /**
     * Cancel the lingering timeout.
     */
    void cancelLingerTimeout();

    /**
     * Start the lingering timeout.
     * @param lingeringTimeout the timeout value
     */
    void startLingerTimeout(long lingeringTimeout);

    /**
     * Schedule a refund on the paymentservice using a previous payment tenderReference as a reference.
     */
    void scheduleRefund(RefundData refundData, RefundCompleteListener callback) throws InvalidRequestException;

    /**
     * Get the library version.
     * @return the version
     */
    String getVersion();

    /**
     * Get if the app is registered.
     * @return if the app is registered
     */
    boolean isAppRegistered();

    /**
     * Connect the default device.
     */
    public void connectDevice() throws IOException, NoDefaultDeviceException;
    
    /**
     * @param deviceInfo The device to connect.
     * @param enableRetry Enables the retry mechanism.
     */
    public void connectDevice(DeviceInfo deviceInfo, boolean enableRetry, boolean keepAlive) throws IOException;

    /**
     * Disconnect a device that is currently not in use.
     */
    public void disconnectDevice();

    /**
     * Force disconnection of the current device.
     */
    public void disconnectDevice(boolean clearConnectionErrors) throws EagerConnectionMisuseException;

    /**
     * Check a device is connected.
     * @return true if connected
     */
    public boolean isConnected();

    /**
     * @return a string representing the app name configured in the library.
     */
    public String getAppName();

    /**
     * @return the log content as a string
     * @param logType 
     */
    public String getLogs(LogEvent.LogType logType);

    /**
     * Set the maximum amount of transactions to store on the local device.
     * @param maxTransactions
     */
    public void setMaxTransactions(int maxTransactions);

    /**
     * Get list of all Payments.
     * @return list of Payments
     */
    public List<Payment> getPayments();

    /**
     * Get Payment object based on tenderReference.
     * @param tenderReference of Payment
     * @return Payment object
     */
    public Payment getPaymentByTenderReference(String tenderReference);

    /** Get a list of receipts for a given tenderReference and receiptType
     * @param tenderReference
     * @param receiptType a valid receipt type
     * @return the list of receipts
     * @throws InvalidReceiptTypeException if the receiptType is invalid.
     */
    public List<Receipt> getReceipts(String tenderReference, ReceiptType receiptType) throws InvalidReceiptTypeException;

    /**
     * Sync the log event queue with the Adyen backend.
     */
    public void syncLogs();

    /**
     * Set the servermode to be Local (client side processing) or Server (server side processing).
     * @param mode the mode to set
     */
    void setServerMode(ServerMode mode);

    /**
     * Returns the servermode
     * @return ServerMode
     */
    ServerMode getServerMode();

    /** Get the supported currencies
     * @return list of supported currencies
     */
    public List<String> getCurrencies() throws AppNotRegisteredException;

    /**
     * Reports only through the AddDeviceListener callback. It returns nothing and, unlike
     * addDevice, declares no checked exceptions, so an unregistered app or a device that is
     * already added is not signalled by an exception here.
     */
    public void getTerminalIdentity(AddDeviceListener callback, DeviceInfo deviceInfo, boolean keepConnection, boolean enableRetry);

    /** Initiate a PSP device synchronization.
     * @param callback
     * @throws AppNotRegisteredException
     * @throws IOException
     */
    public void initiatePspSync(PspSyncListener callback) throws AppNotRegisteredException, IOException, NoDefaultDeviceException;
    
    /**
     * Declares no exception, unlike cancelTransaction, so calling it with no sync running is not
     * signalled by a checked exception.
     */
    public void cancelPspSync();
    
    /**
     * @return whether the device needs a PSP sync
     */
    public boolean needsToSyncDevice();


    /**
     * @return the offline status
     */
	public String getOffline();

    /** Enable the eagerConnection feature. It is disabled again with {@link #disableEagerConnection()}.
     */
	public void enableEagerConnection();
	
    /** Disable the eagerConnection feature.
     */
	public void disableEagerConnection();

    /**
     * Trigger the terminal(order) refresh on the linked device
     */
    public void triggerTerminalUpdate();
    
    /** 
     * @return true if a PSP device synchronization is in progress
     */
    public boolean isPspSyncRunning();
    
    /** 
     * @return true if a transaction is in progress
     */
    public boolean isTransactionRunning();
    
    /**
     * @return if adding a device is in progress
     */
    public boolean isDeviceRegistrationRunning();

    /**
     * @return if discovery is still running
     */
    public boolean isDiscovering();

    /**
     * @return is eager connection enabled
     */
	public boolean isEagerConnectionEnabled();

    /**
     * The staff calls below identify an existing member by staff number together with PIN.
     */
    public StaffMember retrieveAdmin();

    /**
     * StaffMemberNotFoundException is declared for the case where no member matches the number and
     * PIN pair.
     */
    public StaffMember retrieveStaffMember(long staffNumber, String pin) throws StaffMemberNotFoundException;

    public List<StaffMember> retrieveStaffMembers();

    /**
     * SQLiteConstraintException is unchecked, so the compiler does not force callers to handle an
     * insert that the database rejects.
     */
    public void addStaffMember(StaffMember staffMember) throws SQLiteConstraintException;

    /**
     * staffNumber and pin select the member to replace. Unlike retrieveStaffMember, no checked
     * exception reports a pair that matches no one.
     */
    public void updateStaffMember(StaffMember staffMember, long staffNumber, String pin);

    /**
     * As with updateStaffMember, a number and PIN that match no one are not reported by a checked
     * exception.
     */
    public void removeStaffMember(long existingStaffNumber, String pin);

    /**
     * Retrieve the Android Context used by the adyen library
     * @return The Context for the library
     */
    public Context getContext();

    boolean isCancelTransactionRequested();

    public String getMerchantAccountCode();
    
    /**
     * @param enable whether or not the PSP reference should be printed
     */
    public void printPspReference(boolean enable);


}
