package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.legacyEvents.kcEvent;

import org.json.JSONObject;

/**
 * Base class for model events, optionally wrapping the network event that caused them.
 */
@SuppressWarnings("JavaDoc")
public class kcModelEvent extends kcEvent {

	/**
	 * May be null. Then isError() is false and getErrorMessage() returns null.
	 */
	protected final rpcEvent mEventObject;

	//*********************************************************************************************
	//region CLASS LIFECYCLE
	//*********************************************************************************************
	public kcModelEvent() {
		this(null);
	}

	/**
	 * @param eventObject
	 */
	public kcModelEvent(rpcEvent eventObject) {
		super();
		mEventObject = eventObject;
	}
	//endregion

	//*********************************************************************************************
	//region Getters and Setters
	//*********************************************************************************************
	public final boolean isError() {
		// An event without a wrapped network event is never an error.
		return (getEventObject() != null) && (getEventObject().isError());
	}

	public final rpcEvent getEventObject() { return mEventObject; }
	//endregion

	//*********************************************************************************************
	//region Public and Helper Methods.
	//*********************************************************************************************
	/**
	 * Returns the error message from the event. This will return the data.message or the message
	 * element, depending on which one you've got.
	 *
	 * @return The error message, or null if the event is not an error.
	 */
	public final String getErrorMessage() {
		if(isError()) {
			JSONObject json = getEventObject().jsonObject();
			// "error.data.message" wins over "error.message". An error carrying neither yields "",
			// so null only ever means "not an error".
			return jsonUtil.getString(json, "error.data.message", jsonUtil.getString(json, "error.message", ""));
		} return null;
	}
	//endregion

	//*********************************************************************************************
	//region kcEvent interface implementation
	//*********************************************************************************************
	@Override
	public EventType getType() {
		// Every model event reports kEventType_model. VatsModel.onEvent handles only network
		// events, so it ignores these.
		return EventType.kEventType_model;
	}
	//endregion

	//*********************************************************************************************
	//region Nested classes
	//*********************************************************************************************
	@SuppressWarnings("JavaDoc")
	public static abstract class kcModelErrorEvent extends kcModelEvent {
		public kcModelErrorEvent(rpcEvent eventObject) { super(eventObject); }
		public abstract int getKind();
	}
	//endregion
}
// eof
