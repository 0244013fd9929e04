package com.adyen.library;

import com.adyen.services.posregister.TenderStates;

import java.util.Map;

/**
 * Callback interface for notifying of transaction updates.
 */
public interface TransactionListener {
	/**
	 * Final outcome passed to onTransactionComplete, as opposed to the intermediate TenderStates
	 * sent through onStateChanged.
	 */
	public enum CompletedStatus {
		APPROVED,
		DECLINED,
		CANCELLED,
		ERROR
	};
	
	/**
	 * Progress values passed to onProgress to drive UI updates while the transaction runs.
	 */
	public enum ProcessStatus {
		CONNECTING,
		IDENTIFYING,
		PROCESSING,
		NONETWORK,
		NOROUTE,
		CANCELLING
	}
	
	/**
	 * Called during the transaction process when an intermediate state was reached.
	 * @param state
	 * @param pspReference Optional pspReference to state
	 * @param additionalProperties Optional additional properties linked to the state
	 */
	void onStateChanged(TenderStates state, String pspReference, Map<String,String> additionalProperties);
	
	/**
	 * Called when the transaction reached a final state.
	 * @param tenderStatus
	 * @param pspReference
	 * @param reasonCode
	 * @param additionalProperties
	 */
	void onTransactionComplete(CompletedStatus tenderStatus, String pspReference, Integer reasonCode, Map<String,String> additionalProperties);
	
	/**
	 * Called when the transaction reached an intermediate state that might require an
	 * updated UI state.
	 * @param processStatus
	 */
	void onProgress(ProcessStatus processStatus, String errorMessage);
}
