/*
 * Runs a speed negotiation with a cable-connected PIN Plus reader and reports the outcome on the
 * shared bus. startNegotiation stores the configuration, subscribes to reader events and starts
 * detection. The ready event then triggers doNegotiation, while reader responses and errors are
 * forwarded into the negotiation object. The negotiation callback ends in onSuccess or onFailure;
 * both unsubscribe and post a ResultEvent, and success also records the results to tracking and
 * user preferences. Static helpers choose the configuration for the running device and estimate
 * how long a negotiation takes.
 */
package com.fenvevo.merchant.controllers;

import android.content.Context;
import android.os.Build;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.Models.SpeedNegotiationConfigurations;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.NetworkUtils;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicatorEvent;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.SpeedNegotiation;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.model.NegotiationParameters;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.model.SpeedNegotiationInfo;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

public class SpeedNegotiationController implements EventDispatcher.kcEventListener {
    @Inject
    protected ReaderLibManager mReaderLibManager;
    @Inject
    protected UserModel mUserModel;
    @Inject
    protected EventTracker mTracker;
    private final Context mContext;
    /**
     * Random per-instance key used for all four listener registrations, so unRegisterListeners
     * removes them all with one call.
     */
    private final String mEventListenerKey = UUID.randomUUID().toString();
    private NetworkUtils.DownloadTask mDownloadConfigurationTask;
    private SpeedNegotiation mSpeedNegotation;
    private SpeedNegotiationConfigurations.Configuration mConfiguration;
    /**
     * Set just before the negotiation starts; saveResults subtracts it to report the elapsed
     * milliseconds.
     */
    private long mStartedAtMs;

    public SpeedNegotiationController(Context context) {
        CoreState.Instance().inject(this);
        mContext = context;
    }

    /**
     * Dispatches by event type: a hot-plug event aborts, a ready event starts negotiating with the
     * device, and error and response events are relayed to the current negotiation object.
     */
    @Override
    public void onEvent(kcEvent event) {
        if (event instanceof CardReaderHotPluggedEvent) {
            Log.e("User removed device during Firmware update: PluggedIn: " + ((CardReaderHotPluggedEvent) event).getPluggedIn());
            abort();
        } else if (event instanceof CardReaderReadyEvent) {
            doNegotiation(((PinPlusReaderDevice) ((CardReaderReadyEvent) event).getDevice()));
        } else if (event instanceof CardReaderErrorEvent) { // pass it to the speed negotiation
            mSpeedNegotation.onError(((CardReaderErrorEvent) event).getReaderResponses());
        } else if (event instanceof CardReaderResponseEvent) { // pass it to the speed negotiation
            mSpeedNegotation.onResponse(((CardReaderResponseEvent) event).getReaderResponses());
        }
    }

