/*
 * Turns a SOAP authorise response string into a MotoPaymentResponse. parse returns null for empty
 * input. Otherwise a present pspReference marks success, and the result fields and additionalData
 * map are copied. Without it, a soap:Fault element with text leads to only the faultstring being
 * stored. A non-empty response matching neither case yields an object with nothing set.
 */
package com.adyen.adyenpos.payment;

import android.util.Log;

import com.adyen.library.util.XmlMap;
import com.adyen.library.util.XmlUtil;
import com.adyen.services.payment.PaymentResult;
import com.adyen.util.Text;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MotoPaymentResponse extends PaymentResult {

	private static final String tag = "adyen-lib-" + MotoPaymentResponse
			.class.getSimpleName();
	
	private String faultString;

	public static MotoPaymentResponse parse(final String xml) {
		// Stays null for empty input, so callers must null-check before reading fields.
		MotoPaymentResponse paymentResponse = null;

		if (!Text.isEmpty(xml)) {
			paymentResponse = new MotoPaymentResponse();

			Document soapResponseDoc  = (Document) XmlUtil.parseXml(xml);
			
			String pspRef = XmlUtil.getElementText(soapResponseDoc,
					"pspReference");
			//If pspRef is not valid we know we received a fault
			
			if (!Text.isEmpty(pspRef)) {
				// On the success path, faultString is filled from the error element rather than
				// from a SOAP fault.
				paymentResponse.setPspReference(pspRef);

				paymentResponse.setAuthCode(XmlUtil.getElementText(
					soapResponseDoc, "authCode"));
				paymentResponse.setDccSignature(XmlUtil.getElementText(
					soapResponseDoc, "dccSignature"));
				paymentResponse.setFaultString(XmlUtil.getElementText(
					soapResponseDoc, "error"));
				paymentResponse.setIssuerUrl(XmlUtil.getElementText(
					soapResponseDoc, "issuerUrl"));
				paymentResponse.setMd(XmlUtil.getElementText(
					soapResponseDoc, "md"));
				paymentResponse.setPaRequest(XmlUtil.getElementText(
					soapResponseDoc, "paRequest"));
				paymentResponse.setRefusalReason(XmlUtil.getElementText(
					soapResponseDoc, "refusalReason"));
				paymentResponse.setResultCode(XmlUtil.getElementText(
					soapResponseDoc, "resultCode"));

				// additionalData is converted into a map only when the node exists; otherwise it
				// is left unset.
				Node additionalDataNode = XmlUtil.findNode(
					soapResponseDoc, "additionalData");
				if (additionalDataNode != null) {
					paymentResponse.setAdditionalData(XmlMap.toMap(additionalDataNode));
				}

				Log.i(tag, paymentResponse.describe());
			} else if (!Text.isEmpty(XmlUtil.getElementText(
					soapResponseDoc, "soap:Fault"))) {
				
			    // On the fault path, only faultString is set; pspReference and the result fields
			    // stay unset, which lets callers tell a fault from a success.
			    paymentResponse.faultString = XmlUtil.getElementText(
			    		soapResponseDoc, "faultstring");
				
			}
		}

		return paymentResponse;
	}
	
	/**
	 * Special FaultString in case of a SOAP Fault response
	 * @return faultString
	 */
	public String getFaultString() {
		return faultString;
	}
	/**
	 * Set the faultstring special event
	 * @param FaultString
	 */
	public void setFaultString(String FaultString) {
		this.faultString = FaultString;
	}
	
	/**
	 * The log text shows only the PSP reference.
	 */
	public String describe() {
		StringBuilder sb = new StringBuilder();
		String n = "\n";
		sb.append(n);
		sb.append("MotoPaymentResponse");
		sb.append(n);

		sb.append("Psp reference          : " + getPspReference() + n);

		return sb.toString();
	}
	
}
