/*
 * Serializes a payment request into a SOAP envelope whose Body holds an authorise element wrapping
 * a paymentRequest element. The request's fields come from the inherited PaymentRequest getters,
 * plus the encryptedCard string kept here. Callers fill the fields with setters, including
 * setEncryptedCard, and then call toSoapXml. Optional fields are left out when they are empty or
 * null, and the shopper interaction is always Moto. Any exception during serialization is logged
 * and yields an empty string, while describe and toString give a log text built from the
 * superclass's toString.
 */
package com.adyen.adyenpos.payment;

import android.util.Log;
import android.util.Xml;

import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.payment.PaymentRequest;
import com.adyen.util.Text;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class MotoPaymentRequest extends PaymentRequest {
	private  static final String tag = "adyen-lib-" + MotoPaymentRequest.class.getSimpleName();

	/**
	 * Encrypted card payload, written as-is as the value of the additionalData entry keyed
	 * card.encrypted.json; it is not checked or altered here.
	 */
	private String encryptedCard;
    

	public MotoPaymentRequest() {  }
	/**
	 * Create a SOAP XML string representation of this MotoPaymentRequest object
	 *  
	 * @return the SOAP envelope, or an empty string if serialization failed
	 */
	public String toSoapXml() {
    	// Overwritten only after endDocument completes, so any exception part way through leaves
    	// the caller with an empty string rather than partial XML.
    	String xml = "";
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        
        try {
            serializer.setOutput(writer);
            // Writes an XML prolog that declares UTF-8 encoding and standalone="yes".
            serializer.startDocument("UTF-8", true);
            // The prefixes must be bound before the Envelope startTag so that elements are written
            // as soap:, ns0: and ns1:, and so the xsi:type attributes and their xsd:string values
            // below resolve to these namespaces.
            serializer.setPrefix("soap", "http://schemas.xmlsoap.org/soap/envelope/");
			serializer.setPrefix("xsd", "http://www.w3.org/2001/XMLSchema");
			serializer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			serializer.setPrefix("ns0", "http://payment.services.adyen.com");
			serializer.setPrefix("ns1","http://common.services.adyen.com");
			
			serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            
             // /soap:Envelope/soap:Body
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/","Body");
            
            // Nesting is Envelope, Body, authorise, paymentRequest; the endTag calls near the end
            // must close these in exact reverse order, or the serializer throws and the result is
            // empty.
            serializer.startTag("http://payment.services.adyen.com", "authorise");
            serializer.startTag("http://payment.services.adyen.com", "paymentRequest");
            
            serializer.startTag("http://payment.services.adyen.com", "merchantAccount");
			serializer.text(getMerchantAccount());
			serializer.endTag("http://payment.services.adyen.com","merchantAccount");
			
            // Reference, shopper email and shopper reference are each emitted only when
            // Text.isEmpty rejects them, so missing values are omitted rather than sent as empty
            // tags.
            if (!Text.isEmpty(getMerchantReference())) {
				serializer.startTag("http://payment.services.adyen.com", "reference");
				serializer.text(getMerchantReference());
				serializer.endTag("http://payment.services.adyen.com", "reference");
			}
			if (!Text.isEmpty(getShopperEmail())) {
				serializer.startTag("http://payment.services.adyen.com", "shopperEmail");
				serializer.text(getShopperEmail());
				serializer.endTag("http://payment.services.adyen.com", "shopperEmail");
			}
			if (!Text.isEmpty(getShopperReference())) {
				serializer.startTag("http://payment.services.adyen.com", "shopperReference");
				serializer.text(getShopperReference());
				serializer.endTag("http://payment.services.adyen.com", "shopperReference");
			}
			
			// The recurring block, with its single contract child, appears only when a recurring
			// object is set.
			if (getRecurring() != null) {
	            serializer.startTag("http://payment.services.adyen.com", "recurring");
	            serializer.startTag("http://payment.services.adyen.com", "contract");
	
	                serializer.text(getRecurring().getContract());
	
	            serializer.endTag("http://payment.services.adyen.com", "contract");
	            serializer.endTag("http://payment.services.adyen.com", "recurring");
	        }
			
			// Fixed value, independent of any inherited field.
			serializer.startTag("http://payment.services.adyen.com","shopperInteraction");
			serializer.text("Moto");
			serializer.endTag("http://payment.services.adyen.com","shopperInteraction");
			

			// Amount is written only when both the amount and its currency exist, so an amount
			// without a currency is dropped entirely. Currency and value use the common namespace
			// (ns1), and the long value is written as decimal text, e.g. 1250 becomes "1250".
			if (getAmount() != null && getAmount().getCurrency() != null) {
	            serializer.startTag("http://payment.services.adyen.com", "amount");
	            serializer.startTag("http://common.services.adyen.com", "currency");

	                serializer.text(getAmount().getCurrency());

	            serializer.endTag("http://common.services.adyen.com", "currency");
	            serializer.startTag("http://common.services.adyen.com", "value");

	                serializer.text(Long.toString(getAmount().getValue()));

	            serializer.endTag("http://common.services.adyen.com", "value");
	            serializer.endTag("http://payment.services.adyen.com", "amount");
	        }
			
			// The encrypted card travels as one additionalData entry, with a key of
			// card.encrypted.json and a value holding the payload, both typed
			// xsi:type="xsd:string".
			serializer.startTag("http://payment.services.adyen.com", "additionalData");
	        serializer.startTag("http://payment.services.adyen.com", "entry");
	        
	        serializer.startTag("http://payment.services.adyen.com", "key");
	        serializer.attribute("http://www.w3.org/2001/XMLSchema-instance", "type", "xsd:string");

	        serializer.text("card.encrypted.json");
	        
	        serializer.endTag("http://payment.services.adyen.com","key");
	        serializer.startTag("http://payment.services.adyen.com", "value");
	        serializer.attribute("http://www.w3.org/2001/XMLSchema-instance", "type", "xsd:string");

	        serializer.text(getEncryptedCard());
	        
	        serializer.endTag("http://payment.services.adyen.com","value");
	        serializer.endTag("http://payment.services.adyen.com","entry");
	        serializer.endTag("http://payment.services.adyen.com","additionalData");
           
            serializer.endTag("http://payment.services.adyen.com","paymentRequest");
            serializer.endTag("http://payment.services.adyen.com","authorise");

            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/","Envelope");

            // Closes the document and flushes it into the writer, so writer.toString() returns the
            // complete envelope.
            serializer.endDocument();
            xml = writer.toString();
        }
        catch(Exception e) { LogDiagnose.logException(tag, "", e, false); }
        
        XmlUtil.formatXml(xml);
        
        // Logs the readable description, not the XML, and does so even when serialization failed.
        Log.i(tag, describe());
        
        return xml;
    }
	/**
	 * Get the encrypted card data
	 * @return encryptedCard
	 */
	public String getEncryptedCard() {
		return encryptedCard;
	}
	/**
     * Set the encrypted card data sent as "card.encrypted.json"
     * @param encryptedCard
     */
	public void setEncryptedCard(String encryptedCard) {
		this.encryptedCard = encryptedCard;
	}
	
	
	
	
	public String toString() {
        return describe(); 
    }

    /**
     * String representation
     *  
     * @return a readable description of this request
     */
    public String describe() {
        // Wraps the superclass text between a header line and a dashed separator, for logging.
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nRefundPaymentRequest\n");
        sb.append(super.toString());
        sb.append("\n----------------------\n");        
        return sb.toString();
    }

}
