/*
 * Opens and keeps one RFCOMM link from this device's Bluetooth adapter to a payment terminal, and
 * wraps the default adapter for scanning and power helpers. connectDevice picks a socket type for
 * each attempt from cached or fetched service UUIDs and a stored channel number. It retries up to
 * MAX_CONNECTION_RETRY_COUNT times with 500 ms pauses, and on success hands the socket streams to
 * the single static MessageHandler, which isActive, isBusy and disconnectDevice then query or
 * close. Progress goes out as local broadcasts with the "terminalConnectionStatus" action, and
 * every adapter lookup goes through getDefaultAdapter, which prepares a Looper once.
 */
package com.adyen.library.real;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.library.DeviceInfo;
import com.adyen.library.util.BTUtil;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.transport.MessageHandler;
import com.adyen.util.Text;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * handle Bluetooth connections
 */
public class BtConnection {

  private static final String uuidNew = "00000000-AD1E-C007-AD1E-C007AD1EC007";
  private static final String uuidOld = "00001101-0000-1000-8000-00805F9B34FB";
  private static final String tag = "example-lib-" + BtConnection.class.getSimpleName();
  /**
   * Bounds the attempts in connectDevice; the attempt with index MAX_CONNECTION_RETRY_COUNT - 1
   * rethrows its IOException instead of retrying.
   */
  public static final int MAX_CONNECTION_RETRY_COUNT = 5;

  /**
   * Reset to false when connectDevice starts and checked only before each attempt, so
   * cancelConnect() stops further retries but not a socket connect already in progress; a
   * cancelled loop returns with no exception and no final status broadcast.
   */
  private static boolean cancelConnect = false;

  /**
   * One handler serves the whole process: a new connection closes the old one through
   * disconnectDevice before this handler is started on a new socket.
   */
  private final static MessageHandler handler = new MessageHandler("Android");

  /**
   * Static flag, so Looper.prepare is tried only on the first thread that asks for the adapter.
   */
  private static boolean looperAlreadyCalled = false;

  private BtConnection() { // no instantiation
  }

  //
  // public API
  //

  public static boolean isActive() {
    return handler.isConnected();
  }

  /**
   * Predicate: Returns true if BT is connected and the handler has been idle for less than 30 seconds
   *
   * @return true of busy
   */
  public static boolean isBusy() {
      // Example: connected with the last traffic 12000 ms ago gives true; 30000 ms or more gives
      // false, as does any disconnected state.
      return handler.isConnected() && handler.getIdleMillis() < 30000;
  }

  public static MessageHandler getHandler() {
    return handler;
  }

  public static void cancelConnect() {
    cancelConnect = true;
  }

