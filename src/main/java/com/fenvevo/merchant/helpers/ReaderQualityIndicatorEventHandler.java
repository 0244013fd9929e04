/*
 * Collects reader quality indicator events between a start call and a finish call, then posts them
 * as one batch. start registers the handler on the app's event bus. Each
 * ReaderQualityIndicatorEvent delivered while registered is appended to a list. finishAndSend
 * unregisters and sends that list under an identifier made of a fixed prefix plus the caller's
 * tag. Both calls are synchronized and must alternate; a call out of order only logs a warning.
 */
package com.fenvevo.merchant.helpers;

import android.support.annotation.Nullable;

import com.squareup.otto.Subscribe;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLogQualityIndicators;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicator;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicatorEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ReaderQualityIndicatorEventHandler {

    public static final String IDENTIFIER_FAILURE = "failure";
    public static final String IDENTIFIER_SUCCESS = "success";
    private static final String IDENTIFIER_PREFIX = "quality_indicator#";

    /**
     * If a caller passes pinplus#setup#success, the identifier sent is
     * quality_indicator#pinplus#setup#success.
     */
    public static final String IDENTIFIER_PIN_PLUS_SETUP = "pinplus#setup#";
    public static final String IDENTIFIER_PIN_PLUS_CHECKOUT = "pinplus#checkout#";
    public static final String IDENTIFIER_PIN_PLUS_FWUPDATE = "pinplus#firmware_update#";

    /**
     * Stays null until the first event after start arrives, so finishAndSend sends nothing when no
     * event was recorded.
     */
    @Nullable
    private List<ReaderQualityIndicator> mReaderQualityIndicators;
    private boolean mIsStarted;

    synchronized public void start() {
        // Clears earlier data even when already started, so a repeated start drops what was
        // collected while the bus registration stays in place.
        mReaderQualityIndicators = null;
        if (!mIsStarted) {
            mIsStarted = true;
            CoreState.getBus().register(this);
        } else {
            Log.w("Tried to start event, but last event was not finished");
        }
    }

    synchronized public void finishAndSend(String identifier) {
        if (mIsStarted) {
            CoreState.getBus().unregister(this);
            mIsStarted = false;
            if (mReaderQualityIndicators != null && !mReaderQualityIndicators.isEmpty()) {
                sendData(mReaderQualityIndicators, IDENTIFIER_PREFIX + identifier);
            }
        } else {
            Log.w("Tried to finish recording but was not started before");
        }
    }

    /**
     * Building the action can throw a JSON exception; it is logged and the batch is dropped.
     */
    private void sendData(List<ReaderQualityIndicator> readerQualityIndicators, String identifier) {
        try {
            rpcManager.Instance().postAction(new rpcActionLogQualityIndicators(readerQualityIndicators, identifier));
        } catch (JsonParsingException e) {
            Log.e("Failed to send quality indicator event", e);
        } catch (JSONException e) {
            Log.e("Failed to send quality indicator event", e);
        }
    }

    /**
     * The bus delivers this only between start and finishAndSend, while the handler is registered.
     */
    @Subscribe
    public void onReaderQualityEvent(ReaderQualityIndicatorEvent event) {
        addEvent(event.getReaderQualityIndicator());
    }

    private void addEvent(ReaderQualityIndicator readerQualityIndicator) {
        if (mReaderQualityIndicators == null) {
            mReaderQualityIndicators = new ArrayList<>();
        }
        mReaderQualityIndicators.add(readerQualityIndicator);
    }
}
