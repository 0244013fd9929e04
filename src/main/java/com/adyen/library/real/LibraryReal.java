/*
 * Implements the library interface as one process-wide instance that maps app calls onto stored
 * preferences, database tables, connection helpers and background tasks. registerLib must run
 * first, because it creates the instance, stores the Context and app name that every instance
 * method relies on, and installs a global crash logger; getLib returns that instance or throws.
 * Registration, refunds, payments, PSP sync and device identification run in tasks started here,
 * and the task references are kept so the is-running checks can read their status. The default
 * device is cached in a field and also saved in device preferences as an "id|name|type" string,
 * which is resolved against the known-devices table whenever the cache is empty. Connection
 * changes travel as local "terminalConnectionStatus" broadcasts, which a receiver turns into
 * TerminalConnectionListener calls, and a static handler disconnects the device once a linger
 * delay passes while the Bluetooth link is idle.
 */
package com.adyen.library.real;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;

import com.adyen.adyenpos.DAO.DbAdapter;
import com.adyen.adyenpos.DAO.InitiatedTransactionDAO;
import com.adyen.adyenpos.DAO.KnownDevicesDAO;
import com.adyen.adyenpos.DAO.LogDAO;
import com.adyen.adyenpos.DAO.ReceiptDAO;
import com.adyen.adyenpos.DAO.StaffManagementDAO;
import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.DAO.util.DatabaseOperationsEnum;
import com.adyen.adyenpos.DAO.util.TableNames;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.registrationapi.RegistrationData;
import com.adyen.adyenpos.service.TerminalConfigUpdateIntentService;
import com.adyen.adyenpos.service.TerminalConnectIntentService;
import com.adyen.adyenpos.transactionapi.MotoTransactionData;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunIdentifyPaymentDevice;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem;
import com.adyen.adyenpos.util.JsonCommunicationEvents;
import com.adyen.library.AddDeviceListener;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.ApplicationVersionPaymentDevice;
import com.adyen.library.BtScanListener;
import com.adyen.library.DeviceInfo;
import com.adyen.library.LogEvent;
import com.adyen.library.MotoTransactionRequest;
import com.adyen.library.Payment;
import com.adyen.library.PspSyncListener;
import com.adyen.library.ReceiptType;
import com.adyen.library.RefundCompleteListener;
import com.adyen.library.RegistrationCompleteListener;
import com.adyen.library.ServerMode;
import com.adyen.library.StaffMember;
import com.adyen.library.TransactionListener;
import com.adyen.library.TransactionRequest;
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
import com.adyen.library.exceptions.AlreadyRegisteredException;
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
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.exceptions.StaffMemberNotFoundException;
import com.adyen.library.exceptions.UnknownDeviceIdException;
import com.adyen.library.real.tasks.AppRegistrationTask;
import com.adyen.library.real.tasks.DeviceInfoTask;
import com.adyen.library.real.tasks.DeviceRegistrationTask;
import com.adyen.library.real.tasks.DeviceSyncTask;
import com.adyen.library.real.tasks.DiagnoseSyncTask;
import com.adyen.library.real.tasks.LogSyncTask;
import com.adyen.library.real.tasks.MotoPaymentTask;
import com.adyen.library.real.tasks.PspSyncTask;
import com.adyen.library.real.tasks.RefundPaymentTask;
import com.adyen.library.real.tasks.RefundPosPaymentTask;
import com.adyen.library.real.tasks.TransactionTask;
import com.adyen.library.util.BTUtil;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.posregister.CreateTenderRequest;
import com.adyen.services.posregister.Receipt;
import com.adyen.services.posregistersync.BatchSync;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.services.posregistersync.ExistingGenericConfigItem;
import com.adyen.services.posregistersync.TransactionItem;
import com.adyen.util.Text;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Main entry point for integrating an Adyen POS solution
 */
public class LibraryReal implements AdyenLibraryInterface {
	/**
	 * Message code shared by startLingerTimeout, the handler's switch and cancelLingerTimeout's
	 * removeMessages, so all three must use this same value.
	 */
	private static final int LINGER_MESSAGE = 1;

	private static final String tag = "adyen-lib-" + LibraryReal.class.getSimpleName();
	
