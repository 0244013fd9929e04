/*
 * Parses a registration response into a subclass of the services RegisterAppResponse. parse always
 * returns an object; empty input leaves it unpopulated. From the XML it reads the status enum, the
 * client-side encryption key (stored through the appVersion accessors) and the supported
 * currencies (stored as warnings). It also reads the associated merchants (stored as features),
 * payment methods built from name and AID children, and the token as the registration id. describe
 * renders these inherited values for logging.
 */
package com.adyen.adyenpos.registrationapi;

import android.util.Log;

import com.adyen.library.util.XmlUtil;
import com.adyen.services.posregistration.PosPaymentMethod;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RegisterAppResponse extends com.adyen.services.posregistration.RegisterAppResponse {
	private static final String tag = "adyen-lib-" + RegisterAppResponse.class.getSimpleName();

	/**
	 * Holds the clientSideEncryptionKey element text, and is reached only through the overridden
	 * getAppVersion and setAppVersion, so code calling those inherited accessors gets this key.
	 */
	private String clientSideEncryptionKey;
	public String label;

	/**
	 * Get the client-side encryption key parsed from the response
	 * @return ClientSideEncryptionKey
	 */
	 @Override
	 public String getAppVersion() {
		 	return clientSideEncryptionKey;
	 }
	/**
	 * Set the client-side encryption key
	 * @param appVersion
	 */
	@Override
	public void setAppVersion(String appVersion) {
		clientSideEncryptionKey = appVersion;
	}
	
	public static RegisterAppResponse parse(final String xml) {
		RegisterAppResponse rar = new RegisterAppResponse();
		if (!Text.isEmpty(xml)) {
			Document doc = (Document) XmlUtil.parseXml(xml);

			String resultCode = XmlUtil.getElementText(doc, "registerAppStatus");
			if (!Text.isEmpty(resultCode)) {
				// valueOf throws IllegalArgumentException for text that matches no
				// RegisterAppStatus constant, and parse lets that exception reach its caller.
				rar.setStatus(RegisterAppStatus.valueOf(resultCode));
			}

			String appVersion = XmlUtil.getElementText(doc, "clientSideEncryptionKey");
			if (!Text.isEmpty(appVersion)) {
				// setAppVersion stores this value in clientSideEncryptionKey.
				rar.setAppVersion(appVersion);
			}

			Node supportedCurrenciesNode = XmlUtil.findNode(doc, "supportedCurrencies");
			if (supportedCurrenciesNode != null) {
				int i;
				
				Node supportedCurrencyNode;
				// A fresh list is built whenever the node exists, so a node with no element
				// children yields an empty list rather than null.
				List<String> currencies = new ArrayList<String>();

				// Only element children are taken, so text nodes between items add no entries.
				NodeList supportedCurrencyNodes = supportedCurrenciesNode.getChildNodes();
				
				if ( ( supportedCurrencyNodes != null ) &&  
						( supportedCurrencyNodes.getLength() !=  0 )  ){
				    for (i = 0; i <  supportedCurrencyNodes.getLength(); i++) {

						supportedCurrencyNode = supportedCurrencyNodes.item(i);
		
						if (supportedCurrencyNode.getNodeType() != Node.ELEMENT_NODE) continue;
						currencies.add(supportedCurrencyNode.getTextContent());
				    }
				}
				
				// Currencies are stored via setWarnings, and describe reads them back from
				// getWarnings.
				rar.setWarnings(currencies);
			}

			Node associatedMerchantsNode = XmlUtil.findNode(doc, "associatedMerchants");
			if (associatedMerchantsNode != null) {
				int i;
				
				Node associatedMerchantNode;
				// Each element child's text under associatedMerchants becomes one entry, stored
				// via setFeatures.
				List<String> features = new ArrayList<String>();

				NodeList associatedMerchantNodes = associatedMerchantsNode.getChildNodes();
				
				if ( ( associatedMerchantNodes != null ) &&  
						( associatedMerchantNodes.getLength() !=  0 )  ){
				    for (i = 0; i <  associatedMerchantNodes.getLength(); i++) {
				    	associatedMerchantNode = associatedMerchantNodes.item(i);
						if (associatedMerchantNode.getNodeType() != Node.ELEMENT_NODE) continue;
						features.add(associatedMerchantNode.getTextContent());
				    }
				}
				
				rar.setFeatures(features);
			}

			Node supportedPaymentMethodsNode = XmlUtil.findNode(doc, "supportedPaymentMethods");
			if (supportedPaymentMethodsNode != null) {
				int i;
				Node supportedPaymentMethodNode;
				String name, aid;
				List<PosPaymentMethod> paymentMethods = new ArrayList<PosPaymentMethod>();
				
				NodeList supportedPaymentMethodNodes = supportedPaymentMethodsNode.getChildNodes();
				
				if ( ( supportedPaymentMethodNodes != null ) &&  
						( supportedPaymentMethodNodes.getLength() !=  0 )  ){
				    for (i = 0; i <  supportedPaymentMethodNodes.getLength(); i++) {
				    	supportedPaymentMethodNode = supportedPaymentMethodNodes.item(i);
						if (supportedPaymentMethodNode.getNodeType() != Node.ELEMENT_NODE) continue;
						// Each element child becomes one PosPaymentMethod from the text of its
						// name and AID descendants, e.g. <m><name>X</name><AID>Y</AID></m> gives
						// name X and aid Y.
						name = XmlUtil.getTextRecursive(supportedPaymentMethodNode, "name");
						aid = XmlUtil.getTextRecursive(supportedPaymentMethodNode, "AID");
		
						paymentMethods.add(new PosPaymentMethod(name, aid));
				    }
				}
				
				rar.setPaymentMethods(paymentMethods);
			}
			// Unlike status and key, the registration id is set even when the token element is
			// missing or empty.
			String registrationId = XmlUtil.getElementText(doc, "token");
			rar.setRegistrationId(registrationId);

			Log.i(tag, rar.describe());
		}
		
		// Never null, even for empty input.
		return rar;
	}
	
	/**
	 * Null lists are skipped, and each list entry gets its own indented line.
	 */
	public String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n\nRegisterAppResponse\n");
		sb.append("--------------------\n");
		sb.append("Result Code               : " + getStatus() + "\n");
		sb.append("Supported Currencies      :" + "\n");
		if (getFeatures() != null) {
			for (String associatedAccount : getFeatures()) {
				sb.append("  associatedAccount        : " + associatedAccount + "\n");
			}
		}
		sb.append("Supported Currencies      :" + "\n");
		if (getWarnings() != null) {
			for (String c : getWarnings()) {
				sb.append("  currency          : " + c + "\n");
			}
		}
		sb.append("Supported Payment Methods : " + "\n");
		if (getPaymentMethods() != null) {
			for (PosPaymentMethod spm : getPaymentMethods()) {
				sb.append("  method          : " + spm.getName() + "\n");
			}
		}
		sb.append("Error Code                : " + getErrorCode() + "\n");
		sb.append("Error Message             : " + getErrorMessage() + "\n");
		return sb.toString();
	}

	
}
