/*
 * Carries one payment transaction's data. fromRequest fills the request side: amount, optional
 * gratuity, merchant reference, tender options, generated additional data, shopper fields,
 * optional recurring contract, merchant account and store. The setters then record later results
 * such as the PSP reference, auth code, card details, tender and processing states, result code,
 * errors and signature. No validation or synchronisation is done here; every field is a plain
 * mutable value. describe, also returned by toString, renders the current state as labelled text
 * and prints optional fields only once they hold a value.
 */
package com.adyen.adyenpos.transactionapi;

import android.location.Location;

import com.adyen.library.ProcessingState;
import com.adyen.library.TransactionRequest;
import com.adyen.library.util.TenderOptions;
import com.adyen.library.util.Util;
import com.adyen.services.common.Amount;
import com.adyen.services.payment.Recurring;
import com.adyen.services.posregister.AttendantActionResultCodes;
import com.adyen.services.posregister.CreateTenderRequest;
import com.adyen.services.posregister.ModifyStates;
import com.adyen.services.posregister.PosResultCode;
import com.adyen.services.posregister.TenderStates;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A holder for transaction data used in the request and response
 * 
 *
 */
public class TransactionData {

	private String tenderReference;
	private String merchantReference;
	private String requestReference;
	private String shopperReference;
	private String pspReference;
	private String shopperEmail;
	private CreateTenderRequest.TransactionTypes transactionType;
	private Amount amount;
	private Amount adjustedAmount;
	private Amount gratuityAmount;
	private Amount authorisedAmount;

	/**
	 * Primitive, so it is false on a new instance; describe always prints it as true or false.
	 */
	private boolean process;
	private ModifyStates modifyState;
	private Recurring recurring;
	/**
	 * fromRequest always puts ResetCurrentTender first, followed by the accepted request options
	 * in request order.
	 */
	private List<TenderOptions> tenderOptions;

	/**
	 * Kept apart from additionalData: fromRequest fills only additionalData with the keys it
	 * generates, while this map is set only through its setter. describe lists each map under its
	 * own label.
	 */
	private Map<String, String> terminalAdditionalData;
	private Map<String, String> additionalData;

	/**
	 * Held by reference; the getters return the same array, so a caller that changes its contents
	 * changes this object's data.
	 */
	private byte[] cardData;
	private byte[] encryptedPin;
	private byte[] encryptedTrack;

	/**
	 * Boxed, so these stay null until assigned, unlike attempts, which starts at 0.
	 */
	private Long timeout;
	private Long maxTimeout;
	private int attempts;
	private Date creationDate;
	private Date updateDate;

	/**
	 * describe prints only this array's length, never its content.
	 */
	private byte[] signatureData;
	private String authCode;
	private String refusalReason;
	private String errorCode;
	private String errorMessage;

	private String aid;
	private String applicationPreferredName;
	private String cardSummary;
	private String expiryMonth;
	private String expiryYear;
	private String cardHolderName;
	private String cancelReason;
	private String refundReason;
	private String cardBin;
	private String cardIssuer;
	private String ticketNumber;

	/**
	 * All three are null until set, and describe prints each one only when it is non-null.
	 */
	private TenderStates finalTenderState;
	private ProcessingState processingState;
	private PosResultCode posResultCode;

	private String merchantAccount;
	private String storeId;
	private String posId;

	/**
	 * describe reads this through its getter and prints it only when it is non-null.
	 */
	private AttendantActionResultCodes attendantActionResult;

	/** Text added to the cardholder receipt; none unless set. */
	private String customReceiptText;

