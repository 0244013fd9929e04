/*
 * Holds the stored record of one terminal transaction as a plain mutable bean. Two factories fill
 * it. fromTransactionData copies nearly every field from a TransactionData and supplies defaults
 * where states are missing. fromPayment copies only the identifying and state fields of a Payment
 * and leaves the rest null or zero. All other members are getters and setters with no validation
 * or copying, so arrays, dates and amounts are shared with whoever passed them in.
 */
package com.adyen.adyenpos.DAO;

import android.content.Context;
import android.util.Log;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.library.Payment;
import com.adyen.library.ProcessingState;
import com.adyen.library.util.Util;
import com.adyen.services.common.Amount;
import com.adyen.services.posregister.TenderStates;

import java.util.Date;

/**
 * This represents a transaction that is or has been executed.
 */
public class InitiatedTransaction {

    private static final String logTag = "adyen-lib-" + InitiatedTransaction.class.getSimpleName();

    /**
     * fromTransactionData obtains the constant through Util.cardSchemeFromAid; fromPayment never
     * sets one, so cardScheme stays null there.
     */
    public enum CardScheme {
        ERROR,
        VISA_VISA,
        VISA_Electron,
        VISA_V_PAY,
        VISA_PLUS,
        VISA_Dankort,
        MasterCard_Debit,
        MasterCard_Maestro,
        MasterCard_MaestroUK,
        MasterCard_Cirrus,
        MasterCard_MasterCard,
        AmericanExpress,
        RuPay,
        interac,
        Link,
        JCB,
        CoGeBan,
        Banrisul,
        ZKA,
        CB,
        DinersClub,
        Dankort,
        Discover,
        Laser,
        BCMC,
        Solo
    }

    /**
     * Taken from DevicePreferences for the given context in fromTransactionData, and from the
     * Payment in fromPayment.
     */
    private String deviceId;

    /**
     * Neither factory sets this; it is filled only through setReference and is null until a caller
     * does so.
     */
    private String reference;

    private String sessionId;

    private String paymentId;

    private String transactionId;

    private String receiptNumber;

    private String tenderType;

    /**
     * Filled by both factories; the Amount object is kept by reference, so later changes to it by
     * the caller show here.
     */
    private Amount amount;

    private Amount tipAmount;

    private Amount cashbackAmount;

    private Amount originalAmount;

    private String cardNumber;

    private String expiryDate;

    private String authCode;

    private String merchantName;

    private CardScheme cardScheme;

    private String aid;

    /**
     * All four byte arrays are stored as the same array passed in and returned as is, with no
     * copy.
     */
    private byte[] emvData;

    private String tid;

    private String posTransactionId;

    private String fileName;

    /**
     * Both dates are mutable Date objects stored by reference; fromPayment fills only startTime.
     */
    private Date startTime;

    private Date endTime;

    /**
     * Boxed, so it can be null, as after fromPayment; unboxing it into a long while null throws
     * NullPointerException.
     */
    private Long batchNumber;

    private Long transactionNumber;

    private byte[] requestData;
    
    private byte[] responseData;
    
    private byte[] signature;

    /**
     * Holds an enum name as text: a TenderStates name from fromTransactionData, or whatever string
     * the Payment gives in fromPayment.
     */
    private String tenderState;

    /**
     * Primitive, so it is 0 when never set, as after fromPayment, and then cannot be told apart
     * from a parsed value of 0.
     */
    private int sequenceNumber;

    private String paymentMethod;

    /**
     * Holds a ProcessingState name as text; fromTransactionData falls back to InProgress when the
     * data has no processing state.
     */
    private String paymentSource;

