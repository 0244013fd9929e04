/*
 * Connects the app to a card reader through the CardReaderManager singleton and turns the reader's
 * callbacks into events for the app. detectCardReader asks the library to attach a device. The
 * library answers through mDeviceAttachedListener, which starts the device with a listener from
 * createCardReaderListener, and that listener's onReady publishes CardReaderReadyEvent. Command
 * methods act only while isReadyToTransmit holds and pick a branch by the device's concrete class.
 * Cable plug changes drive volume and redetection. The detection, plug and shutdown flags are
 * shared across these paths, and forgetDevice resets all of them except the plug state.
 */
package com.fenvevo.merchant.cardreader;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.cardreader.events.CardDetailsReceivedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderNotFoundEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.cardreader.events.CardStatusResultEvent;
import com.fenvevo.merchant.cardreader.events.DisplayedTextPleaseWaitResultEvent;
import com.fenvevo.merchant.cardreader.events.EchoResultEvent;
import com.fenvevo.merchant.cardreader.events.FirmwareInfoReceivedEvent;
import com.fenvevo.merchant.cardreader.events.LoadFileResultEvent;
import com.fenvevo.merchant.cardreader.events.PinPlusDeviceInfoEvent;
import com.fenvevo.merchant.cardreader.events.PrepareFileLoadResultEvent;
import com.fenvevo.merchant.cardreader.events.ProtectedModeEnteredEvent;
import com.fenvevo.merchant.cardreader.events.SetCommParamsResultEvent;
import com.fenvevo.merchant.cardreader.events.WaitForCardResultEvent;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsEmvChipReaderDevice;
import com.fenvevo.readerlib.Devices.DatecsTRRSChipReaderDevice;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderError;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderResponse;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.model.UpdateDatecsFirmwareInfo;
import com.fenvevo.readerlib.pinplus.util.PinPlusUtils;

import java.util.Collections;
import java.util.List;

/**
 * Wrapper for CardReaderManager, responsible for connecting to card readers, managing their
 * lifecycle and sending lifecycle/command result events.
 */
public class ReaderLibManager extends EventDispatcher<kcEvent> {
  /**
   * Per-message timeout in milliseconds, passed with both the power-off and the default-message
   * commands.
   */
  private static final int PINPLUS_DEVICE_POWER_OFF_TIMEOUT_MS = 5_000;

  /**
   * Commands are kept as base64 strings and passed unchanged to processMessages as single-message
   * lists.
   */
  private static final String PINPLUS_DEVICE_POWER_OFF_COMMAND = "AAIBAQ4=";
  private static final String PINPLUS_SHOW_DEFAULT_MESSAGE = "ABUBAQsAAAABAAtTdW1VcCBQSU4rAP8A";

  /**
   * Lazily created by getInstance and cleared by destroy.
   */
  private static ReaderLibManager sInstance;

  /**
   * Set by powerOffPinPlusDevice so the next processed-message callback forgets the device;
   * forgetDevice clears it.
   */
  private boolean mWasShutDownCommandSend;

  /**
   * Stops detectCardReader from starting a second attach. It is set just before attaching and
   * cleared in onReady, in forgetDevice, or when an already-ready device is reported again.
   */
  private boolean mDeviceDetectionInProgress;
  /**
   * Last cable state from the hot-plug listener; cable detection returns early while this is
   * false.
   */
  private boolean mIsDevicePluggedIn;

  /**
   * Listener handed to the current device; kept so an already-ready device can be reported as
   * ready again without a restart.
   */
  private CardReaderDevice.OnCardReaderListener mDeviceListener;

  private CardReaderDeviceInfo mCurrentDeviceInfo;