    /**
     * Handler that was the JVM default before registerLib replaced it; sUncaughtExceptionHandler
     * forwards to it so the platform's usual crash handling still runs after logging.
     */
    private static Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
    
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that first initializes this class. Being static, it outlives any instance and reaches the
	 * library through the static lib field.
	 */
	private static Handler lingerTimeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LINGER_MESSAGE:
				// Disconnect only when the Bluetooth connection is idle. Passing false keeps the
				// saved default device so it can be reconnected later. When eager connection is
				// enabled, that call still disconnects and then throws, and the exception is only
				// logged here.
				if (!BtConnection.isBusy()) {
					LogDiagnose.logInfo(tag, "Linger timeout elapsed, disconnecting device", true);
					try {
						lib.disconnectDevice(false);
					} catch (EagerConnectionMisuseException e) {
						Log.e(tag, "", e);
					}
				} else {
					LogDiagnose.logInfo(tag, "Linger timeout elapsed: BTconnection is busy",  true);
					LogDiagnose.logInfo(tag, "re issuing Linger timeout: " + msg.obj,  true);
					// msg.obj is the Long delay boxed by startLingerTimeout, and the same delay is
					// posted again. For example, with 30000 ms the busy check repeats every 30 s
					// until the link is free or cancelLingerTimeout removes the message.
					lingerTimeoutHandler.sendMessageDelayed(lingerTimeoutHandler.obtainMessage(LINGER_MESSAGE, msg.obj), (Long)msg.obj );
				}
				break;
			}
		};
	};

	/**
	 * The single instance, null until registerLib. The linger handler and several instance methods
	 * call through it.
	 */
	private static AdyenLibraryInterface lib = null;
	/**
	 * Process-wide handler that turns the throwable's stack trace into a string, stores it as an
	 * EXCEPTION diagnose event with the current timestamp, and then passes control to the previous
	 * handler.
	 */
	private static Thread.UncaughtExceptionHandler  sUncaughtExceptionHandler =
	        new Thread.UncaughtExceptionHandler () {
	            @Override
	            public void uncaughtException(Thread t, Throwable e) {

	                StringBuffer errors = new StringBuffer();

	                // A null throwable leaves the buffer empty, so an empty message is logged and
	                // the previous handler is still called.
	                if (e != null) {
	                    StringWriter sw = new StringWriter();
	                    PrintWriter pw = new PrintWriter(sw);
	                    e.printStackTrace(pw);
	                    errors.append(sw.toString());
	                }

	                Util.logDiagnose(errors.toString(), tag, DiagnoseSyncRequest.EventType.EXCEPTION,  false,
	                        LogDiagnose.getTimestamp());

	                if (defaultUncaughtExceptionHandler != null) {
	                    defaultUncaughtExceptionHandler.uncaughtException(t, e);
	                }
	            }
	        };

	/**
	 * Synchronized so two concurrent callers cannot both see null and create two instances. Any
	 * later call throws AlreadyRegisteredException, and the context and app name stay those of the
	 * first caller. The fields are filled before lib is published so getLib never returns a
	 * half-built instance.
	 */
	public static synchronized void registerLib(Context theContext, String appName) throws AlreadyRegisteredException {
		if (lib == null) {
			LibraryReal lrTemp = new LibraryReal();
			lrTemp.context = theContext;
			lrTemp.appName = appName;
			lib = lrTemp;
            
            // The current default handler must be captured before it is replaced, otherwise the
            // chaining in sUncaughtExceptionHandler would call itself or nothing. This runs once
            // per process because a second registerLib throws first.
            defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(sUncaughtExceptionHandler);

			LogDiagnose.logEvent(tag, String.format("Lib registered by app: %s", appName), DiagnoseSyncRequest.EventType.LIB_STARTED, false);
		} else {
			throw new AlreadyRegisteredException();
		}
	}
	
	/**
	 * Reads the static field without locking and throws NotYetRegisteredException until
	 * registerLib has completed.
	 */
	public static AdyenLibraryInterface getLib() throws NotYetRegisteredException {
		if (lib != null) {
			return lib;
		} else {
			throw new NotYetRegisteredException();
		}
	}
    
	/**
	 * Last known connection state. isConnected writes it, directly for connection type 2 and later
	 * from a background task for type 1, and returns it.
	 */
	boolean connected = false;
	/**
	 * In memory only and false at start. It decides whether disconnectDevice(false) throws, and it
	 * is toggled by enableEagerConnection and disableEagerConnection.
	 */
	private boolean eagerConnectionEnabled = false;
	/**
	 * References to the last started tasks. The is-running checks compare their status with
	 * RUNNING, so a task still queued (PENDING) or already finished does not count as running.
	 */
	private TransactionTask txTask = null;
	private MotoPaymentTask motoPaymentTask = null;
	private AsyncTask<TransactionData, Pair<AddDeviceListener.ProcessStatus, String>, Pair<AddDeviceListener.CompletedStatus, String>> deviceRegistrationTask;
	private AsyncTask<Void, Void, PspSyncListener.CompletedStatus> pspSyncTask;
    /**
     * Static cancel flag. Only the terminal transaction path resets it when a payment starts;
     * cancelTransaction sets it, and tasks can poll it through isCancelTransactionRequested.
     */
    private static final AtomicBoolean cancelTx = new AtomicBoolean(false);
	/**
	 * Cached default device. disconnectDevice and unRegisterApp clear it, and getDefaultDeviceInfo
	 * or setDefaultDeviceInfo fill it again.
	 */
	private DeviceInfo defaultDeviceInfo;
	private TerminalConnectionListener terminalConnectionListener;
	private String appName;
	/**
	 * Cached server mode. getServerMode loads it lazily from the "wizard" preferences, and
	 * setServerMode overwrites both the cache and the stored value.
	 */
	private ServerMode servermode;

	/**
	 * Holds the callback listeners handed to the transaction tasks
	 */
	private CallbackListenerHolder listenerHolder = new CallbackListenerHolder();

	private Context context;

	/**
	 * Receives "terminalConnectionStatus" broadcasts once registerTerminalConnectionListener has
	 * registered it. Each broadcast is handled inside an AsyncTask started through
	 * Util.executeTask, so the listener calls run in doInBackground rather than on the thread that
	 * delivered the broadcast.
	 */
	private final BroadcastReceiver deviceConnectedMessageReceiver = new BroadcastReceiver() {

        // Kept across broadcasts: it is set from broadcasts that carry the eager retry extra and
        // reset to 0 on CONNECTED. It only feeds the attempt number passed to onConnecting.
        int eagerRetryCounter = 0;

		@Override
		public void onReceive(final Context context, final Intent intent) {
			Util.executeTask(new AsyncTask<Void, Void, Void>(){

				@Override
				protected Void doInBackground(Void... params) {
					if (intent != null && "terminalConnectionStatus".equalsIgnoreCase(intent.getAction())) {
						TerminalConnectionStatus terminalConnectionStatus = (TerminalConnectionStatus) intent
								.getSerializableExtra("terminalConnectionStatus");

						if(terminalConnectionStatus != null) {


							// Two kinds of broadcast share this action. Those carrying
							// "terminalConnectionEagerRetryCounter" only update the counter and
							// notify no one; all others are status reports.
							if(!intent.hasExtra("terminalConnectionEagerRetryCounter")){
								String connectionMessage = intent.getStringExtra("terminalConnectionMessage");
								int connectionRetryCounter = intent.getIntExtra("terminalConnectionRetryCounter", 0);

								DeviceInfo deviceInfo = null;
								try {
									// With no default device the per-status callbacks and flag
									// updates are skipped, but onStatusChanged below still fires
									// with a null device.
									deviceInfo = getDefaultDeviceInfo();
									if (deviceInfo != null)
										switch (terminalConnectionStatus) {
											case CONNECTED:
												eagerRetryCounter = 0;
												deviceInfo.setConnected(true);
												if (terminalConnectionListener != null)
													terminalConnectionListener.onConnected(deviceInfo);
												break;
											case DISCONNECTED:
												if (terminalConnectionListener != null)
													terminalConnectionListener.onDisconnected(deviceInfo);
												deviceInfo.setConnected(false);
												break;
											case CONNECTING:
												if (terminalConnectionListener != null)
													terminalConnectionListener.onConnecting(deviceInfo, connectionRetryCounter + eagerRetryCounter * 5);
												deviceInfo.setConnected(false);
												break;
											case CONNECTING_FAILED:
												if (terminalConnectionListener != null)
													terminalConnectionListener.onConnectingFailed(deviceInfo, connectionMessage);
												deviceInfo.setConnected(false);
												break;
											// Any other status only clears the connected flag,
											// with no per-status callback.
											default:
												deviceInfo.setConnected(false);
												break;
										}
								} catch (NoDefaultDeviceException e) {
									Log.i(tag, "No Default Device Found");
								}

								// Fires for every status broadcast that has no eager counter,
								// including when no default device exists, and passes the raw
								// message extra.
								if (terminalConnectionListener != null)
									terminalConnectionListener.onStatusChanged(terminalConnectionStatus, deviceInfo, connectionMessage);
							} else {
								// update eager retry counter
								eagerRetryCounter = intent.getIntExtra("terminalConnectionEagerRetryCounter", 0);
							}

						}
					}

					return null;
				}
			});

		}

	};

	/**
	 * Kept private so registerLib is the only way to create an instance, which is what keeps lib a
	 * singleton.
	 */
	private LibraryReal() {
		// instances are created through registerLib
	}
	
	@Override
	public void registerApp(String merchantCode, String userName, String password, RegistrationCompleteListener callback) 
		throws AppAlreadyRegisteredException, AlreadyRegisteringAppException, InvalidRequestException {
		// Rejects the request before any work starts if any of the three values is empty according
		// to Text.isEmpty.
		if(Text.isEmpty(merchantCode) || Text.isEmpty(userName) || Text.isEmpty(password))
			throw new InvalidRequestException();

		RegistrationData d = new RegistrationData();
		d.setUserName(userName);
		d.setMerchantCode(merchantCode);
		d.setPassword(password);

        // Returns at once; AppRegistrationTask does the registration in the background and reports
        // the outcome through the callback.
        new AppRegistrationTask(context, callback).execute(d);
    }
    
    @Override

    public void scheduleRefund(RefundData refundData,RefundCompleteListener callback) throws InvalidRequestException{
        // A missing refund object or amount is rejected. A refund with a tender reference or a
        // terminal id goes to RefundPosPaymentTask, and one with neither goes to
        // RefundPaymentTask; for example, an empty tender reference with terminal id "T1" takes
        // the first path.
        if(refundData == null || refundData.getAmount() == null){
            throw new InvalidRequestException();
        }
        if(!Text.isEmpty(refundData.getTenderReference()) || !Text.isEmpty(refundData.getTerminalId())){
            RefundPosPaymentTask task = new RefundPosPaymentTask(context, callback);
            task.execute(refundData);

        } else {
            RefundPaymentTask task = new RefundPaymentTask(context, callback);
            task.execute(refundData);
        }
    }

	@Override
	public void unRegisterApp() throws AppNotRegisteredException {
		// Registration is judged by isAppRegistered alone, which means a non-empty stored token.
		if (!isAppRegistered()) {
			throw new AppNotRegisteredException();
		}
		
		Preferences p = new Preferences(context);

		// Emptying the token is what makes isAppRegistered return false from now on; the
		// client-side encryption key is cleared too, so MOTO payments fail afterwards until it is
		// set again.
		p.setToken("");
		p.setClientSideEncryptionKey("");
		
		// Each known device goes through removeDevice, which disconnects it if it is the default,
		// tries to unbond it if it is not marked paired, and deletes its row.
		// UnknownDeviceIdException is ignored so the loop continues.
		List<DeviceInfo> deviceList = getDeviceList();
		for(DeviceInfo device : deviceList) {
			try {
				removeDevice(device);
			} catch (UnknownDeviceIdException e) {
				// should not happen
			}
		}
		
		// the removeDevice disconnects the device, but the reset the default device info
		new DevicePreferences(context).reset();
		
		// Remove Batches which belonged to this registration
		DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).execSql("DELETE FROM " +  TableNames.KEY_DATABASE_TABLE_BATCH.getTableName());
        // After the batch table, the device versions, known devices, payments, receipts and
        // transactions tables are emptied with plain DELETE statements in this order.
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).execSql("DELETE FROM "+TableNames.KEY_DATABASE_TABLE_DEVICE_VERSIONS.getTableName());
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).execSql("DELETE FROM "+TableNames.KEY_DATABASE_TABLE_KNOWNDEVICES.getTableName());
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).execSql("DELETE FROM "+TableNames.KEY_DATABASE_TABLE_PAYMENT.getTableName());
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).execSql("DELETE FROM "+TableNames.KEY_DATABASE_TABLE_RECEIPT.getTableName());
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).execSql("DELETE FROM "+TableNames.KEY_DATABASE_TABLE_TRANSACTION.getTableName());

        // Releases the write adapter obtained through getInstance for the statements above.
        DbAdapter.getInstance(DatabaseOperationsEnum.WRITE.getValue()).release();
		
		// delete currencies
		context.getSharedPreferences("currencies", Context.MODE_PRIVATE).edit().clear().commit();
		
		// Cleared last, after the preference reset, so a later getDefaultDeviceInfo reads the
		// emptied preferences and throws NoDefaultDeviceException.
		defaultDeviceInfo = null;
	}

	@Override
	public boolean isAppRegistered() {
		Preferences p = new Preferences(context);
		// The stored token is the only thing checked; nothing is verified with the server.
		return !Text.isEmpty(p.getToken());
	}

	@Override
	public void addDevice(AddDeviceListener listener, DeviceInfo deviceInfo) throws DeviceAlreadyAddedException,
			AlreadyAddingDeviceException, AppNotRegisteredException {
			// DeviceRegistrationTask does all the work. The reference is kept so
			// isDeviceRegistrationRunning can report on it, and each call replaces the reference
			// with the new task.
			deviceRegistrationTask = new DeviceRegistrationTask(context, listener, lib, deviceInfo).execute();
	}

	@Override
	public void cancelAddDevice() throws NotAddingDeviceException {
		// Cancels through BtConnection.cancelConnect without checking whether a device
		// registration task is running.
		BtConnection.cancelConnect();
	}

	@Override
	public List<DeviceInfo> getDeviceList() {
		// Devices from the database only; no Bluetooth lookup is made.
		return KnownDevicesDAO.getInstance().getDevices();
	}

	@Override
	public List<DeviceInfo> getDeviceList(boolean fetchBluetoothDevices) {
		// Starts from the database list and, when asked, merges in bonded Bluetooth devices that
		// are not yet known.
		List<DeviceInfo> devices = KnownDevicesDAO.getInstance().getDevices();
		Set<BluetoothDevice> btDevices = fetchBluetoothDevices ? BtConnection.getBondedDevices() : null;

		if(btDevices != null) {
			// for each bluetooth device check if it is in the database (devices)
			for(BluetoothDevice d : btDevices) {
				// Only bonded devices whose name starts with one of two fixed lowercase prefixes
				// are considered, and BTUtil.fetchUuids is called on each of them.
				if(d.getName() != null && (d.getName().startsWith("adyen") || d.getName().startsWith("payleven"))) {
					
					BTUtil.fetchUuids(d);
					boolean devicePresent = false;
					if (devices != null) {
						for (DeviceInfo finalDevice : devices) {
							// Names are matched on their digits alone. For example, "terminal-123"
							// and "dev 123" both reduce to "123" and count as the same device,
							// which then gets marked paired.
							if (finalDevice.getFriendlyName() != null && d.getName() != null
									&& finalDevice.getFriendlyName().replaceAll("\\D+","").equals(d.getName().replaceAll("\\D+",""))) {
								devicePresent = true;
								finalDevice.setPaired(true);
								break;
							}
						}
					} else {
						// When the DAO returned null, a fresh list is created so unmatched bonded
						// devices can still be added.
						devices = new ArrayList<DeviceInfo>();
					}

					if(!devicePresent) {
						// A bonded device with no database match is added as unregistered and
						// paired, with connection type 2 and its Bluetooth address as the device
						// id.
						DeviceInfo unregisteredDevice = new DeviceInfo();
						unregisteredDevice.setDeviceId(d.getAddress());
						unregisteredDevice.setFriendlyName(d.getName());
						unregisteredDevice.setConnectionType((short) 2);
						unregisteredDevice.setRegistered(false);
						unregisteredDevice.setPaired(true);
						devices.add(unregisteredDevice);
					}
				}
			}
		}

        // Can be null when the DAO returns null and no bonded device was added, for example when
        // fetchBluetoothDevices is false.
        return devices;
	}

	@Override
	public void removeDevice(DeviceInfo d) throws UnknownDeviceIdException {

        try {
            // Removing the current default device disconnects it through disconnectDevice(), which
            // also clears the saved default. Having no default at all is not an error here.
            DeviceInfo defaultdeviceInfo = getDefaultDeviceInfo();
            if (defaultdeviceInfo != null && defaultdeviceInfo.getDeviceId().equalsIgnoreCase(d.getDeviceId())) {
                disconnectDevice();
            }
        } catch(NoDefaultDeviceException e){
            // do not care if a device is disconnected or not
            Log.i(tag, "No Default Device Found");
        }
			// An unbond is attempted only for devices not flagged paired; any failure is logged
			// and removal continues.
			if(!d.isPaired()) {
				try {
					BTUtil.removeBond(BtConnection.getRemoteDevice(d.getDeviceId()));
				} catch (Exception e) {
					Log.e(tag, "", e);
				}
			}
        // The database row is deleted in every case that reaches this line.
        KnownDevicesDAO.getInstance().deleteDevice(d.getDeviceId());
	}

	@Override
	public void setDefaultDeviceInfo(DeviceInfo d) throws UnknownDeviceIdException {
		// d must match a known device by id, ignoring case. The passed object itself is cached,
		// not the database row, and "id|name|type" is saved, for example "A1|Term|2". A null d or
		// an unknown id throws and leaves the preferences unchanged.
		boolean found = false;
		if (d != null) {

			List<DeviceInfo> devicesList = KnownDevicesDAO.getInstance().getDevices();

			if (devicesList != null) {
				for (DeviceInfo device : devicesList) {
					if (d.getDeviceId().equalsIgnoreCase(device.getDeviceId())) {
						defaultDeviceInfo = d;
						new DevicePreferences(context).setDefaultDevice(
								String.format("%s|%s|%s", d.getDeviceId(), d.getFriendlyName(), d.getConnectionType()));
						found = true;
						break;
					}
				}
			}
		}
		if (!found) {
			throw new UnknownDeviceIdException();
		}
	}

	@Override
	public synchronized DeviceInfo getDefaultDeviceInfo() throws NoDefaultDeviceException {
		if (defaultDeviceInfo != null) {
			return defaultDeviceInfo;
		} else {
			String defaultDeviceInfoStr = new DevicePreferences(context).getDefaultDevice();
			if (Text.isEmpty(defaultDeviceInfoStr)) {
				throw new NoDefaultDeviceException();
			} else {
				List<String> parts = Text.split(defaultDeviceInfoStr, '|');
				// Exactly three parts are required. A friendly name containing '|' would give four
				// parts, which is logged as a warning and then ends in NoDefaultDeviceException.
				if (parts != null && parts.size() == 3) {
					String defaultDeviceId = parts.get(0);
					List<DeviceInfo> devicesList = KnownDevicesDAO.getInstance().getDevices();
					if (devicesList != null) {
						for (DeviceInfo device : devicesList) {
							if (defaultDeviceId.equalsIgnoreCase(device.getDeviceId())) {
								defaultDeviceInfo = device;
								return defaultDeviceInfo;
							}
						}
					}
				} else {
					LogDiagnose.logWarning(tag, "DeviceInfo for default device does not parse :" + defaultDeviceInfoStr, true);
				}
			}
		}
		// Also reached when the saved id no longer matches any known device, so a stale preference
		// throws instead of returning a partial device.
		throw new NoDefaultDeviceException();
	}

	@Override
	public void initiateTransaction(TransactionRequest request, TransactionListener listener) throws InvalidTransactionRequestException, AlreadyProcessingTransactionException, NoDefaultDeviceException, IOException {
		// A zero amount passes; only a null request, a negative amount or an empty merchant
		// reference is rejected.
		if(request == null || request.getAmountValue() < 0 || Text.isEmpty(request.getMerchantReference()))
			throw new InvalidTransactionRequestException();

		// Only one terminal transaction may be RUNNING at a time; a previous task that is still
		// queued does not block a new one.
		if (isTransactionRunning())
			throw new AlreadyProcessingTransactionException();

		DevicePreferences devicePrefs = new DevicePreferences(context);

		// EMV Refunds allowed only for version >= 31
		if (CreateTenderRequest.TransactionTypes.REFUND == request.getTransactionType()) {
			String version = getDefaultDeviceInfo().getApiVersion();
			if (Text.isEmpty(version)) {
				throw new InvalidTransactionRequestException("Could not determine terminal api version");
			}
			if (new ApplicationVersionPaymentDevice(version).getVersionLevel2() < 31) {
				if(!devicePrefs.isUseJson()) {
					throw new InvalidTransactionRequestException("Refund is not allowed in terminal version bellow 31");
				}
			}
		}

		// Truncates to 50 characters on the caller's own request object; for example, a
		// 60-character reference keeps its first 50.
		if(request.getMerchantReference().length() > 50) {
			request.setMerchantReference(request.getMerchantReference().substring(0, 50));
		}
        // Reset before the task starts so a cancel left over from an earlier payment is not seen
        // by this one.
        cancelTx.set(false);
		TransactionData txInfo = TransactionData.fromRequest(request);
		LogDiagnose.logInfo(tag, String.format("Initial transaction data: %s", txInfo), true);
		// Any PSP sync task is cancelled before the payment task starts.
		cancelPspSync();

		// The shared listener holder is passed by reference, so later setXListener calls change
		// the fields the task reads from it.
		txTask = new TransactionTask(context, listener, listenerHolder, this);
		txTask.execute((Object[]) new TransactionData[] {txInfo});
	}

	@Override
	public void initiateTransaction(MotoTransactionRequest request, TransactionListener listener)
			throws InvalidTransactionRequestException, IOException {
		// The MOTO path validates the same way but has no running-transaction check, and it also
		// requires a stored client-side encryption key.
		if (request == null || request.getAmountValue() < 0 || Text.isEmpty(request.getMerchantReference())) {
			throw new InvalidTransactionRequestException();
		}

		if (request.getMerchantReference().length() > 50) {
			request.setMerchantReference(request.getMerchantReference().substring(0, 50));
		}

		Preferences prefs = new Preferences(context);
		if (Text.isEmpty(prefs.getClientSideEncryptionKey())) {
			throw new InvalidTransactionRequestException("Client side encryption key not provided");
		}

		MotoTransactionData txInfo = MotoTransactionData.fromRequest(request);
		LogDiagnose.logInfo(tag, String.format("Initial transaction data: %s", txInfo), false);
		cancelPspSync();

		// The task reference is kept in motoPaymentTask, but isTransactionRunning and
		// cancelTransaction look only at txTask.
		motoPaymentTask = new MotoPaymentTask(context, listener, this);
		motoPaymentTask.execute(txInfo);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void initiatePspSync(PspSyncListener listener) throws AppNotRegisteredException, IOException, NoDefaultDeviceException {
		// Only one PSP sync at a time; while one is RUNNING the call just logs and the new
		// listener is never called.
		if(!isPspSyncRunning()) {
			pspSyncTask = new PspSyncTask(context, listener);

			// From API 11 on, the task runs on the parallel THREAD_POOL_EXECUTOR, so it does not
			// wait behind other AsyncTasks on the default serial executor.
			if (Build.VERSION.SDK_INT >= 11) { // honeycomb
				pspSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				pspSyncTask.execute((Void[]) null);
			}
		} else {
			LogDiagnose.logInfo(tag, "PSP sync already runnning, skipped !", false);
		}
	}

	@Override
	public boolean isTransactionRunning() {
		return txTask != null && AsyncTask.Status.RUNNING == txTask.getStatus();
	}

	@Override
	public boolean isPspSyncRunning() {
		return pspSyncTask != null && AsyncTask.Status.RUNNING == pspSyncTask.getStatus();
	}

	@Override
	public boolean isDeviceRegistrationRunning() {
		return deviceRegistrationTask != null && AsyncTask.Status.RUNNING == deviceRegistrationTask.getStatus();
	}

	@Override
	public void cancelTransaction() throws NotProcessingTransactionException {
		// Throws unless the terminal transaction task is RUNNING, so a queued or finished task
		// cannot be cancelled.
		if(!(txTask != null && txTask.getStatus() == AsyncTask.Status.RUNNING))
			throw new NotProcessingTransactionException();

        // The flag is set before the broadcast so the task can see the request either way. The
        // event name depends on whether the device preferences select JSON communication; lib is
        // this same instance, so lib.getContext() is this context.
        cancelTx.set(true);
        if(new DevicePreferences(lib.getContext()).isUseJson()) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(JsonCommunicationEvents.CANCEL_TRANSACTION.getEventCode()));
        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("cancelTranaction"));
        }
	}

	@Override
	public void cancelPspSync() {
		// cancel(true) may interrupt the running work. The field keeps its reference, so
		// isPspSyncRunning relies only on the task's status.
		if(pspSyncTask != null) {
			pspSyncTask.cancel(true);
		}
	}

	@Override
	public void getTerminalIdentity(AddDeviceListener listener, DeviceInfo deviceInfo, boolean propagateTerminalUpdate, boolean prompt) {
		// Runs DeviceInfoTask with the given listener and flags. No check on other running tasks
		// is made.
		new DeviceInfoTask(context, listener, lib, deviceInfo, propagateTerminalUpdate, prompt, true).execute();
	}

	@Override
	public void setSignatureListener(SignatureListener signatureListener) {
		// Stored in the shared holder that transaction tasks receive, so it affects any task that
		// reads the holder after this call.
		listenerHolder.signatureListener = signatureListener;
	}

	@Override
	public void setPinDigitEnteredListener(PinDigitEnteredListener pinDigitEnteredListener) {
		listenerHolder.pinDigitEnteredListener = pinDigitEnteredListener;
	}

    @Override
    public void setDynamicCurrencyConversionListener(DynamicCurrencyConversionListener dynamicCurrencyConversionListener) {
        listenerHolder.dynamicCurrencyConversionListener = dynamicCurrencyConversionListener;

    }

	@Override
	public void setGratuityListener(GratuityListener gratuityListener) {
		listenerHolder.gratuityListener = gratuityListener;
	}

	@Override
	public void registerTerminalConnectionListener(TerminalConnectionListener listener) {
		// Unregistering first keeps repeated calls from registering the same receiver twice and
		// sending each broadcast to it twice.
		terminalConnectionListener = listener;

		LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceConnectedMessageReceiver);
		LocalBroadcastManager.getInstance(context).registerReceiver(
                deviceConnectedMessageReceiver,
                new IntentFilter("terminalConnectionStatus"));
	}

	@Override
	public void unregisterTerminalConnectionListener() {
		// Only the receiver is removed; the listener field keeps its reference until the next
		// registerTerminalConnectionListener.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(
                deviceConnectedMessageReceiver);
	}

	@Override
	public void setPrintReceiptListener(PrintReceiptListener printReceiptListener) {
		listenerHolder.printReceiptListener = printReceiptListener;

	}

	@Override
	public void setReferralListener(ReferralListener referralListener) {
		listenerHolder.referralListener = referralListener;
	}

	@Override
	public void setAdditionalDataListener(AdditionalDataListener additionalDataListener) {
		listenerHolder.additionalDataListener = additionalDataListener;
	}

	@Override
	public List<Payment> getPayments() {
		InitiatedTransactionDAO txDao = InitiatedTransactionDAO.getInstance();
		return txDao.getPayments();
	}

    @Override
    public Payment getPaymentByTenderReference(String tenderReference) {
        InitiatedTransactionDAO txDao = InitiatedTransactionDAO.getInstance();
        return txDao.findByTenderReference(tenderReference);
    }


    @Override
    public List<String> getCurrencies() throws AppNotRegisteredException {
		// Currency codes are the keys of the "currencies" preferences, and their values are
		// ignored. unRegisterApp clears this file, so the list is empty after unregistering.
		SharedPreferences prefs = context.getSharedPreferences("currencies", Context.MODE_PRIVATE);
		List<String> currencies = new ArrayList<String>();
		for ( String key : prefs.getAll().keySet()) {
			currencies.add(key);
		}
		return currencies;
	}

	@Override
	public void scanKnownBtDevices(final BtScanListener listener)
			throws AppNotRegisteredException {

	}

	@Override
	public void scanAvailableBtDevices(final BtScanListener listener) {
			new BtScanner(context).scanAvailableBtDevices(listener);
	}

	@Override
	public void stopScanBtDevices() {
			new BtScanner(context).stopScanBtDevices();
	}

	@Override
	public void connectDevice() throws IOException, NoDefaultDeviceException {
		// Connects the default device only when isConnected reports false; this skips the device
		// sync and does not skip purging transactions. isConnected also sends a status broadcast.
		if(!isConnected())
			connectDevice(getDefaultDeviceInfo(), true, false);
	}

	@Override
	public void connectDevice(DeviceInfo deviceInfo, boolean skipSync, boolean skipPurgeTransactions) throws IOException {
		if (deviceInfo != null) {
            try {
                LogDiagnose.logInfo(tag, "Connecting device: " + deviceInfo, true);
                // A reconnect happens unless the device is already connected and equals the cached
                // default. For type 2 the existing Bluetooth link is closed first, and type 1 goes
                // through WifiConnection.
                if (!(isConnected()) || !deviceInfo.equals(defaultDeviceInfo)) {
                    if (deviceInfo.getConnectionType() == 2) {
                        BtConnection.disconnectDevice();
                        BtConnection.connectDevice(deviceInfo, context, skipPurgeTransactions);
                    } else if (deviceInfo.getConnectionType() == 1) {
                        WifiConnection.connectDevice(deviceInfo, context);
                    }

                }

                LogDiagnose.logEvent(tag, String.format("Device: %s connected", deviceInfo), DiagnoseSyncRequest.EventType.DEVICE_CONNECTED, true);

                deviceInfo.setConnected(true);
                // The device sync runs in the background only when skipSync is false.
                if (!skipSync) {
                    Util.executeTask(new DeviceSyncTask(context));
                }
            } catch(IOException e){
                // On failure the device is marked disconnected and a CONNECTING_FAILED broadcast
                // with the exception message reaches the listener through the receiver, after
                // which the exception is rethrown.
                deviceInfo.setConnected(false);
                Intent i = new Intent("terminalConnectionStatus");
                i.putExtra("terminalConnectionStatus", TerminalConnectionStatus.CONNECTING_FAILED);
                i.putExtra("terminalConnectionMessage", e.getMessage());
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                throw e;
            }
		}
	}

	@Override
	public boolean isConnected() {
            try {
                // For type 2 the state is read directly from BtConnection. For type 1 a background
                // check is started and the field's current value is returned, so the result of
                // that check shows only on a later call. Without a default device the previous
                // value is returned.
                final DeviceInfo deviceInfo = getDefaultDeviceInfo();
                if ( deviceInfo != null && deviceInfo.getConnectionType() ==2 ) {
                    connected = BtConnection.isActive();
                } else if ( deviceInfo != null && deviceInfo.getConnectionType() ==1 ) {
				    Util.executeTask(new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							connected = WifiConnection.isActive(deviceInfo, context);
							return null;
						}
					});
                }
            } catch(NoDefaultDeviceException e){
                // do not care if a device is disconnected or not
                Log.i(tag, "No Default Device Found");
            }
            // Every call broadcasts CONNECTED or DISCONNECTED, so each isConnected call also
            // produces listener callbacks through the receiver.
            Intent i = new Intent("terminalConnectionStatus");

            if (connected)  {
                i.putExtra("terminalConnectionStatus", TerminalConnectionStatus.CONNECTED);
            } else{
                i.putExtra("terminalConnectionStatus", TerminalConnectionStatus.DISCONNECTED);
            }

        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        return connected;
	}

	@Override
	public void disconnectDevice(boolean cleanupDefaultDeviceInfo) throws EagerConnectionMisuseException {
		
		// Only connection type 2 has an explicit disconnect. The cache is always cleared, and the
		// printer width preference is emptied.
		if (defaultDeviceInfo != null && defaultDeviceInfo.getConnectionType() == 2) {
			BtConnection.disconnectDevice();
		}

        defaultDeviceInfo=null;
		new DevicePreferences(context).putString("DEVICE_PRINTER_WIDTH_KEY", "");
		
		// true also erases the saved default device. false keeps it so a reconnect is possible,
		// but throws after disconnecting when eager connection is enabled.
		if (cleanupDefaultDeviceInfo) {
			new DevicePreferences(context).setDefaultDevice(null);
        } else if (isEagerConnectionEnabled()) {
            throw new EagerConnectionMisuseException();
        }
	}

	@Override
	public void disconnectDevice() {
		try {
			// Passing true means the eager-connection exception is never thrown on this path.
			disconnectDevice(true);
		} catch (EagerConnectionMisuseException e) {
			Log.e(tag, "", e);
		}
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public void startLingerTimeout(long l) {
		// A value of 0 starts no timeout. Each non-zero call queues another message, and
		// cancelLingerTimeout removes all of them.
		if (l != 0) {
			LogDiagnose.logInfo(tag, "Connection linger timeout starting: " + l, true);
			lingerTimeoutHandler.sendMessageDelayed(lingerTimeoutHandler.obtainMessage(LINGER_MESSAGE, l), l);
		}
	}

	@Override
	public void enableEagerConnection() {
		LogDiagnose.logInfo(tag, "Enabling eager connection", true);
		// The flag is set before the connect service starts, so disconnectDevice(false) already
		// throws while that service runs.
		eagerConnectionEnabled  = true;

		context.startService(new Intent(context, TerminalConnectIntentService.class));

	}

    @Override
	public void disableEagerConnection() {
		LogDiagnose.logInfo(tag, "Disabling eager connection", true);
		eagerConnectionEnabled = false;

        // The same service is started with the "action" extra set to "cancel" instead of being
        // stopped.
        Intent intent=new Intent(context, TerminalConnectIntentService.class);
        intent.putExtra("action", "cancel");
        context.startService(intent);

	}

    @Override
	public boolean isEagerConnectionEnabled() {
		return eagerConnectionEnabled;
	}

	@Override
	public void cancelLingerTimeout() {
		// Removes every pending linger message, including ones the handler posted again while the
		// link was busy.
		lingerTimeoutHandler.removeMessages(LINGER_MESSAGE);
		LogDiagnose.logInfo(tag, "Cancel linger timeout", true);
	}

    @Override
    public ServerMode getServerMode(){
        // Loaded once from the "wizard" preferences with "live" as the default string; after that
        // the cached value is returned even if the preference changes elsewhere.
        if (servermode == null) {
            SharedPreferences af_prefs = context.getSharedPreferences("wizard", Context.MODE_PRIVATE);
            if (af_prefs != null) {
                servermode = ServerMode.fromString(af_prefs.getString("servermode", "live"));
            }else
                servermode = ServerMode.LIVE;
        }
        return servermode;
    }

	@Override
	public List<Receipt> getReceipts(String authReference, ReceiptType receiptType) throws InvalidReceiptTypeException {
		try {
            // An IllegalArgumentException from the DAO is reported to callers as
            // InvalidReceiptTypeException.
            ReceiptDAO receiptDAO= ReceiptDAO.getInstance();
            List<Receipt> l= receiptDAO.findReceipts(authReference, receiptType);
			return l;
		}  catch (IllegalArgumentException e) {
			throw new InvalidReceiptTypeException();
		}
	}

	@Override
	public void setMaxTransactions(int max) {
		SharedPreferences af_prefs = context.getSharedPreferences("maxtransactions", Context.MODE_PRIVATE);

		// Stores one less than the given value; for example, setMaxTransactions(10) saves 9.
		af_prefs.edit().putInt("maxtransactions", max - 1).commit();
	}

	@Override
	public String getOffline() {

		// Builds a plain-text report with six sections in a fixed order, separated by blank lines,
		// each with a placeholder line when it has no items.
		StringBuffer urls = new StringBuffer();
		urls.append("TRANSACTIONS to be reversed: \n");
		StringBuffer txs = new StringBuffer();
		txs.append("TRANSACTIONS: \n");
		StringBuffer batches = new StringBuffer();
		batches.append("BATCHES: \n");
		StringBuffer updates = new StringBuffer();
		updates.append("UPDATES: \n");
		StringBuffer configupdates = new StringBuffer();
		configupdates.append("CONFIG UPDATES: \n");
		StringBuffer logs = new StringBuffer();
		logs.append("LOG ENTRIES: \n");

		// Payments still in an in-progress state are listed as "T:<tender reference> A:<amount>".
		List<Payment> payments = InitiatedTransactionDAO.getInstance().findByStates(Util.getInProgressStateNames(), false);
		if (payments != null && payments.size() > 0) {
			for (Payment p : payments) {
				urls.append("T:").append(p.getTenderReference()).append(" A:").append(p.getAmount()).append("\n");
			}
		} else {
			urls.append("no transactions to be reversed\n");
		}
		
		List<TransactionItem> storedTxs = SyncActionDAO.getInstance().getTransactions();

		if (storedTxs != null && storedTxs.size() > 0) {
			for (TransactionItem item : storedTxs) {
				txs.append("S:").append(item.getStatus()).append(" B:").append(item.getBatchNumber()).append(" T:")
					.append(item.getTenderReference()).append("\n");
			}
		} else {
			txs.append("no transactions\n");
		}

		List<BatchSync> storedBatches = SyncActionDAO.getInstance().getBatches();

		if (storedBatches != null && storedBatches.size() > 0) {
			for (BatchSync item : storedBatches) {
				batches.append("S:").append(item.getStatus()).append(" B:").append(item.getBatchNumber()).append("\n");
			}
		} else {
			batches.append("no batches\n");
		}

		List<TerminalUpdateItem> storedUpdates = SyncActionDAO.getInstance().getTerminalUpdates();

		if (storedUpdates != null && storedUpdates.size() > 0) {
			for (TerminalUpdateItem item : storedUpdates) {
				updates.append("U:").append(item.getId()).append("\n");
			}
		} else {
			updates.append("no updates\n");
		}

		List<ExistingGenericConfigItem> storedConfigUpdates = SyncActionDAO.getInstance().getExistingConfigItems();

		if (storedConfigUpdates != null && storedConfigUpdates.size() > 0) {
			for (ExistingGenericConfigItem item : storedConfigUpdates) {
				configupdates.append("B:").append(item.getBrandModel()).append(" V:").append(item.getVersion())
						.append("\n");
			}
		} else {
			configupdates.append("no config updates\n");
		}

		// Only counts are reported for the transaction and diagnose logs, and a null result leaves
		// that line out.
		List<LogEvent> l = LogDAO.getInstance().findByType(LogEvent.LogType.TRANSACTION.name());

		if ( l != null ) {
			logs.append("T:").append(l.size()).append("\n");
		}

		l = LogDAO.getInstance().findByType(LogEvent.LogType.DIAGNOSE.name());

		if ( l != null ) {
			logs.append("D:").append(l.size()).append("\n");
		}

		return new StringBuffer(urls).append("\n\n").append(txs).append("\n\n").append(batches).append("\n\n").append(updates)
				.append("\n\n").append(configupdates).append("\n\n").append(logs).toString();
	}

	@Override
	public boolean needsToSyncDevice() {
		// While connected the answer stays true. Otherwise it is true only when a terminal update
		// with sync data is stored for the default device, and false when no default device
		// exists.
		boolean needsToSync = true;

		if (!isConnected()) {
			DeviceInfo deviceInfo = null;
			try {
				deviceInfo = getDefaultDeviceInfo();
				TerminalUpdateItem item = SyncActionDAO.getInstance().getTerminalUpdate(deviceInfo.getDeviceId());
				if (item != null && item.getSyncData() != null) {
					needsToSync = true;
				} else {
					needsToSync = false;
				}
			} catch (NoDefaultDeviceException e) {
				Log.i(tag, "No Default Device Found");
				needsToSync = false;
			}
		}

		return needsToSync;
	}

	@Override
	public String getVersion() {
		return "1.11p24";
	}

	@Override
	public String getAppName() {
		return appName;
	}

	@Override
	public void checkConfigUpdateAvailable() {
		// schedule the config update check 15 seconds from now
		long triggerAtMillis = 15000 + System.currentTimeMillis();
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras. Because AlarmManager.set cancels an earlier alarm for the same PendingIntent,
		// only the latest scheduled check fires, carrying the current terminal id.
		Intent intent = new Intent(context, TerminalConfigUpdateIntentService.class);
		intent.putExtra("checkConfigUpdateAvailable", true);
		intent.putExtra("currentTerminalId", new DevicePreferences(context).getTerminalId());
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am != null) {
			// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
			am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
		}
	}

	@Override
	public boolean isDiscovering() {
		return BtConnection.isDiscovering();
	}

	@Override
	public void setServerMode(ServerMode mode) {
		// Updates the cache and stores the enum name, which getServerMode reads back through
		// ServerMode.fromString.
		servermode = mode;
		SharedPreferences af_prefs = context.getSharedPreferences("wizard", Context.MODE_PRIVATE);
		if (af_prefs != null) {
			af_prefs.edit().putString("servermode", mode.name()).commit();
		}
	}

	@Override
	public boolean isCancelTransactionRequested() {
		return cancelTx.get();
	}

	@Override
	public String getLogs(LogEvent.LogType logType) {
		// A null type returns null instead of an empty report.
		if(logType == null)
			return null;

		// The header repeats the same version string as getVersion, followed by the device model,
		// release and build display.
		StringBuffer logs = new StringBuffer(String.format("Android lib version:%s, device [model:%s, version:%s, build:%s]", "1.11p24", Build.MODEL, Build.VERSION.RELEASE, Build.DISPLAY)).append("\n");

		List<LogEvent> logEvents = LogDAO.getInstance().findByType(logType.name());

		if(logEvents != null && logEvents.size() > 0) {
			// Timestamps show month, day and time with milliseconds but no year, using the default
			// locale.
			DateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", 
					Locale.getDefault());

			for(LogEvent logEvent : logEvents) {
				logs.append(dateFormat.format(new Date(logEvent.getTimestamp()))).append("  ").
						append(logEvent.getTag()).append("  ").append(logEvent.getData()).append("\n");
			}
		}

		return logs.toString();
	}

	@Override
    public void syncLogs() {

        // The log sync and diagnose sync run as two separate tasks through Util.executeTask, with
        // no order enforced between them.
        Util.executeTask(new LogSyncTask(context));
        Util.executeTask(new DiagnoseSyncTask(context));

    }

    @Override
    public String getMerchantAccountCode() {
		Preferences p = new Preferences(context);
		// The merchant account code is read from the stored device URL user name.
		return p.getDeviceUrlUserName();
    }

    @Override
    public void addStaffMember(StaffMember staffMember) throws SQLiteConstraintException {
        Log.i(tag, "Add member " + staffMember.getName());
        // A constraint violation is rethrown to the caller, so the "added" line is logged only on
        // success.
        try {
            StaffManagementDAO.getInstance().addStaffMember(staffMember);
            Log.i(tag, "Member " + staffMember.getName() + " added");
        } catch (SQLiteConstraintException e) {
            throw e;
        }
    }

    @Override
    public List<StaffMember> retrieveStaffMembers() {
        StaffManagementDAO dao = StaffManagementDAO.getInstance();
        return dao.getStaffMembers();
    }

    @Override
    public void removeStaffMember(long staffMemberPin, String authToken) {
        StaffManagementDAO dao = StaffManagementDAO.getInstance();
        // Removal is handed to the DAO, which takes the PIN and auth token.
        dao.removeStaffMember(staffMemberPin, authToken);
    }

    @Override
    public void updateStaffMember(StaffMember staffMember, long staffMemberPin, String authToken) {
        StaffManagementDAO dao = StaffManagementDAO.getInstance();
        dao.updateStaffMember(staffMember, staffMemberPin, authToken);
        Log.i(tag, "Member " + staffMember.getName() + " updated");
    }

    @Override
    public StaffMember retrieveStaffMember(long staffMemberPin, String authToken) throws StaffMemberNotFoundException {
        StaffManagementDAO dao=StaffManagementDAO.getInstance();
        try {
            // StaffMemberNotFoundException from the DAO reaches the caller unchanged.
            StaffMember staffMember = dao.getStaffMember(staffMemberPin, authToken);
            return staffMember;
        } catch (StaffMemberNotFoundException e) {
            throw e;
        }
    }

    @Override
    public StaffMember retrieveAdmin() {
        StaffManagementDAO dao = StaffManagementDAO.getInstance();
        return dao.getAdmin();
    }

	@Override
	public void printPspReference(boolean printPspReference) {
		Preferences p = new Preferences(context);
		// Stored in preferences, so the setting persists for later payments.
		p.setPrintPspReference(printPspReference);
	}
    /**
     * Trigger an attempt to update the terminal
     */
	
    @Override
    public void triggerTerminalUpdate(){
    
        
        // Passes the cached field directly, which is null until getDefaultDeviceInfo or
        // setDefaultDeviceInfo has filled it, for example right after disconnectDevice.
        RunIdentifyPaymentDevice.identifyPaymentDeviceWithOptions(defaultDeviceInfo, context, false,
                true, true);
    }
}