	/**
	 * A null request yields a blank instance: every object field null, process false and attempts
	 * 0. Otherwise the result always has tender options, additional data and a merchant reference,
	 * while gratuity and recurring are set only when the request supplies them.
	 */
	public static TransactionData fromRequest(TransactionRequest request) {
		TransactionData data = new TransactionData();
		if (request == null)
			return data;

		// Seeded with ResetCurrentTender, so the option list is never empty, even when the request
		// has no options.
		List<TenderOptions> duplicatedTo = new ArrayList<TenderOptions>();
		duplicatedTo.add(TenderOptions.ResetCurrentTender);

		// Only the six options named in the switch are carried over, in request order, and repeats
		// are kept. Any option without a case is not copied; for example, a ResetCurrentTender in
		// the request is dropped, so it still appears only once. Example: request options
		// KeyedEntry, AskGratuity give ResetCurrentTender, KeyedEntry, AskGratuity.
		if (request.getTenderOptions() != null)
			for (TenderOptions o : request.getTenderOptions()) {
				switch (o) {
				case AskGratuity:
					duplicatedTo.add(TenderOptions.AskGratuity);
					break;
				case KeyedEntry:
					duplicatedTo.add(TenderOptions.KeyedEntry);
					break;
				case BypassPin:
					duplicatedTo.add(TenderOptions.BypassPin);
					break;
				case GetAdditionalData:
					duplicatedTo.add(TenderOptions.GetAdditionalData);
					break;
				case ReceiptHandler:
					duplicatedTo.add(TenderOptions.ReceiptHandler);
					break;
				case NoCTLS:
					duplicatedTo.add(TenderOptions.NoCTLS);
					break;
				}
			}

		// Add PaymentVerificationData to the tender request
		Map<String, String> tadditionalData = new HashMap<String, String>();
		// The merchant-reference fallback below calls the same helper separately, so the two
		// timestamps come from different calls.
		tadditionalData.put("timestamp", Util.currentUtcTimestamp());
		tadditionalData.put("paymentverificationdata", "populate");

		// The locale key is written only when the request has a non-empty locale.
		if (!Text.isEmpty(request.getShopperLocale()))
			tadditionalData.put("shopper.locale", request.getShopperLocale());

		// Location.convert with FORMAT_DEGREES formats decimal degrees in the default locale, so
		// 52.37 can come out as "52,37". The replace calls below turn that back into "52.37"
		// before storing. A value outside -180 to 180, or NaN, makes convert throw
		// IllegalArgumentException, and fromRequest then fails.
		String latitude = Location.convert(request.getLatitude(), Location.FORMAT_DEGREES);
		String longitude = Location.convert(request.getLongitude(), Location.FORMAT_DEGREES);

		// A coordinate of 0.0 still converts to the non-empty "0", so both location keys are added
		// for it too.
		if (!Text.isEmpty(latitude))
			tadditionalData.put("location.latitude", latitude.replace(',', '.'));

		if (!Text.isEmpty(longitude))
			tadditionalData.put("location.longitude", longitude.replace(',', '.'));

		// An empty merchant reference is replaced by the current UTC timestamp, so the result
		// always carries one.
		data.merchantReference = Text.isEmpty(request.getMerchantReference()) ? Util.currentUtcTimestamp() : request.getMerchantReference();

		// Assigned directly, because this class has no setter for amount.
		data.amount = new Amount(request.getAmountValue(), request.getAmountCurrency());

		// Gratuity needs both a non-zero value and a non-empty currency. A zero value or a missing
		// currency leaves gratuityAmount null, and describe then omits its line. A negative value
		// is non-zero and is kept.
		if (request.getGratuityValue() != 0 && !Text.isEmpty(request.getGratuityCurrency()))
			data.setGratuityAmount(new Amount(request.getGratuityValue(), request.getGratuityCurrency()));

		data.setTransactionType(request.getTransactionType());
		data.setTenderOptions(duplicatedTo);
		data.setAdditionalData(tadditionalData);

		data.setShopperEmail(request.getShopperEmail());
		data.setShopperReference(request.getShopperReference());

		// The Recurring gets the contract and an empty detail name; without a contract, recurring
		// stays null.
		if (!Text.isEmpty(request.getRecurringContract())) {
			Recurring recurring = new Recurring();
			recurring.setContract(request.getRecurringContract());
			recurring.setRecurringDetailName("");
			data.setRecurring(recurring);
		}

		// Copied as given, even when null or empty.
		data.setMerchantAccount(request.getMerchantAccount());
		data.setStoreId(request.getStoreId());

		return data;
	}

	/**
	 * @return the tenderReference
	 */
	public String getTenderReference() {
		return tenderReference;
	}

	/**
	 * @param tenderReference
	 *            the tenderReference to set
	 */
	public void setTenderReference(String tenderReference) {
		this.tenderReference = tenderReference;
	}

	/**
	 * @return the merchantReference
	 */
	public String getMerchantReference() {
		return merchantReference;
	}

	/**
	 * @return the requestReference
	 */
	public String getRequestReference() {
		return requestReference;
	}

	/**
	 * @param requestReference
	 *            the requestReference to set
	 */
	public void setRequestReference(String requestReference) {
		this.requestReference = requestReference;
	}

	/**
	 * @return the shopperReference
	 */
	public String getShopperReference() {
		return shopperReference;
	}

	/**
	 * @param shopperReference
	 *            the shopperReference to set
	 */
	public void setShopperReference(String shopperReference) {
		this.shopperReference = shopperReference;
	}

