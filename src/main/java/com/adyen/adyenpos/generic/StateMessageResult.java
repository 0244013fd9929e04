/*
 * Holds the outcome of a tender: its TenderStates value, a display message, and an optional
 * PosResultCode. getCompletedStatus maps the tender state onto TransactionListener.CompletedStatus
 * for listeners.
 */
package com.adyen.adyenpos.generic;

import com.adyen.library.TransactionListener;
import com.adyen.services.posregister.PosResultCode;
import com.adyen.services.posregister.TenderStates;
import com.adyen.util.Text;

public class StateMessageResult {

    private TenderStates tenderStates;
    /**
     * Not set by the constructor; stays null until setPosResultCode is called.
     */
    private PosResultCode posResultCode;
    private String message;

    public StateMessageResult(TenderStates tenderStates, String message) {
        this.tenderStates = tenderStates;
        // An empty message falls back to the state name, so (DECLINED, "") gives "DECLINED"; with
        // a null state as well, message stays null.
        if (!Text.isEmpty(message)) {
            this.message = message;
        }
        else {
            if (tenderStates != null) {
                this.message = tenderStates.name();
            }
        }
    }

    public TenderStates getTenderStates() {
        return tenderStates;
    }

    public TransactionListener.CompletedStatus getCompletedStatus() {
        // Null state gives a null status, not ERROR.
        if (tenderStates == null)
            return null;

        // ERROR is the default, so any tender state outside the four cases below maps to ERROR.
        TransactionListener.CompletedStatus status = TransactionListener.CompletedStatus.ERROR;
        switch (tenderStates) {
            case APPROVED:
                status = TransactionListener.CompletedStatus.APPROVED;
                break;
            case CANCELLED:
                status = TransactionListener.CompletedStatus.CANCELLED;
                break;
            case DECLINED:
                status = TransactionListener.CompletedStatus.DECLINED;
                break;
            case ERROR:
                status = TransactionListener.CompletedStatus.ERROR;
                break;
        }
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return String.format("StateMessageResult[tenderStates:%s, message:%s]", tenderStates, message);
    }

    public PosResultCode getPosResultCode() {
        return posResultCode;
    }

    public void setPosResultCode(PosResultCode posResultCode) {
        this.posResultCode = posResultCode;
    }
}
