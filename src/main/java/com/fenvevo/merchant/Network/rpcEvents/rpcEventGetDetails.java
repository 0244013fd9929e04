/*
 * Maps the whole result object onto a UserDetails model; there is no isError check, and parse
 * failures reach the caller as JsonParsingException.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.UserDetails;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;

import org.json.JSONObject;

public class rpcEventGetDetails extends rpcEvent {

    public rpcEventGetDetails(final JSONObject response) {
        super(response);
    }

    public UserDetails getUserDetails() throws JsonParsingException {
        return JsonHelperFactory.getParser().parse(getResultObject(), UserDetails.class);
    }
}