	/**
	 * @return the shopperEmail
	 */
	public String getShopperEmail() {
		return shopperEmail;
	}

	/**
	 * @param shopperEmail
	 *            the shopperEmail to set
	 */
	public void setShopperEmail(String shopperEmail) {
		this.shopperEmail = shopperEmail;
	}

	/**
	 * @return the creationDate
	 */
	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * @return the updateDate
	 */
	public Date getUpdateDate() {
		return updateDate;
	}

	/**
	 * @return the transactionType
	 */
	public CreateTenderRequest.TransactionTypes getTransactionType() {
		return transactionType;
	}

	/**
	 * @param transactionType
	 *            the transactionType to set
	 */
	public void setTransactionType(CreateTenderRequest.TransactionTypes transactionType) {
		this.transactionType = transactionType;
	}

	public Amount getAdjustedAmount() {
		return adjustedAmount;
	}

	public void setAdjustedAmount(Amount adjustedAmount) {
		this.adjustedAmount = adjustedAmount;
	}

	/**
	 * @return the gratuityAmount
	 */
	public Amount getGratuityAmount() {
		return gratuityAmount;
	}

	/**
	 * @param gratuityAmount
	 *            the gratuityAmount to set
	 */
	public void setGratuityAmount(Amount gratuityAmount) {
		this.gratuityAmount = gratuityAmount;
	}

	/**
	 * @return the authorisedAmount
	 */
	public Amount getAuthorisedAmount() {
		return authorisedAmount;
	}

	/**
	 * @param authorisedAmount
	 *            the authorisedAmount to set
	 */
	public void setAuthorisedAmount(Amount authorisedAmount) {
		this.authorisedAmount = authorisedAmount;
	}

	/**
	 * @return the modifyState
	 */
	public ModifyStates getModifyState() {
		return modifyState;
	}

	/**
	 * @param modifyState
	 *            the modifyState to set
	 */
	public void setModifyState(ModifyStates modifyState) {
		this.modifyState = modifyState;
	}

