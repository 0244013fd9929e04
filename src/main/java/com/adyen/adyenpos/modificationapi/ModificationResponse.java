/*
 * Turns a SOAP modification reply into a ModificationResult with the PSP reference and response
 * text. It also carries a note field that the caller sets.
 */
package com.adyen.adyenpos.modificationapi;

import android.util.Log;

import com.adyen.library.util.XmlUtil;
import com.adyen.services.payment.ModificationResult;
import com.adyen.util.Text;

import org.w3c.dom.Document;

public class ModificationResponse extends ModificationResult {
	private static final String LOG_TAG =
			"adyen-lib-"
					+ ModificationResponse.class.getSimpleName();

	/**
	 * Not filled by parse; only setNote sets it.
	 */
	private String note;

	public static ModificationResponse parse(String xmlPayload) {
		ModificationResponse response = null;

		// An empty payload yields null rather than an empty response object.
		if (!Text.isEmpty(xmlPayload)) {
			response = new ModificationResponse();

			Document document = (Document) XmlUtil.parseXml(xmlPayload);

			// An empty element text leaves the field unset instead of storing "".
			String pspReference = XmlUtil.getElementText(document, "pspReference");
			if (!Text.isEmpty(pspReference)) {
				response.setPspReference(pspReference);
			}

			String responseMessage = XmlUtil.getElementText(document, "response");
			if (!Text.isEmpty(responseMessage)) {
				response.setResponse(responseMessage);
			}

			// Logged at info level after both fields are copied.
			Log.i(LOG_TAG, response.describe());
		}

		return response;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n\nModificationResponse\n");
		sb.append("--------------------").append("\n");
		sb.append("Psp reference          : ").append(getPspReference()).append("\n");
		sb.append("response               : ").append(getResponse()).append("\n");

		return sb.toString();
	}
}
