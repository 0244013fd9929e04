/*
 * Request that identifies a payment device for a POS register, holding the merchant account, the
 * register's configured name and MAC address, and an optional list of device options. The three
 * string fields are marked required for XML binding; the options list, tagged addedInVersion 8, is
 * not. describe formats the three strings for logging.
 */
package com.adyen.services.posregister;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import org.adyen.mvesoap.annotations.SoapVersion;

/**
 * Identifies the Payment device
 */
public class IdentifyPaymentDeviceRequest {

    /**
     * The account you are using to do the payment
     **/
    @XmlElement(required = true)
    private String merchantAccount;

    /**
     * POS registers name
     **/
    @XmlElement(required = true)
    private String posRegisterConfiguredName;

    /**
     * POS registers MAC address
     **/
    @XmlElement(required = true)
    private String posRegisterMacAddress;

    /**
     * Holds whatever list the setter is given, including null; the getter returns that same
     * reference.
     */
    @SoapVersion(addedInVersion = 8)
    private List<PaymentDeviceOption> paymentDeviceOptions;


    public String getMerchantAccount() {
        return merchantAccount;
    }

    public void setMerchantAccount(String merchantAccount) {
        this.merchantAccount = merchantAccount;
    }

    public String getPosRegisterConfiguredName() {
        return posRegisterConfiguredName;
    }

    public void setPosRegisterConfiguredName(String posRegisterConfiguredName) {
        this.posRegisterConfiguredName = posRegisterConfiguredName;
    }

    public String getPosRegisterMacAddress() {
        return posRegisterMacAddress;
    }

    public void setPosRegisterMacAddress(String posRegisterMacAddress) {
        this.posRegisterMacAddress = posRegisterMacAddress;
    }

    /**
     * Only the three required strings are printed; paymentDeviceOptions is left out, and a null
     * field prints as the text null.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nIdentifyPaymentDeviceRequest\n");
        sb.append("----------------------------\n");
        sb.append("merchantAccount          : ").append(merchantAccount).append("\n");
        sb.append("posRegisterConfiguredName: ").append(posRegisterConfiguredName).append("\n");
        sb.append("posRegisterMacAddress    : ").append(posRegisterMacAddress).append("\n");
        return sb.toString();
    }

    public List<PaymentDeviceOption> getPaymentDeviceOptions() {
        return paymentDeviceOptions;
    }

    public void setPaymentDeviceOptions(List<PaymentDeviceOption> paymentDeviceOptions) {
        this.paymentDeviceOptions = paymentDeviceOptions;
    }
}
