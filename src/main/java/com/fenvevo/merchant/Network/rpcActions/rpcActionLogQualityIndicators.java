/*
 * Builds a "log" request on the "common" endpoint that reports card reader link quality. The
 * constructor turns each ReaderQualityIndicator into one entry of an "events" array, sums the same
 * list into a ReaderQualityIndicatorSummary sent as "total", and adds the current connection type.
 * These three go into one nested message object, which sits beside log_level and identifier in the
 * action's parameters. Parser and org.json exceptions propagate out of the constructor.
 */
package com.fenvevo.merchant.Network.rpcActions;

import android.support.annotation.NonNull;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class rpcActionLogQualityIndicators extends rpcAction {
    private static final String sCommand = "log";

    public rpcActionLogQualityIndicators(@NonNull final List<ReaderQualityIndicator> qualityIndicatorList, @NonNull final String identifier) throws JsonParsingException, JSONException {
        super(sCommand, "common");

        final JSONObject message = new JSONObject();

        // Each indicator is written to a JSON string by the shared parser and parsed back into a
        // JSONObject, so it nests as an object rather than as a string; an empty list gives an
        // empty array.
        JSONArray eventsJsonArray = new JSONArray();
        for (ReaderQualityIndicator qualityIndicator : qualityIndicatorList) {
            JSONObject qualityIndicatorJson = new JSONObject(JsonHelperFactory.getParser().toJsonString(qualityIndicator));
            eventsJsonArray.put(qualityIndicatorJson);
        }

        addKV(message, "events", eventsJsonArray);
        // A second pass over the same list builds the totals; with an empty list every total stays
        // zero.
        final ReaderQualityIndicatorSummary qiSummary = new ReaderQualityIndicatorSummary();
        for (ReaderQualityIndicator qualityIndicator : qualityIndicatorList) {
            qiSummary.add(qualityIndicator);
        }
        JSONObject totalJson = new JSONObject(JsonHelperFactory.getParser().toJsonString(qiSummary));

        addKV(message, "total", totalJson);

        String connectionType;
        // Maps the connection mode read from CoreState to the label sent as connection_type.
        switch (CoreState.getConnectionMode()) {
            case BLUETOOTH_SMART:
                connectionType = "btle";
                break;

            case BLUETOOTH_CLASSIC:
                connectionType = "bt_classic";
                break;

            case CABLE:
                // For cable, the user preference picks the label: true gives "audio_pp", false
                // gives "audio_yt".
                final boolean usesManchesterLib = CoreState.Instance().getUserPreferences().getPinPlusUsesManchesterLib();
                connectionType = usesManchesterLib ? "audio_pp" : "audio_yt";
                break;

            // NOT_SET is only logged as a warning and still reported as "not_set", so the request
            // is still built.
            case NOT_SET:
                Log.w("Connection mode should not be NOT_SET at that point");
                connectionType = "not_set";
                break;

            // Any other mode stops construction with IllegalStateException.
            default:
                throw new IllegalStateException("Unknown connection mode" + CoreState.getConnectionMode());
        }

        jsonUtil.setString(message, "connection_type", connectionType);
        // Calls without a target object add top-level parameters, while the earlier addKV(message,
        // ...) calls fill the nested message.
        addKV("log_level", "info");
        addKV("identifier", identifier);
        addKV("message", message);
    }

    @Override
    public Class getEventClass() {
        return rpcEvent.class;
    }

    /**
     * Running totals over indicators, serialized by the same parser as the single events.
     */
    private class ReaderQualityIndicatorSummary {
        private int ackRecv;
        private int cmdLength;
        private long durationMs;
        private int resend;
        private int nack_sent;
        private int nack_recv;
        private int rspLength;
        private int sendTimeouts;

        /**
         * Adds each counter of the given indicator to the totals; sendTimeouts collects the
         * indicator's ack timeouts, and durationMs is summed as a long.
         */
        public void add(final ReaderQualityIndicator other) {
            ackRecv += other.getAckRecv();
            cmdLength += other.getCmdLength();
            durationMs += other.getDurationMs();
            resend += other.getResend();
            nack_sent += other.getNackSent();
            nack_recv += other.getNackRecv();
            rspLength += other.getRspLength();
            sendTimeouts += other.getAckTimeouts();
        }

        public int getAckRecv() {
            return ackRecv;
        }

        public int getCmdLength() {
            return cmdLength;
        }

        public long getDurationMs() {
            return durationMs;
        }

        public int getResend() {
            return resend;
        }

        public int getRspLength() {
            return rspLength;
        }

        public int getSendTimeouts() {
            return sendTimeouts;
        }
    }
}
