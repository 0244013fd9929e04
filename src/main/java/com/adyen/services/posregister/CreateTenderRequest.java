package com.adyen.services.posregister;

import com.adyen.services.common.Amount;
import com.adyen.services.payment.Recurring;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

/**
 * Data about a new POS Tender
 */
public class CreateTenderRequest implements MerchantTerminalInfo {
    /**
     * Type of tender transaction
     **/
    public enum TransactionTypes {
        /**
         * The tender's transaction type is always one of these four constants.
         */
        GOODS_SERVICES,
        GOODS_SERVICES_WITH_CASHBACK,
        CASH,
        REFUND
    }



    /**
     * Merchant Account
     **/
    @XmlElement(required = true)
    private String merchantAccount;

    /**
     * Transaction amount
     **/
    @XmlElement(required = true)
    private Amount amount;

    /**
     * Gratuity for this transaction
     **/
    private Amount gratuityAmount;

    /**
     * POS unique reference
     **/
    @XmlElement(required = true)
    private String reference;

    /**
     * ID of the terminal to be used
     **/
    @XmlElement(required = true)
    private String terminalId;

    /**
     * Describes any options that are to be used
     **/
    private List<TenderOptions> options;
    /**
     * Type of tender transaction
     */
    @XmlElement(required = true)
    private TransactionTypes transactionType;

    /**
     * Optional email address of the shopper
     */
    private String shopperEmail;

    /**
     * Optional reference/id of the shopper
     */
    private String shopperReference;

    /**
     * Recurring data
     */
    private Recurring recurring;

    /**
     * Allows you to pass additional data.
     */
    private Map<String, String> additionalData;


    /**
     * Satisfies MerchantTerminalInfo, so callers can read the account and terminal id without
     * knowing the request type.
     */
    @Override
    public String getMerchantAccount() {
        return merchantAccount;
    }

    public void setMerchantAccount(String value) {
        this.merchantAccount = value;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount value) {
        this.amount = value;
    }

    /**
     * Gratuity for this transaction
     *
     * @return Gratuity for this transaction
     **/

    public Amount getGratuityAmount() {
        // Null when no gratuity was set; describe prints "not available" for it.
        return gratuityAmount;
    }

    /**
     * Gratuity for this transaction
     *
     * @param gratuityAmount Gratuity for this transaction
     **/
    public void setGratuityAmount(Amount gratuityAmount) {
        this.gratuityAmount = gratuityAmount;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String value) {
        this.reference = value;
    }

    @Override
    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String value) {
        this.terminalId = value;
    }

    /**
     * Type of tender transaction
     *
     * @return Type of tender transaction
     **/

    public TransactionTypes getTransactionType() {
        return transactionType;
    }

    /**
     * Type of tender transaction
     *
     * @param transactionType Type of tender transaction
     **/
    public void setTransactionType(TransactionTypes transactionType) {
        this.transactionType = transactionType;
    }

    /**
     * email address of the shopper
     *
     * @return email address of the shopper
     **/

    public String getShopperEmail() {
        return shopperEmail;
    }

    /**
     * email address of the shopper
     *
     * @param shopperEmail email address of the shopper
     **/
    public void setShopperEmail(String shopperEmail) {
        this.shopperEmail = shopperEmail;
    }

    /**
     * reference/id of the shopper
     *
     * @return reference/id of the shopper
     **/

    public String getShopperReference() {
        return shopperReference;
    }

    /**
     * reference/id of the shopper
     *
     * @param shopperReference reference/id of the shopper
     **/
    public void setShopperReference(String shopperReference) {
        this.shopperReference = shopperReference;
    }

    /**
     * Recurring data
     *
     * @return Recurring data
     **/

    public Recurring getRecurring() {
        return recurring;
    }

    /**
     * Recurring data
     *
     * @param recurring Recurring data
     **/
    public void setRecurring(Recurring recurring) {
        this.recurring = recurring;
    }

    /**
     * Allows you to pass additional data.
     *
     * @return Allows you to pass additional data.
     **/

    public Map<String, String> getAdditionalData() {
        return additionalData;
    }

    /**
     * Allows you to pass additional data.
     *
     * @param additionalData Allows you to pass additional data.
     **/
    public void setAdditionalData(Map<String, String> additionalData) {
        this.additionalData = additionalData;
    }

    /**
     * Builds a multi-line text summary of the request. Unset String fields print as the text
     * "null" because string concatenation turns null into "null".
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
            sb.append("\n\nCreateTenderRequest\n");
            sb.append("-------------------\n");
            sb.append("Merchant Account : " + merchantAccount + "\n");
            sb.append("TerminalId       : " + terminalId + "\n");
            sb.append("Reference        : " + reference + "\n");
            sb.append("Shopper Reference: " + shopperReference + "\n");
            sb.append("Transaction Type : " + transactionType +"\n");
            // Guards against dereferencing a missing amount. For example, EUR with value 1000
            // prints "EUR 1000".
            if (amount != null) {
                sb.append("Amount           : " + amount.getCurrency() + " " + amount.getValue() + "\n");
            } else {
                sb.append("Amount           : not available\n");
            }
            if (gratuityAmount != null) {
                sb.append("Gratuity Amount  : " + gratuityAmount.getCurrency() + " " + gratuityAmount.getValue() + "\n");
            } else {
                sb.append("Gratuity Amount  : not available\n");
            }
            sb.append("Shopper Email    : " + shopperEmail + "\n");
            // Uses Recurring's own toString, so how it looks depends on that class.
            sb.append("Recurring        : " + recurring +"\n");

            // A null options list prints nothing. An empty list also prints nothing. Each option
            // gets its own line, in list order.
            if(options != null) {
                for (TenderOptions option : options){
                    sb.append("Option           : " + option + "\n");
                }
            }
            // Entries print in the map's own iteration order. That order is not fixed unless the
            // map type defines one.
            if (additionalData != null) {
                for (Map.Entry<String, String> entry : additionalData.entrySet())
                {
                    sb.append("additional data  : " + entry.getKey() + "=" + entry.getValue() + "\n");
                }
            }
            return sb.toString();

    }
}
