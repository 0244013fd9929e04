package com.fenvevo.merchant.Network.rpcActions.emv;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.readerlib.model.ReaderResponse;

import java.util.List;

import org.json.JSONObject;

/**
 * RPC action used to send responses received by the reader back to the server.
 * The parameter "reader" has many different values, depending on the command received from the server
 */
public class rpcActionReaderResponses extends rpcActionEmvBase {

    /**
     * Method-only constructor for subclasses that set their own reader parameter. No tx_id is
     * added.
     */
    public rpcActionReaderResponses(final String method) {
        super(method);
    }

    /**
     * sends the raw replies received from the reader
     */
    public rpcActionReaderResponses(final String transactionId,
                                    final List<ReaderResponse> replies) {
        super("send_responses", transactionId);

        // A null list sends no "reader" parameter at all.
        addReaderBytes(replies);
    }

    /**
     * sends the card insertion result
     */
    public rpcActionReaderResponses(final String transactionId,
                                    final Integer insertCardResult) {
        super("insert_card", transactionId);
        // Sends "reader": {"insert_processing_result": <value>}.
        addReaderInteger("insert_processing_result", insertCardResult);
    }


    /**
     * add card insertion result
     */
    protected void addReaderInteger(final String key ,final Integer value) {
        // Each call builds a fresh reader object holding only this one key.
        final JSONObject reader = new JSONObject();
        jsonUtil.setInt(reader, key, value);
        addKV(PARAM_READER, reader);
    }

}
