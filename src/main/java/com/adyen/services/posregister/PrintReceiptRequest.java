package com.adyen.services.posregister;

import javax.xml.bind.annotation.XmlElement;

/**
 * Data about a print receipt request
 */
public class PrintReceiptRequest implements MerchantTerminalInfo {

    /**
     * POS merchant account
     **/
    @XmlElement(required = true)
    private String merchantAccount;

    /**
     * The terminal identifier to print the receipt on
     **/
    @XmlElement(required = true)
    private String terminalId;


    /**
     * POS merchant account
     *
     * @return POS merchant account
     **/

    @Override
    public String getMerchantAccount() {
        // The class has no setters. These values come only from whatever fills the private fields
        // directly.
        return merchantAccount;
    }


    /**
     * The terminal identifier to print the receipt on
     *
     * @return The terminal identifier to print the receipt on
     **/

    @Override
    public String getTerminalId() {
        return terminalId;
    }

}