	/**
	 * @return the process
	 */
	public boolean isProcess() {
		return process;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public void setRefusalReason(String refusalReason) {
		this.refusalReason = refusalReason;
	}

	/**
	 * @return the errorCode
	 */
	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * @param error
	 *            the errorCode to set
	 */
	public void setErrorCode(String error) {
		this.errorCode = error;
	}

	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @param errorMessage
	 *            the errorMessage to set
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * @return the cardData
	 */
	public byte[] getCardData() {
		return cardData;
	}

	/**
	 * @return the encryptedPin
	 */
	public byte[] getEncryptedPin() {
		return encryptedPin;
	}

	/**
	 * @return the encryptedTrack
	 */
	public byte[] getEncryptedTrack() {
		return encryptedTrack;
	}

	/**
	 * @return the amount
	 */
	public Amount getAmount() {
		return amount;
	}

	/**
	 * @return the recurring
	 */
	public Recurring getRecurring() {
		return recurring;
	}

	/**
	 * @param recurring
	 *            the recurring to set
	 */
	public void setRecurring(Recurring recurring) {
		this.recurring = recurring;
	}

	/**
	 * @return the tenderOptions
	 */
	public List<TenderOptions> getTenderOptions() {
		return tenderOptions;
	}

	/**
	 * @param tenderOptions
	 *            the tenderOptions to set
	 */
	public void setTenderOptions(List<TenderOptions> tenderOptions) {
		this.tenderOptions = tenderOptions;
	}

	/**
	 * @return the terminalAdditionalData
	 */
	public Map<String, String> getTerminalAdditionalData() {
		return terminalAdditionalData;
	}

	/**
	 * @param terminalAdditionalData
	 *            the terminalAdditionalData to set
	 */
	public void setTerminalAdditionalData(Map<String, String> terminalAdditionalData) {
		this.terminalAdditionalData = terminalAdditionalData;
	}

	/**
	 * @return the additionalData
	 */
	public Map<String, String> getAdditionalData() {
		return additionalData;
	}

	/**
	 * @param additionalData
	 *            the additionalData to set
	 */
	public void setAdditionalData(Map<String, String> additionalData) {
		this.additionalData = additionalData;
	}

	/**
	 * @return the timeout
	 */
	public Long getTimeout() {
		return timeout;
	}

	/**
	 * @return the maxTimeout
	 */
	public Long getMaxTimeout() {
		return maxTimeout;
	}

	/**
	 * @return the attempts
	 */
	public int getAttempts() {
		return attempts;
	}

	public byte[] getSignatureData() {
		return signatureData;
	}

	public void setSignatureData(byte[] signatureData) {
		this.signatureData = signatureData;
	}

	/**
	 * @return the pspReference
	 */
	public String getPspReference() {
		return pspReference;
	}

	/**
	 * @param pspReference
	 *            the pspReference to set
	 */
	public void setPspReference(String pspReference) {
		this.pspReference = pspReference;
	}

	/**
	 * @return the aid
	 */
	public String getAid() {
		return aid;
	}

	/**
	 * @param aid
	 *            the aid to set
	 */
	public void setAid(String aid) {
		this.aid = aid;
	}

	public void setApplicationPreferredName(String applicationPreferredName) {
		this.applicationPreferredName = applicationPreferredName;
	}

	/**
	 * @return the cardSummary
	 */
	public String getCardSummary() {
		return cardSummary;
	}

	/**
	 * @param cardSummary
	 *            the cardSummary to set
	 */
	public void setCardSummary(String cardSummary) {
		this.cardSummary = cardSummary;
	}

	/**
	 * @return the expiryMonth
	 */
	public String getExpiryMonth() {
		return expiryMonth;
	}

	/**
	 * @param expiryMonth
	 *            the expiryMonth to set
	 */
	public void setExpiryMonth(String expiryMonth) {
		this.expiryMonth = expiryMonth;
	}

	/**
	 * @return the expiryYear
	 */
	public String getExpiryYear() {
		return expiryYear;
	}

	/**
	 * @param expiryYear
	 *            the expiryYear to set
	 */
	public void setExpiryYear(String expiryYear) {
		this.expiryYear = expiryYear;
	}

	/**
	 * @return the cardHolderName
	 */
	public String getCardHolderName() {
		return cardHolderName;
	}

	/**
	 * @param cardHolderName
	 *            the cardHolderName to set
	 */
	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	/**
	 * @param cancelReason
	 *            the cancelReason to set
	 */
	public void setCancelReason(String cancelReason) {
		this.cancelReason = cancelReason;
	}

	public void setRefundReason(String refundReason) {
		this.refundReason = refundReason;
	}

	/**
	 * @return the cardBin
	 */
	public String getCardBin() {
		return cardBin;
	}

	/**
	 * @param cardBin
	 *            the cardBin to set
	 */
	public void setCardBin(String cardBin) {
		this.cardBin = cardBin;
	}

	/**
	 * @return the cardIssuer
	 */
	public String getCardIssuer() {
		return cardIssuer;
	}

	/**
	 * @param cardIssuer
	 *            the cardIssuer to set
	 */
	public void setCardIssuer(String cardIssuer) {
		this.cardIssuer = cardIssuer;
	}

	/**
	 * @return the ticketNumber
	 */
	public String getTicketNumber() {
		return ticketNumber;
	}

	/**
	 * @param ticketNumber
	 *            the ticketNumber to set
	 */
	public void setTicketNumber(String ticketNumber) {
		this.ticketNumber = ticketNumber;
	}

	/**
	 * @return the finalTenderState
	 */
	public TenderStates getFinalTenderState() {
		return finalTenderState;
	}

	/**
	 * @param finalTenderState
	 *            the finalTenderState to set
	 */
	public void setFinalTenderState(TenderStates finalTenderState) {
		this.finalTenderState = finalTenderState;
	}

	/**
	 * @return the processingState
	 */
	public ProcessingState getProcessingState() {
		return processingState;
	}

	/**
	 * @param processingState
	 *            the processingState to set
	 */
	public void setProcessingState(ProcessingState processingState) {
		this.processingState = processingState;
	}

	/**
	 * @return the posResultCode
	 */
	public PosResultCode getPosResultCode() {
		return posResultCode;
	}

	/**
	 * @param posResultCode
	 *            the posResultCode to set
	 */
	public void setPosResultCode(PosResultCode posResultCode) {
		this.posResultCode = posResultCode;
	}

	/**
	 * Output comes in fixed groups separated by blank lines: identifiers and amounts, then options
	 * and both additional-data maps, then state flags, then results and card details. The string
	 * fields in the first group print even when null, as "null", while the later result fields
	 * appear only when non-empty. merchantAccount, storeId and posId are not printed.
	 */
	public String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append("Transaction Data\n");
		sb.append("----------------\n");

		sb.append("merchantReference            : " + merchantReference + "\n");
		sb.append("tenderReference              : " + tenderReference + "\n");
		sb.append("requestReference             : " + requestReference + "\n");
		sb.append("shopperReference             : " + shopperReference + "\n");
		sb.append("pspReference                 : " + pspReference + "\n");
		sb.append("shopperEmail                 : " + shopperEmail + "\n");
		sb.append("transactionType              : " + transactionType + "\n");
		if (amount != null)
			sb.append("amount                       : " + amount + "\n");
		if (authorisedAmount != null)
			sb.append("authorisedAmount           : " + authorisedAmount + "\n");
		if (adjustedAmount != null)
			sb.append("adjustedAmount               : " + adjustedAmount + "\n");
		if (gratuityAmount != null)
			sb.append("gratuityAmount               : " + gratuityAmount + "\n");
		if (recurring != null)
			sb.append("recurringContract            : " + recurring + "\n");
		if (tenderOptions != null) {
			for (TenderOptions o : tenderOptions)
				sb.append("tenderOption                 : " + o + "\n");
		}
		// Values in both maps go through Util.truncateForLog, while keys print in full. Lines
		// follow each map's iteration order, which for a HashMap is not insertion order.
		if (terminalAdditionalData != null) {
			for (Map.Entry<String, String> entry : terminalAdditionalData.entrySet())
				sb.append("additional data from terminal: " + entry.getKey() + "="
						+ Util.truncateForLog(entry.getValue()) + "\n");
		}
		if (additionalData != null) {
			for (Map.Entry<String, String> entry : additionalData.entrySet())
				sb.append("additional data              : " + entry.getKey() + "="
						+ Util.truncateForLog(entry.getValue()) + "\n");
		}
		sb.append("\n");
		if (modifyState != null)
			sb.append("modifyState                  : " + modifyState.name() + "\n");
		if (attendantActionResult != null)
			sb.append("attendantActionResult        : " + getAttendantActionResult() + "\n");
		// Always printed, so a new instance shows false.
		sb.append("process                      : " + (process ? "true" : "false") + "\n");
		sb.append("\n");
		if (finalTenderState != null)
			sb.append("finalTenderState             : " + finalTenderState + "\n");
		if (processingState != null)
			sb.append("processingState             : " + processingState + "\n");
		if (posResultCode != null)
			sb.append("posResultCode                : " + posResultCode + "\n");
		if (!Text.isEmpty(authCode))
			sb.append("authCode                     : " + authCode + "\n");
		if (!Text.isEmpty(refusalReason))
			sb.append("refusalReason                : " + refusalReason + "\n");
		// When non-empty, the PSP reference is printed a second time under this label, in addition
		// to the earlier pspReference line.
		if (!Text.isEmpty(pspReference))
			sb.append("transactionReferenceNumber   : " + pspReference + "\n");
		if (!Text.isEmpty(aid))
			sb.append("AID                          : " + aid + "\n");
		if (!Text.isEmpty(applicationPreferredName))
			sb.append("applicationPreferredName     : " + applicationPreferredName + "\n");
		if (!Text.isEmpty(cardSummary))
			sb.append("cardSummary                  : " + cardSummary + "\n");
		if (!Text.isEmpty(expiryMonth))
			sb.append("expiryMonth                  : " + expiryMonth + "\n");
		if (!Text.isEmpty(expiryYear))
			sb.append("expiryYear                   : " + expiryYear + "\n");
		if (!Text.isEmpty(cardHolderName))
			sb.append("cardHolderName               : " + cardHolderName + "\n");
		// Only the size is shown; for example, a 2048-byte signature prints as "2048 bytes".
		if (signatureData != null)
			sb.append("signatureData                : " + signatureData.length + " bytes\n");
		// errorMessage is printed only together with a non-empty errorCode, so a message set
		// without a code never appears.
		if (!Text.isEmpty(errorCode)) {
			sb.append("errorCode                    : " + errorCode + "\n");
			sb.append("errorMessage                 : " + errorMessage + "\n");
		}

		sb.append("----------------\n");
		return sb.toString();
	}

	/**
	 * Logging or string-concatenating an instance therefore yields the full multi-line describe
	 * text.
	 */
	public String toString() {
		return describe();
	}

	public AttendantActionResultCodes getAttendantActionResult() {
		return attendantActionResult;
	}

	public void setAttendantActionResult(AttendantActionResultCodes attendantActionResult) {
		this.attendantActionResult = attendantActionResult;
	}

	public String getMerchantAccount() {
		return merchantAccount;
	}

	public void setMerchantAccount(String merchantAccount) {
		this.merchantAccount = merchantAccount;
	}

	public String getCustomReceiptText() {
		return customReceiptText;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String externalStoreId) {
		this.storeId = externalStoreId;
	}

	public void setPosId(String posId) {
		this.posId = posId;
	}
}