  /**
   * Returns normally after the handler reports connected, after cancellation, or when there is no
   * adapter, and throws the last IOException when every attempt fails. Other exceptions, including
   * an interrupted pause, are logged and swallowed. It also returns silently if the last attempt
   * starts the handler but the handler does not report connected.
   */
  public static synchronized void connectDevice(DeviceInfo device, Context context, boolean isRegistering) throws IOException {

    cancelConnect = false;

    if (getDefaultAdapter() == null) {
      LogDiagnose.info(tag, "BluetoothAdapter no found!", true);
      return;
    }

    checkAndEnableBt(context);

    // A running discovery is cancelled before connecting; the result is only logged, so a failed
    // cancel does not stop the attempt.
    if (getDefaultAdapter().isDiscovering()) {
      if (getDefaultAdapter().cancelDiscovery()) {
        LogDiagnose.info(tag, "Cancel bluetooth discovery successful", true);
      } else {
        LogDiagnose.info(tag, "Cancel bluetooth discovery failed!", true);
      }
    }

    // Closes any previous link on the shared handler and waits 500 ms before the new socket is
    // made.
    disconnectDevice();

    int connectionAttemptCounter;
    try {
      final BluetoothDevice bluetoothDevice = getDefaultAdapter().getRemoteDevice(device.getDeviceId());
      DevicePreferences devicePreferences = new DevicePreferences(context);

      connectionAttemptCounter = 0;
      IOException ioException = null;
      // kept across attempts: a failed service discovery switches the next attempt to a fixed channel
      boolean sdpFailed = false;

      while (connectionAttemptCounter < MAX_CONNECTION_RETRY_COUNT && !cancelConnect) {

        checkAndEnableBt(context);
        broadcastRetryCounter(context, connectionAttemptCounter);

        boolean supportUuidNew = false;
        boolean supportUuidOld = false;
        int channel = 0;
        boolean supportSdp = true;
        BluetoothSocket socket = null;
        List<String> uuids;
        try {
          uuids = new ArrayList<String>();
          // UUIDs cached under the device address plus "_UUIDS" as a comma-separated string are
          // used first; with no cache, a fetch is requested and the device's current list is read
          // instead. Any exception here leaves supportSdp false, so the attempt falls to the
          // channel path or the alternating-UUID path.
          final String uuidsCache = devicePreferences.getString(bluetoothDevice.getAddress() + "_UUIDS");
          if (!Text.isEmpty(uuidsCache)) {
            uuids.addAll(Util.splitToList(uuidsCache, ","));
          } else {
            BTUtil.fetchUuids(bluetoothDevice);
            uuids = BTUtil.getUuids(bluetoothDevice);
          }
          // A null or empty list counts as no service-discovery support, as does a list holding
          // neither known UUID.
          if (uuids != null && uuids.size() > 0) {
            supportUuidNew = uuids.contains(uuidNew);
            supportUuidOld = uuids.contains(uuidOld);
            if (supportUuidNew || supportUuidOld) {
              supportSdp = true;
            } else {
              supportSdp = false;
            }
          } else {
            supportSdp = false;
          }
        } catch (Exception ex) {
          supportUuidOld = false;
          supportSdp = false;
          LogDiagnose.error(tag, "", ex, true);
        }

        try {

          LogDiagnose.info(tag,
                  String.format(
                          "Socket connect attempt: %s, address:%s, name:%s, state:%s, discovering:%s, supportSdp:%s, supportUuidNew:%s, supportUuidOld:%s, sdpFailed:%s, isRegistering:%s",
                          connectionAttemptCounter + 1, bluetoothDevice.getAddress(), bluetoothDevice.getName(),
                          getDefaultAdapter().getState(), getDefaultAdapter().isDiscovering(), supportSdp, supportUuidNew,
                          supportUuidOld, sdpFailed, isRegistering
                  ), true
          );

          // Parsed as (!supportSdp && !isRegistering) || sdpFailed. A direct channel socket
          // through the hidden createRfcommSocket(int) is used when no known UUID was found
          // outside registration, or when the previous attempt saw service discovery fail.
          // Example: attempt 1 with the new UUID throws "Service discovery failed", so attempt 2
          // reflects onto the channel from getChannelToConnect.
          if (!supportSdp && !isRegistering || sdpFailed) {
            channel = getChannelToConnect(bluetoothDevice, devicePreferences, channel);
            final Method m = bluetoothDevice.getClass().getMethod("createRfcommSocket", int.class);
            LogDiagnose.info(tag,
                          String.format(
                                  "Creating socket binding using reflecting using channel %s, sdpFailed: %s",
                                  channel, sdpFailed
                          ),
                          true
            );
            socket = (BluetoothSocket) m.invoke(bluetoothDevice, channel);
          } else if (supportUuidNew) {
            UUID uuid = UUID.fromString(uuidNew);
            LogDiagnose.info(tag, String.format("Creating socket binding using UUID: %s", uuid), true);
            socket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            // no channel to store
            channel = 0;
          } else if (supportUuidOld) {
            // When only the old UUID is listed, the socket is still opened on a fixed channel
            // rather than through a UUID lookup.
            channel = getChannelToConnect(bluetoothDevice, devicePreferences, channel);
            final Method m = bluetoothDevice.getClass().getMethod("createRfcommSocket", int.class);
            LogDiagnose.info(tag,
                          String.format(
                                  "Creating socket binding using reflecting using channel %s, sdpFailed: %s",
                                  channel, sdpFailed
                          ),
                          true
            );
            socket = (BluetoothSocket) m.invoke(bluetoothDevice, channel);
          } else {
            // no UUID info: alternate between the new and the old UUID
            UUID uuid = connectionAttemptCounter % 2 == 0 ? UUID.fromString(uuidNew) : UUID.fromString(uuidOld);
            // Example: attempts 0, 2 and 4 use the new UUID, and attempts 1 and 3 use the old one.
            LogDiagnose.info(tag, String.format("Creating socket binding using UUID: %s", uuid), true);
            socket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            // no channel to store
            channel = 0;
          }

          socket.connect();
          // A channel that connected is saved for this address and its invalid flag cleared, so
          // the next getChannelToConnect reuses it.
          if (channel != 0) {
            devicePreferences.putBoolean(bluetoothDevice.getAddress() + "_INVALID_CHANNEL", false);
            devicePreferences.putInt(bluetoothDevice.getAddress() + "_CURRENT_CHANNEL", channel);
          }
          // The handler takes over the socket and both streams; if it does not report connected,
          // the loop pauses and tries again with a new socket.
          handler.start(socket, new BufferedInputStream(socket.getInputStream()), socket.getOutputStream(), context);
          if (handler.isConnected()) {
            broadcastConnectionStatus(context, TerminalConnectionStatus.CONNECTED, null);
            return;
          }

        } catch (IOException exception) {

          ioException = exception;
          // True only when this attempt used service discovery and the message holds one of the
          // two texts. The value carries into the next attempt, and it also clears isRegistering
          // so the channel path is selected.
          sdpFailed = supportSdp
                      && ioException != null
                      && !Text.isEmpty(ioException.getMessage())
                      && (ioException.getMessage().contains("Service discovery failed") ||
                          ioException.getMessage().contains("Unable to start Service Discovery")
              );

          if (sdpFailed) {
            isRegistering = false;
          }

          // Each failed attempt is broadcast with the exception message before the socket is
          // closed.
          broadcastConnectionStatus(context, TerminalConnectionStatus.CONNECTING_FAILED, exception.getMessage());

          if (socket != null) { // socket==null if creating the socket failed
            try {
              socket.close();
            } catch (IOException e) {
              LogDiagnose.error(tag, "Got exception when closing broken socket (expected)", e, true);
            }
          }

          LogDiagnose.error(tag, "problem connecting BT: ", ioException, true);
          // Bluetooth may have been switched off during the attempt, so the adapter is enabled
          // again before the next try.
          checkAndEnableBt(context);

          // if we are here the "Socket.connect()" failed
          // stop retrying if this is already the last attempt
          if (connectionAttemptCounter == MAX_CONNECTION_RETRY_COUNT - 1) {
            // Rethrown so the outer catch logs it and passes it on to the caller.
            throw ioException;
          }
        } // catch

        Log.i(tag, "Socket was not connected, trying again in 500ms");
        // An interruption here leaves through the outer catch, which logs it and returns without
        // an exception.
        Thread.sleep(500);
        connectionAttemptCounter++;

      } // while loop

    } catch (Exception ex) {
      // Non-IO failures, such as reflection errors or an interrupted pause, end here and are not
      // rethrown.
      LogDiagnose.error(tag, "problem connecting BT: ", ex, true);
      if (ex instanceof IOException) {
        throw (IOException) ex;
      }
    }
  }

