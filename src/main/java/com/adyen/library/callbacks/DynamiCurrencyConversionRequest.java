/*
 * Carries the figures of a currency conversion: the original and converted amounts, plus the fee,
 * rate, markup and source as strings. All of them are filled in through setters only, and unlike
 * the other callback requests this class extends no base class. describe, which toString delegates
 * to, prints every field unconditionally, so unset ones appear as "null", and the tabs in the
 * labels line up the values.
 */
package com.adyen.library.callbacks;

import com.adyen.services.common.Amount;

public class DynamiCurrencyConversionRequest{
    private Amount amount;
    private Amount convertedAmount;
    private String commissionFee;
    private String exchangeRate;
    private String markup;
    private String source;


    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public void setConvertedAmount(Amount convertedAmount) {
        this.convertedAmount = convertedAmount;
    }

    public void setCommissionFee(String commissionFee) {
        this.commissionFee = commissionFee;
    }

    public void setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public void setMarkup(String markup) {
        this.markup = markup;
    }

    public void setSource(String source) {
        this.source = source;
    }


    public String describe(){
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nDynamiCurrencyConversionRequest\n");
        sb.append("amount        \t: ").append(amount).append("\n");
        sb.append("convertedAmount  : ").append(convertedAmount).append("\n");
        sb.append("commissionFee    : ").append(commissionFee).append("\n");
        sb.append("exchangeRate    \t: ").append(exchangeRate).append("\n");
        sb.append("markup    \t\t: ").append(markup).append("\n");
        sb.append("source    \t\t: ").append(source).append("\n");
        sb.append("-----------------------------\n");
        return sb.toString();
    }

    @Override
    public String toString() {
        return describe();
    }
}