    /**
     * Needs a Context for DevicePreferences and assigns every field except reference. Tender state
     * and payment source fall back to the INITIAL and InProgress names, but posTransactionId has
     * no fallback and stays null when the data has no POS result code.
     */
    public static InitiatedTransaction fromTransactionData(TransactionData transactionData, Context context) {
        Log.i(logTag, "create payment started");
        InitiatedTransaction result = new InitiatedTransaction();

        result.setDeviceId(new DevicePreferences(context).getDeviceId());
        result.setSessionId(transactionData.getMerchantReference());
        result.setPaymentId(transactionData.getShopperReference());
        result.setTransactionId(transactionData.getTenderReference());
        result.setReceiptNumber(transactionData.getRequestReference());
        // transactionData must carry a transaction type, because name() is called on it without a
        // null check.
        result.setTenderType(transactionData.getTransactionType().name());
        result.setTid(transactionData.getPspReference());
        result.setSequenceNumber(Util.parseFirstInt(transactionData.getTicketNumber()));

        result.setAmount(transactionData.getAmount());
        result.setCashbackAmount(transactionData.getGratuityAmount());
        result.setTipAmount(transactionData.getAdjustedAmount());
        result.setOriginalAmount(transactionData.getAuthorisedAmount());
        result.setCardNumber(transactionData.getCardSummary());
        result.setExpiryDate(transactionData.getCardHolderName());
        result.setAuthCode(transactionData.getExpiryMonth());
        result.setMerchantName(transactionData.getExpiryYear());
        result.setCardScheme(Util.cardSchemeFromAid(transactionData.getAid()));
        result.setAid(transactionData.getCardBin());

        // A missing final state is stored as the INITIAL name rather than null, so tenderState
        // from this factory always holds a name.
        if(transactionData.getFinalTenderState() != null) {
            result.setTenderState(transactionData.getFinalTenderState().name());
        } else {
            result.setTenderState(TenderStates.INITIAL.name());
        }

        if(transactionData.getProcessingState() != null) {
            result.setPaymentSource(transactionData.getProcessingState().name());
        } else {
            result.setPaymentSource(ProcessingState.InProgress.name());
        }

        if(transactionData.getPosResultCode() != null) {
            result.setPosTransactionId(transactionData.getPosResultCode().name());
        }

        result.setFileName(transactionData.getAuthCode());
        result.setEndTime(transactionData.getCreationDate());
        result.setStartTime(transactionData.getUpdateDate());
        result.setBatchNumber(transactionData.getTimeout());
        result.setTransactionNumber(transactionData.getMaxTimeout());
        result.setRequestData(transactionData.getCardData());
        result.setResponseData(transactionData.getEncryptedPin());
        result.setSignature(transactionData.getEncryptedTrack());
        // Java string concatenation turns a null part into the text null, so missing values give
        // null:null rather than a null field.
        result.setPaymentMethod(transactionData.getErrorCode() + ":" + transactionData.getErrorMessage());
        result.setEmvData(transactionData.getSignatureData());

        Log.i(logTag, "create payment completed");
        return result;
    }

    /**
     * Copies nine fields; the other amounts, card details, byte arrays and end time stay null, and
     * sequenceNumber stays 0. Tender state and processing state are taken as strings straight from
     * the Payment, with no fallback applied.
     */
    public static InitiatedTransaction fromPayment(Payment payment) {

        InitiatedTransaction result = new InitiatedTransaction();
        result.setDeviceId(payment.getDeviceId());
        result.setSessionId(payment.getSessionId());
        result.setTransactionId(payment.getTenderReference());
        result.setAmount(payment.getAmount());
        result.setTenderState(payment.getTenderState());
        result.setPaymentSource(payment.getProcessingState());
        result.setStartTime(payment.getStartTime());
        result.setTenderType(payment.getTenderType());
        result.setTid(payment.getTid());
        return result;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public String getTenderType() {
        return tenderType;
    }

    public void setTenderType(String tenderType) {
        this.tenderType = tenderType;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public Amount getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(Amount tipAmount) {
        this.tipAmount = tipAmount;
    }

    public Amount getCashbackAmount() {
        return cashbackAmount;
    }

    public void setCashbackAmount(Amount cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
    }

    public Amount getOriginalAmount() {
        return originalAmount;
    }

    public void setOriginalAmount(Amount originalAmount) {
        this.originalAmount = originalAmount;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public CardScheme getCardScheme() {
        return cardScheme;
    }

    public void setCardScheme(CardScheme cardScheme) {
        this.cardScheme = cardScheme;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public byte[] getEmvData() {
        return emvData;
    }

    public void setEmvData(byte[] emvData) {
        this.emvData = emvData;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getPosTransactionId() {
        return posTransactionId;
    }

    public void setPosTransactionId(String posTransactionId) {
        this.posTransactionId = posTransactionId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Long getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(Long batchNumber) {
        this.batchNumber = batchNumber;
    }

    public Long getTransactionNumber() {
        return transactionNumber;
    }

    public void setTransactionNumber(Long transactionNumber) {
        this.transactionNumber = transactionNumber;
    }

    public byte[] getRequestData() {
        return requestData;
    }

    public void setRequestData(byte[] requestData) {
        this.requestData = requestData;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    public void setResponseData(byte[] responseData) {
        this.responseData = responseData;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public String getTenderState() {
        return tenderState;
    }

    public void setTenderState(String tenderState) {
        this.tenderState = tenderState;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getPaymentSource() {
        return paymentSource;
    }

    public void setPaymentSource(String paymentSource) {
        this.paymentSource = paymentSource;
    }
}
