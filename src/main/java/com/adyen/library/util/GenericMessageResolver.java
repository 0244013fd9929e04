/*
 * Turns a terminal state message into a TransactionFailure that carries a numeric failure code
 * from TransactionFailureCodes (40000 to 40012) and the message text. toTransactionFailure creates
 * the result and gets the code from resolveFailureCode, which picks a branch by tender state. For
 * CANCELLED or ERROR, the code comes from the first integer parsed out of the message text. For
 * DECLINED, the code comes first from the PosResultCode, and the message integer is used only when
 * that gives the unknown code. Any other state, or a null result, keeps the unknown code 40000.
 * All members are static and keep no state between calls.
 */
package com.adyen.library.util;

import com.adyen.adyenpos.generic.StateMessageResult;
import com.adyen.library.TransactionFailure;
import com.adyen.services.posregister.PosResultCode;
import com.adyen.services.posregister.TenderStates;

public class GenericMessageResolver {

    /**
     * Gives the tag "adyen-lib-GenericMessageResolver", which is used only when logging an
     * exception in the declined branch.
     */
    private static final String logTag = "adyen-lib-" + GenericMessageResolver.class.getSimpleName();

    /**
     * Convert a StateMessageResult to a TransactionFailure
     * @param stateMessageResult state message result
     * @return Transaction failiure
     */
    public static TransactionFailure toTransactionFailure(StateMessageResult stateMessageResult) {
        // A failure object is created and returned even for null input, so callers always get a
        // non-null result; for null the code is 40000 and no message is set.
        TransactionFailure transactionFailure = new TransactionFailure();
        int failureCode = resolveFailureCode(stateMessageResult);
        transactionFailure.setCode(failureCode);
        // resolveFailureCode handles null on its own, but copying the message needs this guard to
        // avoid dereferencing null.
        if(stateMessageResult != null) {
            transactionFailure.setMessage(stateMessageResult.getMessage());
        }
        return transactionFailure;
    }