  /**
   * Registered with the library in the constructor, and also called directly through
   * sendOnDeviceAttachedEvent when detection finds a ready device.
   */
  private final CardReaderManager.OnDeviceAttachedListener mDeviceAttachedListener = new CardReaderManager.OnDeviceAttachedListener() {
    @Override public void onDeviceAttached(CardReaderDevice device) {
      new StringBuilder()
          .append("onDeviceAttached() ").append(device);

      // A null device means no reader was attached, so all detection state is reset before
      // CardReaderNotFoundEvent goes out.
      if (device == null) {
        forgetDevice();
        sendEventOnMainThread(new CardReaderNotFoundEvent());
      } else {
        if (isReadyToTransmit() && mDeviceListener != null) {
          // Device is already known and ready: report it as ready again instead of restarting it
          mDeviceListener.onReady(device);
          mDeviceDetectionInProgress = false;
        } else {
          // The new listener is stored so a later attach of a ready device can reuse it.
          mDeviceListener = createCardReaderListener();
          device.start(mDeviceListener);
        }
      }
    }
  };

  /**
   * Handles all stream volume changes and reads for the cable reader path.
   */
  protected AudioVolumeManager mAudioManager;

  protected ReaderLibManager(Context context) {
    CoreState.Instance().inject(this);
    mAudioManager = new AudioVolumeManager(context);
    // The library is initialized with the context and the app bus before its instance gets the
    // attach listener.
    CardReaderManager.Init(context, CoreState.getBus());
    CardReaderManager.getInstance().setOnDeviceAttachedListener(mDeviceAttachedListener);
  }

  /**
   * Only the TRRS Datecs device supports this; for any other device it does nothing.
   */
  public void stopFirmwareUpdate() {
    if (getDevice() instanceof DatecsTRRSChipReaderDevice) {
      ((DatecsTRRSChipReaderDevice) getDevice()).stopFirmwareUpdate();
    }
  }

  public int getVolumePercent() {
    // Integer percent, truncated. Example: current 7, max 15 gives 700 / 15 = 46.
    return mAudioManager.getCurrentVolume() * 100 / mAudioManager.getMaxVolume();
  }

  @Deprecated
  public static ReaderLibManager getInstance(Context context) {
    // The context is used only on the first call; later calls return the existing instance and
    // ignore it.
    if (sInstance != null) {
      return sInstance;
    } else {
      sInstance = new ReaderLibManager(context);
      return sInstance;
    }
  }

  public void installHotPlugListener() {
    // Installs only when no listener is set, so repeated calls keep whatever listener is already
    // there.
    if (CardReaderManager.getInstance().getOnTrrsStateChangeListener() == null) {
      CardReaderManager.OnTrrsStateChangeListener l = new CardReaderManager.OnTrrsStateChangeListener() {
        @Override public void onTrrs_StateChanged(boolean pluggedIn) {
          onPlugStateChanged(pluggedIn);
        }
      };
      CardReaderManager.getInstance().setOnTrrsStateChangeListener(l);
    }
  }

  /**
   * Setting null stops plug callbacks, so mIsDevicePluggedIn keeps its last value.
   */
  public void clearHotPlugListener() {
    CardReaderManager.getInstance().setOnTrrsStateChangeListener(null);
  }

  private void onPlugStateChanged(boolean isPluggedIn) {
    // Reacts only to a real change of plug state. The stored state is updated even when the reader
    // type is null and nothing else happens.
    if (mIsDevicePluggedIn != isPluggedIn) {
      mIsDevicePluggedIn = isPluggedIn;
      if (CoreState.getReaderType() == null) {
        Log.i("Reader type is null");
      } else if (!CoreState.isBluetoothReaderSelected() && hasAudioPermission()) {
        // Stopping the device and clearing the detection flag first lets the following
        // detectCardReader start a fresh attach instead of returning early.
        forgetDevice();
        if (isPluggedIn) {
          try {
            setMaxVolume();
            // Cable detection starts only if the stream actually reached its maximum after the
            // change.
            if (isMaxVolume()) {
              detectCardReader(CoreState.getReaderType(), ConnectionMode.CABLE);
            }
          } catch (SecurityException e) {
            // Changing the stream volume may be refused by the system
            Log.e("Error setting volume " + e.getMessage());
          }
        } else {
          resetVolume();
        }
        // Sent for both plug and unplug, after the volume and detection steps.
        sendEvent(new CardReaderHotPluggedEvent(isPluggedIn));
      }
    }
  }

