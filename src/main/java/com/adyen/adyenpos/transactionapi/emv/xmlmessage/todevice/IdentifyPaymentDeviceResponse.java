/*
 * Reads a terminal's identification reply into a response object, either from a SOAP XML document
 * through parseXml or from a deviceinfo JSON object through parseJson. Both fill the inherited
 * terminal fields and additionalData; the JSON path also sets the battery, update and
 * configuration fields held here. The list and count getters then read back comma-separated or
 * numeric entries from additionalData. describe formats the result for logging, choosing error
 * text or terminal details by status.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import android.util.Log;

import com.adyen.library.util.Util;
import com.adyen.library.util.XmlMap;
import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class IdentifyPaymentDeviceResponse extends com.adyen.services.posregister.IdentifyPaymentDeviceResponse {

    private static final String logTag = "adyen-lib-" + IdentifyPaymentDeviceResponse.class.getSimpleName();

    /**
     * Set only by parseXml when the reply is a SOAP fault; null otherwise.
     */
    public String faultString;

    /**
     * Filled only by parseJson; stays 0 after parseXml.
     */
    public int batteryPercentage;

    private boolean updateAvailable;

    private int configurationVersion;

    public IdentifyPaymentDeviceResponse() {
        super();
    }

    /**
     * There are three outcomes. An identifyStatus element sets the status and then either the
     * error message or the terminal details. Without it, a soap:Fault with text sets Error and
     * faultString. Otherwise the status stays null. identifyStatus text that names no Status
     * constant makes valueOf throw IllegalArgumentException out of this method.
     */
    public static IdentifyPaymentDeviceResponse parseXml(String xmlData) {
        IdentifyPaymentDeviceResponse response = new IdentifyPaymentDeviceResponse();

        Document doc = (Document) XmlUtil.parseXml(xmlData);

        String identifyStatus = XmlUtil.getElementText(doc, "identifyStatus");
        if (!Text.isEmpty(identifyStatus)) {
            response.setStatus(Status.valueOf(XmlUtil.getElementText(doc, "identifyStatus")));
            if (Status.Error.name().equals(XmlUtil.getElementText(doc, "identifyStatus"))) {
                response.setErrorMessage(XmlUtil.getElementText(doc, "errorMessage"));
            } else {
                // A non-error reply gets an empty error message rather than leaving the field
                // unset.
                response.setErrorMessage("");

                response.setTerminalId(XmlUtil.getElementText(doc, "terminalId"));

                response.setTerminalMacAddress(XmlUtil.getElementText(doc, "terminalMacAddress"));

                response.setTerminalConfiguredName(XmlUtil.getElementText(doc, "terminalConfiguredName"));

                response.setTerminalBrand(XmlUtil.getElementText(doc, "terminalBrand"));

                response.setTerminalType(XmlUtil.getElementText(doc, "terminalType"));

                response.setTerminalSerialNumber(XmlUtil.getElementText(doc, "terminalSerialNumber"));

                response.setTerminalApiVersion(XmlUtil.getElementText(doc, "terminalApiVersion"));

                // The firmware version field is filled from the terminalApiVersionUpgrade element,
                // and describe prints it under that element's name.
                response.setTerminalFirmwareVersion(XmlUtil.getElementText(doc, "terminalApiVersionUpgrade"));

                response.setTerminalOsVersion(XmlUtil.getElementText(doc, "terminalOsVersion"));

                response.setTerminalHardwareVersion(XmlUtil.getElementText(doc, "terminalHardwareVersion"));

                // The two upgrade counters are stored in the inherited display width and height
                // fields, and describe prints them back under the upgrade labels. Non-numeric text
                // makes Integer.parseInt throw NumberFormatException, which is not caught here.
                String value = XmlUtil.getElementText(doc, "upgradeLastReceivedInstallOrder");
                if (!Text.isEmpty(value)) {
                    response.setDisplayWidth(Integer.parseInt(value));
                }

                value = XmlUtil.getElementText(doc, "upgradeBytesReceived");
                if (!Text.isEmpty(value)) {
                    response.setDisplayHeight(Integer.parseInt(value));
                }

                // additionalData is replaced only when the element exists; XmlMap converts its
                // entries into the map.
                if (XmlUtil.findNode(doc, "additionalData") != null) {
                    response.setAdditionalData(XmlMap.toMap(XmlUtil.findNode(doc, "additionalData")));
                }
            }
        } else {
            // Any text under soap:Fault counts as a fault; the faultstring is looked up
            // separately.
            String soapFault = XmlUtil.getElementText(doc, "soap:Fault");
            if (!Text.isEmpty(soapFault)) {
                response.faultString = XmlUtil.getElementText(doc, "faultstring");
                response.setStatus(IdentifyPaymentDeviceResponse.Status.Error);
            }
        }

        // Log
        Log.i(logTag, response.describe());

        return response;
    }

    /**
     * Status is set to IdentityProvided once the deviceinfo object is found. A missing or
     * mistyped key in it throws JSONException, which is logged and turns the status into Error
     * with the exception message. A payload that is not a deviceinfo JSON (a SOAP fault, an HTML
     * page) leaves the status null, so the caller takes the fault text from the payload.
     */
    public static IdentifyPaymentDeviceResponse parseJson(String jsonData) {
        IdentifyPaymentDeviceResponse response = new IdentifyPaymentDeviceResponse();

        try {
            // Everything is read from the nested deviceinfo object; keys outside it are ignored.
            JSONObject json = new JSONObject(jsonData).getJSONObject("deviceinfo");
            response.setStatus(IdentifyPaymentDeviceResponse.Status.IdentityProvided);
            response.setTerminalId(json.getString("terminalId"));
            // The JSON carries no MAC address or firmware version, so both are set to empty
            // strings, and the configured name reuses terminalId.
            response.setTerminalMacAddress("");
            response.setTerminalConfiguredName(json.getString("terminalId"));
            response.setTerminalBrand(json.getString("terminalBrand"));
            response.setTerminalType(json.getString("terminalType"));
            response.setTerminalSerialNumber(json.getString("serialNumber"));
            response.setTerminalApiVersion(json.getString("adyenVersion"));
            response.setTerminalFirmwareVersion("");
            response.setTerminalOsVersion(json.getString("osVersion"));
            response.setTerminalHardwareVersion(json.getString("hardwareVersion"));
            // getInt and getBoolean also accept matching string values, so "85" gives 85. Other
            // text throws JSONException, which lands in the catch below.
            response.setBatteryPercentage(json.getInt("batteryPercentage"));
            response.setUpdateAvailable(json.getBoolean("updateAvailable"));
            response.setConfigurationVersion(json.getInt("configurationVersion"));
            response.setAdditionalData(buildDeviceInfoMap(json));
        } catch (JSONException e) {
            Log.e(logTag, e.getMessage(), e);
            if (response.getStatus() != null) {
                response.setStatus(IdentifyPaymentDeviceResponse.Status.Error);
                response.setErrorMessage(e.getMessage());
            }
        }
        return response;
    }

    /**
     * A JSONException here is only logged. The map keeps whatever entries were added before the
     * failure, and parseJson still reports IdentityProvided.
     */
    private static Map<String, String> buildDeviceInfoMap(JSONObject json) {
        Map<String,String> additionalData = new HashMap<>();
        try {
            // currencies is optional: if it is absent or JSON null, SupportedCurrencies is left
            // out, so getSupportedCurrencies returns null.
            if(!json.isNull("currencies")) {
                additionalData.put("SupportedCurrencies", json.getString("currencies"));
            }
            // A missing supportedPaymentMethods key throws here, which skips the merchant accounts
            // entry below.
            additionalData.put("SupportedPaymentMethods",json.getString("supportedPaymentMethods"));
            if (!json.isNull("deviceAllowedMerchantAccounts") || !"null".equals(json.getString("deviceAllowedMerchantAccounts")) )  {
                additionalData.put("DeviceAllowedMerchantAccounts",json.getString("deviceAllowedMerchantAccounts"));
            }
        } catch (JSONException e) {
            Log.e(logTag, e.getMessage(), e);
        }
        return additionalData;
    }

    public int getBatteryPercentage() {
        return batteryPercentage;
    }

    public void setBatteryPercentage(int batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }

    public boolean getUpdateAvailable() {
        return updateAvailable;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public int getConfigurationVersion() {
        return configurationVersion;
    }

    public void setConfigurationVersion(int configurationVersion) {
        this.configurationVersion = configurationVersion;
    }

    /**
     * Splits the stored text on commas without trimming: "EUR,USD" gives [EUR, USD], "EUR, USD"
     * keeps the leading space in " USD", and an empty string gives one empty element. The list is
     * fixed-size, so add and remove throw UnsupportedOperationException. Returns null when
     * additionalData or the key is absent.
     */
    public List<String> getSupportedCurrencies(){
        if(getAdditionalData()!=null && getAdditionalData().containsKey("SupportedCurrencies"))
        {
            String str = getAdditionalData().get("SupportedCurrencies");
            String [] arr = str.split(",");
            List<String> curr = Arrays.asList(arr);
            return curr;
        }
        else{
            return null;
        }
    }

    /**
     * Same splitting rules as getSupportedCurrencies, applied to the DeviceAllowedMerchantAccounts
     * entry.
     */
    public List<String> getDeviceAllowedMerchantAccounts(){
        if(getAdditionalData()!=null && getAdditionalData().containsKey("DeviceAllowedMerchantAccounts"))
        {
            String str = getAdditionalData().get("DeviceAllowedMerchantAccounts");
            String [] arr = str.split(",");
            List<String> curr = Arrays.asList(arr);
            return curr;
        }
        else{
            return null;
        }
    }

    /**
     * Neither parse method writes UnconfirmedBatches itself; it is read only from whatever map was
     * set. Returns 0 when the entry is absent or not an integer: "3" gives 3 and "x" gives 0.
     */
    public int getUnconfirmedBatches(){
        if(getAdditionalData() != null && getAdditionalData().containsKey("UnconfirmedBatches")){
            try{
                return Integer.parseInt(getAdditionalData().get("UnconfirmedBatches"));
            }catch(Exception e){}
        }
        return 0;
    }

    @Override
    public String describe() {
        StringBuilder strMsg = new StringBuilder();
        strMsg.append("\n\nIdentifyPaymentDeviceResponse").append("\n");
        strMsg.append("-----------------------------").append("\n");
        strMsg.append("Status                         : ").append(getStatus()).append("\n");
        strMsg.append("IdentifyStatus                 : ").append(getIdentifyStatus()).append("\n");
        // An Error in either status field prints just the error message. Otherwise every terminal
        // field is printed, even when both statuses are null.
        if ((getStatus() != null && getStatus() == Status.Error) || (getIdentifyStatus() != null && getIdentifyStatus() == IdentifyStatus.Error)) {
            strMsg.append("Error Message                  : " + getErrorMessage() + "\n");
        } else {
            strMsg.append("terminalConfiguredName         : ").append(getTerminalConfiguredName()).append("\n");
            strMsg.append("terminalMacAddress             : ").append(getTerminalMacAddress()).append("\n");
            strMsg.append("terminalId                     : ").append(getTerminalId()).append("\n");
            strMsg.append("terminalBrand                  : ").append(getTerminalBrand()).append("\n");
            strMsg.append("terminalType                   : ").append(getTerminalType()).append("\n");
            strMsg.append("terminalSerialNumber           : ").append(getTerminalSerialNumber()).append("\n");
            strMsg.append("terminalApiVersion             : ").append(getTerminalApiVersion()).append("\n");
            strMsg.append("terminalApiVersionUpgrade      : ").append(getTerminalFirmwareVersion()).append("\n");
            strMsg.append("terminalOsVersion              : ").append(getTerminalOsVersion()).append("\n");
            strMsg.append("terminalHardwareVersion        : ").append(getTerminalHardwareVersion()).append("\n");
            strMsg.append("upgradeBytesReceived        : ").append(getDisplayHeight()).append("\n");
            strMsg.append("upgradeLastReceivedInstallOrder        : ").append(getDisplayWidth()).append("\n");
        }
        if(getAdditionalData() != null) {
            for(Map.Entry<String,String> data : getAdditionalData().entrySet()) {
                // Each value is passed through Util.truncateForLog before being appended.
                strMsg.append("additional data                : ").append(data.getKey()).append("=").append(Util.truncateForLog(data.getValue())).append("\n");
            }
        }
        return strMsg.toString();
    }

}