    @Override
    public void registerListeners() {
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderHotPluggedEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderReadyEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderErrorEvent.class);
        mReaderLibManager.addListener(mEventListenerKey, this, CardReaderResponseEvent.class);
    }

    @Override
    public void unRegisterListeners() {
        mReaderLibManager.rmvListener(mEventListenerKey);
    }

    /**
     * Replaces any earlier negotiation object and configuration. Listeners are registered before
     * detection starts so that the resulting ready event reaches onEvent.
     */
    public void startNegotiation(SpeedNegotiationConfigurations.Configuration configuration) {
        mSpeedNegotation = new SpeedNegotiation(mContext, CoreState.getBus());
        mConfiguration = configuration;
        registerListeners();
        mReaderLibManager.detectCardReader(ReaderType.PINPLUS_GMX, ConnectionMode.CABLE);
    }

    private void doNegotiation(PinPlusReaderDevice pinPlusReaderDevice) {
        // Uses a cable connection with Manchester on and OpenSL off; only the voice recognition
        // mode comes from the configuration.
        ReaderParameters parameters = new ReaderParameters.Builder()
                .setConnectionMode(ConnectionMode.CABLE)
                .setUseManchester(true)
                .setUseVoiceRecognitionMode(mConfiguration.getUseVoiceRec())
                .setUseOpenSL(false)
                .create();
        NegotiationParameters negotiationParameters = new NegotiationParameters(mConfiguration.getTxStart(), mConfiguration.getRxStart(),
                mConfiguration.getTxTarget(), mConfiguration.getRxTarget());
        mStartedAtMs = System.currentTimeMillis();
        try {
            // The callback maps the outcome to one of two results: a change to the IDLE state
            // counts as success, and an abort or error counts as failure. Processed-message
            // progress is ignored.
            mSpeedNegotation.newNegotiatedPinPlusReaderDevice(pinPlusReaderDevice, parameters, negotiationParameters, new SpeedNegotiation.Callback() {
                @Override
                public void onAborted(PinPlusReaderDevice device, SpeedNegotiationInfo info) {
                    onFailure();
                }

                @Override
                public void onProcessedMessage(PinPlusReaderDevice device, SpeedNegotiationInfo info, ReaderQualityIndicatorEvent event) {
                }

                @Override
                public void onStateChange(PinPlusReaderDevice device, SpeedNegotiationInfo negotiationInfo, SpeedNegotiation.State to) {
                    if (to == SpeedNegotiation.State.IDLE) {
                        onSuccess(negotiationInfo);
                    }
                }

                @Override
                public void onError(PinPlusReaderDevice device, SpeedNegotiationInfo info, SpeedNegotiation.Error error) {
                    onFailure();
                }
            });
        } catch (RuntimeException e) {
            // A runtime exception thrown while starting the negotiation is logged and reported
            // like any other failure.
            Log.e("Error during speed negotiation", e);
            onFailure();
        }
    }


    /**
     * Posted once for each finished negotiation; the flag is true from onSuccess and false from
     * onFailure.
     */
    public static class ResultEvent {
        boolean mIsSuccessful;

        public ResultEvent(boolean isSuccessful) {
            mIsSuccessful = isSuccessful;
        }

        public boolean isSuccessful() {
            return mIsSuccessful;
        }
    }

    /**
     * Reads the filters for the device model string and returns the configuration named by the
     * first filter whose two checks both accept the running API level. If the model has no entry
     * or no filter matches, the configuration stored under "default" is returned.
     */
    public static SpeedNegotiationConfigurations.Configuration getConfigurationForDevice(SpeedNegotiationConfigurations data) {
        List<SpeedNegotiationConfigurations.Filter> filters = data.getDevices().get(Build.MODEL);
        if (filters != null) {
            for (SpeedNegotiationConfigurations.Filter filter : filters) {
                if (filter.matchesLe(Build.VERSION.SDK_INT) && filter.matchesGe(Build.VERSION.SDK_INT)) {
                    return data.getConfigurations().get(filter.getConfig());
                }
            }
        }
        return data.getConfigurations().get("default");
    }

    public void onFailure() {
        unRegisterListeners();
        CoreState.getBus().post(new ResultEvent(false));
    }

    /**
     * Results are stored before the success event is posted, so subscribers to that event can read
     * the saved preferences.
     */
    public void onSuccess(SpeedNegotiationInfo negotiationInfo) {
        unRegisterListeners();
        saveResults(negotiationInfo);
        CoreState.getBus().post(new ResultEvent(true));
    }

    /**
     * Sends the merchant code, the receive and transmit dividers, the voice recognition flag and
     * the elapsed time to tracking. It then saves the same dividers and flag as the user's
     * Manchester preferences.
     */
    private void saveResults(SpeedNegotiationInfo negotiationInfo) {
        mTracker.speedNegotiationEvent(mUserModel.getMerchantCode(),
                negotiationInfo.getRxDivider(), negotiationInfo.getTxDivider(), negotiationInfo.getParameters().isUseVoiceRecognitionMode(),
                System.currentTimeMillis() - mStartedAtMs);
        ManchesterPreferences preferences = new ManchesterPreferences(negotiationInfo.getRxDivider(),
                negotiationInfo.getTxDivider(), negotiationInfo.getParameters().isUseVoiceRecognitionMode());
        CoreState.Instance().getUserPreferences().setManchesterPreferences(preferences);
    }

    /**
     * Cancels any earlier download first, so the field only ever holds the newest task.
     */
    public void fetchConfigurations(String url, NetworkUtils.DownloadTask.Callback callback) {
        cancelDownload();
        mDownloadConfigurationTask = new NetworkUtils.DownloadTask(callback);
        mDownloadConfigurationTask.execute(url);
    }

    public void cancelDownload() {
        if (mDownloadConfigurationTask != null) {
            mDownloadConfigurationTask.cancel(true);
            mDownloadConfigurationTask = null;
        }
    }

    /**
     * Does nothing before a negotiation has been created. Otherwise it stops the negotiation and
     * tells the reader manager to forget the device.
     */
    public void abort() {
        if (mSpeedNegotation != null) {
            mSpeedNegotation.abort();
            mReaderLibManager.forgetDevice();
        }
    }

    /**
     * Estimates 0.3 minutes per unit of gap between start and target in each direction, truncated,
     * with a floor of two minutes. For example, rx 20 to 10 and tx 30 to 20 give 3 + 3 = 6
     * minutes. Gaps of 2 and 3 give 1.5, which truncates to 1 and is raised to 2.
     */
    public static int getDurationForConfigMinutes(SpeedNegotiationConfigurations.Configuration conf) {
        int upTime = conf.getRxStart() - conf.getRxTarget();
        int downTime = conf.getTxStart() - conf.getTxTarget();
        // Rough estimation, at least 2 minutes.
        int estimatedDurationMinutes = Math.max(2, (int) (upTime * 0.3 + downTime * 0.3));
        return estimatedDurationMinutes;
    }
}