  private boolean hasAudioPermission() {
    return ContextCompat.checkSelfPermission(CoreState.Instance().getContext(), Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED;
  }

  public void setMaxVolume() {
    mAudioManager.setMaxVolume();
  }

  public void resetVolume() {
    mAudioManager.restoreVolumeSetting();
  }

  public boolean isMaxVolume() {
    return mAudioManager.isMaxVolume();
  }

  /**
   * Forgets the current device, drops the singleton and destroys the library instance; the next
   * getInstance builds everything again.
   */
  public static void destroy() {
    if (sInstance != null) {
      sInstance.forgetDevice();
      sInstance = null;
    }
    CardReaderManager.destroy();
  }

  public boolean isDevicePluggedIn() {
    return mIsDevicePluggedIn;
  }

  public CardReaderDeviceInfo getCurrentDeviceInfo() {
    return mCurrentDeviceInfo;
  }

  /**
   * Runs in this order: a null type throws, a running detection is ignored, a ready device is
   * reported again asynchronously, a device that is not ready is stopped, and a cable request
   * without a plugged reader returns. Only after these checks is the flag set and an attach
   * requested. synchronized keeps two callers from both passing the flag check.
   */
  public synchronized void detectCardReader(ReaderType readerType, ConnectionMode connectionMode) {
    new StringBuilder()
        .append("detectCardReader() ").append(readerType).append(" / ").append(connectionMode);

    if (readerType == null) {
      throw new IllegalStateException("Reader type is null");
    }

    if (mDeviceDetectionInProgress) {
      return;
    }

    if (getDevice() != null) {
      if (isReadyToTransmit()) {
        sendOnDeviceAttachedEvent(getDevice());
        return;
      } else {
        Log.e("Device found, but not ready to transmit. Cleaning up");
        stopDevice();
      }
    }

    // Returns before the flag is set, so a later call can still detect once the cable is plugged
    // in.
    if (connectionMode == ConnectionMode.CABLE && !mIsDevicePluggedIn) {
      return;
    }

    mDeviceDetectionInProgress = true;

    // CHIPSIG readers attach through the Datecs path without parameters; every other type gets a
    // ReaderParameters built below.
    if (readerType == ReaderType.CHIPSIG) {
      CardReaderManager.getInstance().attachDatecsDevice();
    } else {
      ReaderParameters.Builder builder = new ReaderParameters.Builder()
          .setConnectionMode(connectionMode)
          .setReaderType(readerType);

      // The saved Bluetooth name is set for every connection mode, cable included.
      builder.setBluetoothName(
          CoreState.Instance().getUserPreferences().getPinPlusBluetoothDeviceName(readerType, connectionMode));

      if (readerType == ReaderType.PINPLUS_GMX) {
        if (connectionMode == ConnectionMode.CABLE) {
          setPinPlusGmxCableReaderParameters(builder);
        } else {
          setPinPlusGmxBtReaderParameters(builder);
        }
      } else {
        // For non-GMX PinPlus readers, any mode other than BLUETOOTH_SMART uses the classic
        // Bluetooth address.
        if (connectionMode == ConnectionMode.BLUETOOTH_SMART) {
          builder.setAddress(CoreState.Instance().getUserPreferences().getPinPlusAirBtSmartAddress());
        } else {
          builder.setAddress(CoreState.Instance().getUserPreferences().getPinPlusAirBtClassicAddress());
        }
      }

      CardReaderManager.getInstance().attachPinPlusDevice(builder.create());
    }
  }

  /**
   * Copies the GMX Bluetooth address and the reader variant flags from user preferences into the
   * builder.
   */
  private void setPinPlusGmxBtReaderParameters(ReaderParameters.Builder readerParametersBuilder) {
    readerParametersBuilder.setAddress(
        CoreState.Instance().getUserPreferences().getPinPlusGmxBtSmartAddress());
    readerParametersBuilder.setIsWubleReader(
        CoreState.Instance().getUserPreferences().getPinPlusIsWubleReader());
    readerParametersBuilder.setIsPinCSR(
        CoreState.Instance().getUserPreferences().getPinPlusIsPinCSRReader());
    readerParametersBuilder.setIsPinLight(
        CoreState.Instance().getUserPreferences().getPinPlusIsPinLightReader());
  }

  /**
   * The volume is raised before the wake signal is played over audio. The Manchester divider and
   * voice-recognition settings are applied only when the Manchester preference is on.
   */
  private void setPinPlusGmxCableReaderParameters(ReaderParameters.Builder readerParametersBuilder) {
    if (!isMaxVolume()) {
      setMaxVolume();
    }
    wakePinPlusAudio();

    boolean useManchester = CoreState.Instance()
        .getUserPreferences()
        .getPinPlusUsesManchesterLib();
    readerParametersBuilder.setUseManchester(useManchester);
    if (useManchester) {
      ManchesterPreferences manchesterPreferences = CoreState.Instance()
          .getUserPreferences()
          .getManchesterPreferences();
      readerParametersBuilder.setTxSampleRateDivider(manchesterPreferences.getTxDivider());
      readerParametersBuilder.setUseVoiceRecognitionMode(manchesterPreferences.isUseVoiceRec());
    }
  }

  /**
   * Drops the dispatcher's listeners and the device state before waking, so the wake starts from a
   * reset detection state.
   */
  public void cleanAndWakePinPlusDevice() {
    clearListeners();
    forgetDevice();
    wakePinPlusDevice();
  }

  /**
   * In cable mode this only plays the audio wake. Otherwise it runs Bluetooth Smart detection, and
   * only when the wake-up option is on, the adapter is enabled and a device name is saved for that
   * mode.
   */
  public void wakePinPlusDevice() {
    if (CoreState.isPinPlusSelected()) {
      if (CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode() == ConnectionMode.CABLE) {
        wakePinPlusAudio();
      } else if (CoreState.isWakeUpPinPlusBtSmartReader()
          && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
        if (CoreState.Instance()
            .getUserPreferences()
            .getPinPlusBluetoothDeviceName(CoreState.getReaderType(),
                ConnectionMode.BLUETOOTH_SMART) != null) {
          detectCardReader(CoreState.getReaderType(), ConnectionMode.BLUETOOTH_SMART);
        }
      }
    }
  }

  public void wakePinPlusAudio() {
    // Uses the last hot-plug state, so nothing is played while the cable is reported unplugged.
    if (isDevicePluggedIn()) {
      PinPlusUtils.wakePinPlusAudio();
    }
  }

  private void sendOnDeviceAttachedEvent(final CardReaderDevice device) {
    // The Thread is only used as a Runnable. The handler runs it later on its own thread, outside
    // the synchronized detectCardReader, and no new thread is started.
    getHandler().post(new Thread(new Runnable() {
      @Override public void run() {
        mDeviceAttachedListener.onDeviceAttached(device);
      }
    }));
  }

  /**
   * Returns false when not ready. Only the TRRS Datecs device reads here; any other ready device
   * returns true without doing anything.
   */
  public boolean readCardInformation() {
    if (!isReadyToTransmit()) {
      return false;
    }

    if (getDevice() instanceof DatecsTRRSChipReaderDevice) {
      return ((DatecsTRRSChipReaderDevice) getDevice()).readCard();
    }

    return true;
  }

  /**
   * Returns false when not ready. A ready device that is neither Datecs EMV nor PinPlus throws,
   * and the message names Datecs EMV as the expected class.
   */
  public boolean enterProtectedMode() throws UnsupportedReaderOperationException {
    boolean result = false;
    if (isReadyToTransmit()) {
      if (getDevice() instanceof DatecsEmvChipReaderDevice) {
        result = ((DatecsEmvChipReaderDevice) getDevice()).enterProtectedMode();
      } else if (getDevice() instanceof PinPlusReaderDevice) {
        result = ((PinPlusReaderDevice) getDevice()).enterProtectedMode();
      } else {
        throw new UnsupportedReaderOperationException(getDevice(), DatecsEmvChipReaderDevice.class);
      }
    }

    return result;
  }

  /**
   * timeouts are used only on the PinPlus path; the Datecs EMV call receives only the messages.
   */
  public boolean processMessages(List<String> messagesToProcess, List<Integer> timeouts) throws UnsupportedReaderOperationException {
    boolean result = false;

    if (isReadyToTransmit()) {
      if (getDevice() instanceof DatecsEmvChipReaderDevice) {
        result = ((DatecsEmvChipReaderDevice) getDevice()).processMessage(messagesToProcess);
      } else if (getDevice() instanceof PinPlusReaderDevice) {
        result = ((PinPlusReaderDevice) getDevice()).processMessages(messagesToProcess, timeouts);
      } else {
        throw new UnsupportedReaderOperationException(getDevice(), DatecsEmvChipReaderDevice.class);
      }
    } else {
      Log.e("Device not ready");
    }

    return result;
  }

  /**
   * true means the wait was started; the outcome arrives later through the waiting-for-card
   * callbacks as WaitForCardResultEvent.
   */
  public boolean waitForCard() throws UnsupportedReaderOperationException {
    boolean result = false;

    if (isReadyToTransmit()) {
      if (getDevice() instanceof DatecsEmvChipReaderDevice) {
        ((DatecsEmvChipReaderDevice) getDevice()).waitForCard();
        result = true;
      } else if (getDevice() instanceof PinPlusReaderDevice) {
        ((PinPlusReaderDevice) getDevice()).waitForCard();
        result = true;
      } else {
        throw new UnsupportedReaderOperationException(getDevice(), DatecsEmvChipReaderDevice.class);
      }
    }

    return result;
  }

  public CardReaderDevice getDevice() {
    return CardReaderManager.getInstance().getDevice();
  }

  private void stopDevice() {
    CardReaderManager.getInstance().stopDevice();
  }

  public boolean isReadyToTransmit() {
    // A device counts as ready only when it exists and reports both ready and connected.
    return getDevice() != null && getDevice().isReady() && getDevice().isConnected();
  }

  /**
   * mCurrentDeviceInfo and mIsDevicePluggedIn survive this reset.
   */
  public void forgetDevice() {
    stopDevice();
    mDeviceListener = null;
    mDeviceDetectionInProgress = false;
    mWasShutDownCommandSend = false;
  }

  private CardReaderDevice.OnCardReaderListener createCardReaderListener() {
    return new CardReaderDevice.OnCardReaderListener() {
      @Override public void onStarted(CardReaderDevice device) {
      }

      @Override public void onStopped(CardReaderDevice device) {
      }

      @Override public void onReady(CardReaderDevice cardReaderDevice) {
        new StringBuilder()
            .append("Reader type: ").append(cardReaderDevice.getDeviceId().getType());

        // Throws from the callback before the detection flag is cleared and before any ready event
        // is sent.
        if (cardReaderDevice.getDeviceId().getType() == CardReaderDevice.DeviceType.TYPE_UNKOWN) {
          throw new IllegalStateException("Unknown device type");
        }

        mDeviceDetectionInProgress = false;

        // Saved for getCurrentDeviceInfo; it is not cleared by forgetDevice.
        mCurrentDeviceInfo = cardReaderDevice.getDeviceInfo();
        sendEventOnMainThread(new CardReaderReadyEvent(cardReaderDevice));
      }

      @Override public void onReadComplete(CardReaderDevice device, CardReaderDevice.CardInfo cardInfo) {
        sendEventOnMainThread(new CardDetailsReceivedEvent(cardInfo));
      }

      @Override public void onEnteredProtectedMode(CardReaderDevice device, ReaderResponse response) {
        sendEventOnMainThread(new ProtectedModeEnteredEvent(response));
      }

      @Override public void onDeviceInfoReceived(CardReaderDevice sender) {
        new StringBuilder()
            .append("onDeviceInfoReceived() called: ").append(sender.getDeviceInfo());
        sendEventOnMainThread(new PinPlusDeviceInfoEvent());
      }

      @Override public void onProcessedMessage(CardReaderDevice device, List<ReaderResponse> data) {
        // The response to a power-off request also tears down the device state, and the response
        // is still published afterwards.
        if (mWasShutDownCommandSend) {
          forgetDevice();
        }

        sendEventOnMainThread(new CardReaderResponseEvent(data));
      }

      @Override public void onWaitingForCardResultDatecs(CardReaderDevice device, Integer datecsProcessingResult) {
        new StringBuilder()
            .append("onWaitingForCardResultDatecs() called: mProcessingResult: ").append(datecsProcessingResult);

        sendEventOnMainThread(new WaitForCardResultEvent(datecsProcessingResult));
      }

      @Override public void onWaitingForCardResultPinPlus(CardReaderDevice device, ReaderResponse response) {
        new StringBuilder()
            .append("onWaitingForCardResultPinPlus() called: ").append(response.getBase64String());

        sendEventOnMainThread(new WaitForCardResultEvent(response));
      }

      @Override public void onCardStatusResult(CardReaderDevice device, ReaderResponse response) {
        sendEventOnMainThread(new CardStatusResultEvent(response));
      }

      @Override public void onError(CardReaderDevice device, @Nullable List<ReaderResponse> list, ReaderError error) {
        new StringBuilder()
            .append("onError event received. error code: ").append(error);

        // The event records whether the device was still ready when the error arrived.
        sendEventOnMainThread(new CardReaderErrorEvent(error, isReadyToTransmit(), list));
      }

      @Override public void onDisplayTextPleaseWait(CardReaderDevice device) {
        sendEventOnMainThread(new DisplayedTextPleaseWaitResultEvent());
      }

      @Override public void onEchoResult(CardReaderDevice device, ReaderResponse readerResponse) {
        sendEventOnMainThread(new EchoResultEvent(readerResponse));
      }

      @Override public void onSetComParams(CardReaderDevice device) {
        sendEventOnMainThread(new SetCommParamsResultEvent());
      }

      @Override public void onPrepareFileLoadResult(CardReaderDevice device) {
        sendEventOnMainThread(new PrepareFileLoadResultEvent());
      }

      @Override public void onLoadFileResult(CardReaderDevice device) {
        sendEventOnMainThread(new LoadFileResultEvent());
      }

      @Override public void onUpdateFirmwareInfo(CardReaderDevice device, UpdateDatecsFirmwareInfo updateDatecsFirmwareInfo) {
        // Progress is passed on as bytes sent and total bytes.
        sendEventOnMainThread(new FirmwareInfoReceivedEvent(updateDatecsFirmwareInfo.getBytesSent(),
            updateDatecsFirmwareInfo.getTotalBytes()));
      }
    };
  }

  public void powerOffPinPlusDevice() {
    // Set before sending so the response handler forgets the device. If nothing is sent because
    // the device is not ready, the flag stays set until forgetDevice runs.
    mWasShutDownCommandSend = true;
    try {
      processMessages(Collections.singletonList(PINPLUS_DEVICE_POWER_OFF_COMMAND),
          Collections.singletonList(PINPLUS_DEVICE_POWER_OFF_TIMEOUT_MS));
    } catch (UnsupportedReaderOperationException e) {
      Log.e("Sending power off command failed.", e);
    }
  }

  /**
   * Uses the same single-message path and timeout as power-off but leaves the shutdown flag unset,
   * so the device is kept afterwards.
   */
  public void showDefaultMessageOnPinPlusDevice() {
    try {
      processMessages(Collections.singletonList(PINPLUS_SHOW_DEFAULT_MESSAGE),
          Collections.singletonList(PINPLUS_DEVICE_POWER_OFF_TIMEOUT_MS));
    } catch (UnsupportedReaderOperationException e) {
      Log.e("Sending command failed.", e);
    }
  }

  public boolean isDetectionInProgress() {
    return mDeviceDetectionInProgress;
  }
}
