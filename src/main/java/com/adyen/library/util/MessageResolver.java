/*
 * Converts a TenderStates value into display text taken from the Android string resources of the
 * given Context. A null state gives the "missing" resource, each state named in the switch gives
 * its own resource, and any other constant falls back to its enum name. The single static method
 * keeps no state, so repeated calls with the same state and configuration return the same text.
 */
package com.adyen.library.util;

import android.content.Context;

import com.adyen.library.R;
import com.adyen.services.posregister.TenderStates;

/**
 * The class is abstract and has only static members, so it is used without creating an instance.
 */
public abstract class MessageResolver {

    private static final String logTag = "adyen-lib-" + MessageResolver.class.getSimpleName();


    /**
     * The context is dereferenced for a null state and for every listed state, so it must be
     * non-null there; only the default branch reads nothing from it.
     */
    public static String getTransactionStateMessage(TenderStates state, Context context) {
        String transactionState;

        // Null is handled before the switch, because a Java switch on a null enum value throws
        // NullPointerException.
        if (state == null) {
            transactionState = context.getString(R.string.transaction_state_missing);
        } else {
            // Each case reads one string resource through Context.getString, so the returned text
            // follows whatever resource variants the app supplies for the current configuration,
            // such as its locale.
            switch (state) {
                case APPROVED:
                    transactionState = context.getString(R.string.transaction_state_approved);
                    break;
                case CANCELLED:
                    transactionState = context.getString(R.string.transaction_state_cancelled);
                    break;
                case DECLINED:
                    transactionState = context.getString(R.string.transaction_state_declined);
                    break;
                case ERROR:
                    transactionState = context.getString(R.string.transaction_state_error);
                    break;
                case ACKNOWLEDGED:
                    transactionState = context.getString(R.string.transaction_state_acknowledge);
                    break;
                case ADDITIONAL_DATA_AVAILABLE:
                    transactionState = context.getString(R.string.transaction_state_additional_data_available);
                    break;
                case CARD_DETAILS_PROVIDED:
                    transactionState = context.getString(R.string.transaction_state_card_details_provided);
                    break;
                case CHECK_SIGNATURE:
                    transactionState = context.getString(R.string.transaction_state_check_signature);
                    break;
                case INITIAL:
                    transactionState = context.getString(R.string.transaction_state_initial);
                    break;
                case PRINT_RECEIPT:
                    transactionState = context.getString(R.string.transaction_state_print_receipt);
                    break;
                case PROCESSING_TENDER:
                    transactionState = context.getString(R.string.transaction_state_processing);
                    break;
                case PROVIDE_CARD_DETAILS:
                    transactionState = context.getString(R.string.transaction_state_provide_card_details);
                    break;
                case RECEIPT_PRINTED:
                    transactionState = context.getString(R.string.transaction_state_receipt_printed);
                    break;
                case REFERRAL:
                    transactionState = context.getString(R.string.transaction_state_referral);
                    break;
                case REFERRAL_CHECKED:
                    transactionState = context.getString(R.string.transaction_state_referral_checked);
                    break;
                case SIGNATURE_CHECKED:
                    transactionState = context.getString(R.string.transaction_state_signature_checked);
                    break;
                case TENDER_CREATED:
                    transactionState = context.getString(R.string.transaction_state_created);
                    break;
                case WAIT_FOR_AMOUNT_ADJUSTMENT:
                    transactionState = context.getString(R.string.transaction_state_wait_for_amount_adjustment);
                    break;
                case CARD_INSERTED:
                    transactionState = context.getString(R.string.transaction_state_card_inserted);
                    break;
                case APPLICATION_SELECTED:
                    transactionState = context.getString(R.string.transaction_state_application_selected);
                    break;
                case ASK_GRATUITY:
                    transactionState = context.getString(R.string.transaction_state_ask_gratuity);
                    break;
                case CARD_SWIPED:
                    transactionState = context.getString(R.string.transaction_state_card_swiped);
                    break;
                case GRATUITY_ENTERED:
                    transactionState = context.getString(R.string.transaction_state_gratuity_entered);
                    break;
                case PIN_DIGIT_ENTERED:
                    transactionState = context.getString(R.string.transaction_state_pin_digit_entered);
                    break;
                case PIN_ENTERED:
                    transactionState = context.getString(R.string.transaction_state_pin_entered);
                    break;
                case WAIT_FOR_APP_SELECTION:
                    transactionState = context.getString(R.string.transaction_state_wait_for_app_selection);
                    break;
                case WAIT_FOR_PIN:
                    transactionState = context.getString(R.string.transaction_state_wait_for_pin);
                    break;
                case ASK_DCC:
                    transactionState = context.getString(R.string.transaction_state_ask_dcc);
                    break;
                case DCC_ACCEPTED:
                    transactionState = context.getString(R.string.transaction_state_dcc_accepted);
                    break;
                case DCC_REJECTED:
                    transactionState = context.getString(R.string.transaction_state_dcc_rejected);
                    break;
                // Any TenderStates constant not listed above, including one added to the enum
                // later, returns its raw constant name, such as an upper-case identifier with
                // underscores, instead of translated text, until a case and a resource are added.
                default:
                    transactionState = state.name();
                    break;
            }
        }

        // The result is never null: each path assigns either a resource string or the enum name.
        return transactionState;
    }

}