  // an invalid stored channel switches between channel 1 and 2; no stored channel falls back to 1
  private static int getChannelToConnect(BluetoothDevice bluetoothDevice, DevicePreferences devicePreferences, int channelToConnect) {

    // Keys are the device address plus "_INVALID_CHANNEL" and "_CURRENT_CHANNEL". Example: flagged
    // invalid with stored 2 gives 1, and not flagged with stored 3 gives 3. Flagged with stored 3
    // keeps the passed-in value, which connectDevice passes as 0, so the result becomes 1.
    boolean invalidChannel = devicePreferences.getBoolean(bluetoothDevice.getAddress() + "_INVALID_CHANNEL");
    int currentChannel = devicePreferences.getInt(bluetoothDevice.getAddress() + "_CURRENT_CHANNEL");

    if (invalidChannel) {
      if (currentChannel == 1) {
        channelToConnect = 2;
      } else if (currentChannel == 2) {
        channelToConnect = 1;
      }
    } else {
      channelToConnect = currentChannel;
    }
    if (channelToConnect == 0) {
      channelToConnect = 1;
    }
    return channelToConnect;
  }

  private static void broadcastConnectionStatus(Context context, TerminalConnectionStatus connectionStatus, String connectionStatusMessage) {

    // Receivers get the status enum, and get the message extra only when the message is non-empty.
    final Intent intent = new Intent("terminalConnectionStatus");
    intent.putExtra("terminalConnectionStatus", connectionStatus);
    if (!Text.isEmpty(connectionStatusMessage)) {
      intent.putExtra("terminalConnectionMessage", connectionStatusMessage);
    }
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  private static void broadcastRetryCounter(Context context, int connectionAttemptCounter) {
    final Intent intent = new Intent("terminalConnectionStatus");
    intent.putExtra("terminalConnectionStatus", TerminalConnectionStatus.CONNECTING);
    // The counter is zero-based, so the first attempt broadcasts 0.
    intent.putExtra("terminalConnectionRetryCounter", connectionAttemptCounter);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Blocks about two seconds inside enable when the adapter is off; connectDevice calls it before
   * and during every attempt.
   */
  public static void checkAndEnableBt(Context context) {
    if (!isOn()) {
      LogDiagnose.info(tag, "Got BT adapter disabled", true);
      enable(context);
    }
  }

  public static void disconnectDevice() {

    // Waits 500 ms after closing; an interruption only shortens the wait and is logged.
    handler.close();
    try {

      // wait a bit
      Thread.sleep(500);

    } catch (InterruptedException ex) {

      LogDiagnose.error(tag, "Disconnect sleep interrupted", ex, true);

    }
  }

  public static boolean isOn() {
    if (getDefaultAdapter() != null) {
      // With no adapter this reports off, and the lookup helpers below return false or null in the
      // same case.
      return getDefaultAdapter().isEnabled();
    } else {
      return false;
    }
  }

  public static BluetoothAdapter getDefaultAdapter() {
    if (!looperAlreadyCalled) {
      try {
        // Looper.prepare throws when the thread already has a looper; that exception is ignored
        // and the flag is still set.
        Looper.prepare();
      } catch (RuntimeException re) {
        // ignore
      }
      looperAlreadyCalled = true;
    }
    return BluetoothAdapter.getDefaultAdapter();
  }

  public static boolean isDiscovering() {
    if (getDefaultAdapter() != null) {
      return getDefaultAdapter().isDiscovering();
    }
    return false;
  }

  public static BluetoothDevice getRemoteDevice(String address) {
    if (getDefaultAdapter() != null) {
      return getDefaultAdapter().getRemoteDevice(address);
    }
    return null;
  }

  public static Set<BluetoothDevice> getBondedDevices() {
    if (getDefaultAdapter() != null) {
      return getDefaultAdapter().getBondedDevices();
    } else {
      return null;
    }
  }

  public static String getAddress() {
    if (getDefaultAdapter() != null) {
      return getDefaultAdapter().getAddress();
    }
    return null;
  }

  public static void cancelDiscovery() {
    if (getDefaultAdapter() != null) {
      try {
        getDefaultAdapter().cancelDiscovery();
      } catch (Exception e) {
        LogDiagnose.error(tag, "", e, true);
      }
    }
  }

  public static void enable(Context context) {
    if (getDefaultAdapter() != null) {
      try {
        // The request is followed by a fixed 2000 ms sleep; any exception, including an
        // interruption, is logged and swallowed.
        getDefaultAdapter().enable();
        // wait a bit for the BT adapter
        Thread.sleep(2000);
      } catch (Exception e) {
        LogDiagnose.error(tag, "", e, true);
      }
    }
  }

  public static void disable(Context context) {
    if (getDefaultAdapter() != null) {
      try {
        // Requests switch-off and then waits the same 2000 ms as enable.
        getDefaultAdapter().disable();
        // wait a bit for the BT adapter
        Thread.sleep(2000);
      } catch (Exception e) {
        LogDiagnose.error(tag, "", e, true);
      }
    }
  }

}