    /**
     * Resolve a failure code from a state message (failure code range 400xx)
     * Pin failures, card failure etc.
     *
     * @param stateMessageResult
     * @return failure code
     */
    private static int resolveFailureCode(StateMessageResult stateMessageResult) {

        // by default it's a unknown code
        int failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_UNKNOWN.getCode();

        // Null input skips every mapping below and returns the default 40000.
        if(stateMessageResult != null) {

            // cancelled, depending on the state message result id different failure codes
            if (TenderStates.CANCELLED.equals(stateMessageResult.getTenderStates()) ||
                    TenderStates.ERROR.equals(stateMessageResult.getTenderStates())) {
                // In this branch the PosResultCode is ignored and only the first integer in the
                // message counts; for example, a message whose first integer is 107 lands on case
                // 107 and yields CARD_REMOVED, 40002.
                int resultStateCode = Util.parseFirstInt(stateMessageResult.getMessage());
                // The same number can map differently from the declined fallback below: 102 gives
                // SHOPPER_CANCELLED (40003) here but CARD_DECLINED (40009) there, and 105 gives
                // MERCHANT_CANCELLED here but TECHNICAL_PROBLEM there.
                switch (resultStateCode) {
                    case 101:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_SHOPPER_CANCELLED.getCode();
                        break;
                    case 102:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_SHOPPER_CANCELLED.getCode();
                        break;
                    case 103:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_FAILED_TO_PRINTRECEIPT.getCode();
                        break;
                    case 104:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_MERCHANT_CANCELLED.getCode();
                        break;
                    case 105:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_MERCHANT_CANCELLED.getCode();
                        break;
                    case 106:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_SHOPPER_CANCELLED.getCode();
                        break;
                    case 107:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_REMOVED.getCode();
                        break;
                    case 108:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_SHOPPER_CANCELLED.getCode();
                        break;
                    case 109:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_SHOPPER_CANCELLED.getCode();
                        break;
                    case 110:
                        failureCode =TransactionFailureCodes.TRANSACTION_FAILURE_CODE_SHOPPER_CANCELLED.getCode();
                        break;
                    case 111:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_REMOVED.getCode();
                        break;
                    case 112:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_TECHNICAL_PROBLEM.getCode();
                        break;
                    case 113:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_TECHNICAL_PROBLEM.getCode();
                        break;
                    case 114:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_FAILED_TO_PRINTRECEIPT.getCode();
                        break;
                    case 115:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_TECHNICAL_PROBLEM.getCode();
                        break;
                    case 116:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_READ_FAILED.getCode();
                        break;
                    case 117:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_READ_FAILED.getCode();
                        break;
                    case 118:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_READ_FAILED.getCode();
                        break;
                    case 119:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_READ_FAILED.getCode();
                        break;
                    case 121:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_SHOPPER_CANCELLED.getCode();
                        break;
                    case 125:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_SHOPPER_CANCELLED.getCode();
                        break;
                    case 200:
                        failureCode =TransactionFailureCodes.TRANSACTION_FAILURE_CODE_TECHNICAL_PROBLEM.getCode();
                        break;
                    case 201:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_TECHNICAL_PROBLEM.getCode();
                        break;
                    case 202:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_TECHNICAL_PROBLEM.getCode();
                        break;
                    case 204:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_TECHNICAL_PROBLEM.getCode();
                        break;
                    case 300:
                        failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_INITIALIZATION_ERROR.getCode();
                        break;
                    // Numbers with no case, such as 120, 122 to 124, 203 and 905, keep the unknown
                    // code 40000.
                    default:
                        // no resolution
                }
            } else if (TenderStates.DECLINED.equals(stateMessageResult.getTenderStates())) {
                // Parsed before the try block so the value is still available to the fallback
                // switch after the PosResultCode mapping, even if that mapping throws.
                int resultStateCode = Util.parseFirstInt(stateMessageResult.getMessage());

                try {
                    // A null PosResultCode is replaced by UNKNOWN because a Java switch on a null
                    // enum throws NullPointerException.
                    PosResultCode posResultCode = (stateMessageResult.getPosResultCode() == null)? PosResultCode.UNKNOWN : stateMessageResult.getPosResultCode();

                    // INVALID_PIN and PIN_TRIES_EXCEEDED give PIN_DECLINED (40012),
                    // NOT_ENOUGH_BALANCE gives INSUFFICIENT_FUNDS (40011), REFERRAL gives
                    // REQUEST_REFERRAL (40010), UNKNOWN gives 40000, and every other listed value,
                    // including SHOPPER_CANCELLED and PENDING, gives CARD_DECLINED (40009).
                    switch(posResultCode) {
                        case BLOCK_CARD:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getCode();
                            break;
                        case CANCELLED:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getCode();
                            break;
                        case DECLINED:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getCode();
                            break;
                        case ERROR:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getCode();
                            break;
                        case INVALID_AMOUNT:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getCode();
                            break;
                        case INVALID_CARD:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getCode();
                            break;
                        case INVALID_PIN:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_PIN_DECLINED.getCode();
                            break;
                        case ISSUER_UNAVAILABLE:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getCode();
                            break;
                        case NOT_SUPPORTED:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getCode();
                            break;
                        case NOT_ENOUGH_BALANCE:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_INSUFFICIENT_FUNDS.getCode();
                            break;
                        case CARD_EXPIRED:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getCode();
                            break;
                        case REFERRAL:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_REQUEST_REFERRAL.getCode();
                            break;
                        case PENDING:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getCode();
                            break;
                        case SHOPPER_CANCELLED:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getCode();
                            break;
                        case PIN_TRIES_EXCEEDED:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_PIN_DECLINED.getCode();
                            break;
                        case PIN_VALIDATION_NOT_POSSIBLE:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getCode();
                            break;
                        case UNKNOWN:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_UNKNOWN.getCode();
                            break;
                        // Any PosResultCode constant without its own case keeps the unknown code,
                        // which lets the message-number fallback below run.
                        default:
                            /**
                             * not known resolve to unknown
                             */
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_UNKNOWN.getCode();
                            break;
                    }

                } catch (Exception e) {
                    // If the exception occurs before any case assigns a value, failureCode is
                    // still 40000, so the fallback below still gets to try the message number.
                    LogDiagnose.logError(logTag, "", e, true);
                }

                // fall back to the result code in the message when the pos result code gave no answer
                if (failureCode == TransactionFailureCodes.TRANSACTION_FAILURE_CODE_UNKNOWN.getCode()
                        && resultStateCode!=-1) {

                    // Example: with no PosResultCode the first switch yields UNKNOWN and 40000; if
                    // the message's first integer is 905, this switch changes the result to
                    // CARD_DECLINED, 40009. A value of -1 skips this switch entirely.
                    switch(resultStateCode) {
                        case 102:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getCode();
                            break;
                        case 105:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_TECHNICAL_PROBLEM.getCode();
                            break;
                        case 107:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_REMOVED.getCode();
                            break;
                        case 120:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_TECHNICAL_PROBLEM.getCode();
                            break;
                        case 122:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getCode();
                            break;
                        case 123:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getCode();
                            break;
                        case 124:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getCode();
                            break;
                        case 203:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getCode();
                            break;
                        case 905:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_CARD_DECLINED.getCode();
                            break;
                        // Numbers without a case here leave the result at 40000, so a DECLINED
                        // message that neither mapping recognises reports unknown.
                        default:
                            failureCode = TransactionFailureCodes.TRANSACTION_FAILURE_CODE_UNKNOWN.getCode();
                            break;
                    }
                }
            }
        }
        // The returned value is always one of the TransactionFailureCodes numbers, because every
        // assignment above reads getCode from that enum.
        return failureCode;
    }
}
