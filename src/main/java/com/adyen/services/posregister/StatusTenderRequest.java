package com.adyen.services.posregister;

import javax.xml.bind.annotation.XmlElement;

/**
 * Data for getting status
 */
public class StatusTenderRequest implements MerchantTerminalInfo {

    /**
     * POS Merchant account
     **/
    @XmlElement(required = true)
    private String merchantAccount;

    /**
     * Terminal ID
     **/
    @XmlElement(required = true)
    private String terminalId;

    /**
     * Tender reference to get status on
     **/
    @XmlElement(required = true)
    private String tenderReference;


    /**
     * POS Merchant account
     *
     * @return POS Merchant account
     **/

    @Override
    public String getMerchantAccount() {
        return merchantAccount;
    }

    /**
     * POS Merchant account
     *
     * @param value POS Merchant account
     **/
    public void setMerchantAccount(String value) {
        this.merchantAccount = value;
    }

    /**
     * Terminal ID
     *
     * @return Terminal ID
     **/

    @Override
    public String getTerminalId() {
        return terminalId;
    }

    /**
     * Terminal ID
     *
     * @param value Terminal ID
     **/
    public void setTerminalId(String value) {
        this.terminalId = value;
    }

    /**
     * Tender reference to get status on
     *
     * @return Tender reference to get status on
     **/

    public String getTenderReference() {
        return tenderReference;
    }

    /**
     * Tender reference to get status on
     *
     * @param value Tender reference to get status on
     **/
    public void setTenderReference(String value) {
        this.tenderReference = value;
    }

    /**
     * Field values are read through this because the local variables below shadow the fields of
     * the same name. Null fields print as "null".
     */
    public String describe() {

        String merchantAccount = "Merchant Account : " + this.merchantAccount + "\n";
        String terminalId = "TerminalId       : " + this.terminalId + "\n";
        String tenderReference = "Tender Reference : " + this.tenderReference + "\n";
        return "\n\nStatusTenderRequest\n-------------------\n" + merchantAccount + terminalId + tenderReference;
    }


}
