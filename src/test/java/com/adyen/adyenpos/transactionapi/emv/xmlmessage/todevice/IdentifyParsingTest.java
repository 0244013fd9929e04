/*
 * Robolectric tests that feed hand-built terminal answers to the identify and synchronise parsers
 * and check the values they give back. The soap helper wraps a result body in the same namespaced
 * envelope each time, so each SOAP test supplies only the inner elements. Between them the tests
 * cover a SOAP identity answer, a SOAP error answer, a SOAP sync with several batches, and a JSON
 * identity answer with a list of allowed merchants and with none.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adyen.services.posregister.IdentifyPaymentDeviceResponse.Status;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The terminal's identify answer, SOAP (namespaced, indented) or JSON, read into what boarding and config updates use. */
@RunWith(RobolectricTestRunner.class)
public class IdentifyParsingTest {

    /**
     * The result text is placed inside ns1:result unchanged, so the caller controls its
     * indentation; the first test uses indented elements and the second uses none.
     */
    private static String soap(String result) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
                + " <soap:Body>\n  <ns1:identifyPaymentDeviceResponse xmlns:ns1=\"http://posregister.services.adyen.com\">\n"
                + "   <ns1:result>\n" + result + "   </ns1:result>\n  </ns1:identifyPaymentDeviceResponse>\n </soap:Body>\n"
                + "</soap:Envelope>";
    }

    @Test
    public void soapIdentityAndError() {
        // This answer puts every element on its own indented line, so it checks that the
        // whitespace between elements does not end up in the values.
        IdentifyPaymentDeviceResponse r = IdentifyPaymentDeviceResponse.parseXml(soap(
                "    <ns1:identifyStatus>IdentityProvided</ns1:identifyStatus>\n"
                + "    <ns1:terminalId>T1-400</ns1:terminalId>\n    <ns1:terminalBrand>B</ns1:terminalBrand>\n"
                + "    <ns1:terminalType>M</ns1:terminalType>\n    <ns1:terminalApiVersion>x-v1_31p2</ns1:terminalApiVersion>\n"
                + "    <ns1:terminalApiVersionUpgrade>x-v1_32p0</ns1:terminalApiVersionUpgrade>\n"
                + "    <ns1:upgradeLastReceivedInstallOrder>3</ns1:upgradeLastReceivedInstallOrder>\n"
                + "    <ns1:additionalData>\n"
                + "     <ns1:entry><ns1:key>DeviceAllowedMerchantAccounts</ns1:key><ns1:value>ShopA,ShopB</ns1:value></ns1:entry>\n"
                + "     <ns1:entry><ns1:key>SupportedCurrencies</ns1:key><ns1:value>EUR</ns1:value></ns1:entry>\n"
                + "     <ns1:entry><ns1:key>UnconfirmedBatches</ns1:key><ns1:value>2</ns1:value></ns1:entry>\n"
                + "    </ns1:additionalData>\n"));
        assertEquals(Status.IdentityProvided, r.getStatus());
        assertEquals("T1-400", r.getTerminalId());
        assertEquals("x-v1_31p2", r.getTerminalApiVersion());
        // The parser is expected to map terminalApiVersionUpgrade to the firmware version, not to
        // the API version asserted just above.
        assertEquals("x-v1_32p0", r.getTerminalFirmwareVersion());
        // The test expects upgradeLastReceivedInstallOrder, 3 here, to come back from
        // getDisplayWidth.
        assertEquals(3, r.getDisplayWidth());
        // The comma-separated entry value ShopA,ShopB is expected to be split into a two-item
        // list.
        assertEquals(Arrays.asList("ShopA", "ShopB"), r.getDeviceAllowedMerchantAccounts());
        assertEquals(Arrays.asList("EUR"), r.getSupportedCurrencies());
        // The additionalData value "2" is expected to be read as the number 2.
        assertEquals(2, r.getUnconfirmedBatches());

        r = IdentifyPaymentDeviceResponse.parseXml(soap("<ns1:identifyStatus>Error</ns1:identifyStatus>"
                + "<ns1:terminalId>T1-400</ns1:terminalId><ns1:errorMessage>Not boarded</ns1:errorMessage>"));
        assertEquals(Status.Error, r.getStatus());
        assertEquals("Not boarded", r.getErrorMessage());
        // In an Error answer the terminal id is expected to be null even though the XML contains
        // one.
        assertNull(r.getTerminalId());
    }

    @Test
    public void soapSyncReadsEachIndentedBatchOnItsOwn() {
        // The two BatchSync elements sit at the same depth with indentation around them; each
        // batch must keep its own id and data.
        SyncDeviceResponse r = SyncDeviceResponse.fromXml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n <soap:Body>\n"
                + "  <ns1:synchroniseResponse xmlns:ns1=\"http://posregister.services.adyen.com\">\n   <ns1:result>\n"
                + "    <ns1:status>Successful</ns1:status>\n"
                + "    <ns1:batchSyncList>\n"
                + "     <ns1:BatchSync>\n      <ns1:batchId>7</ns1:batchId>\n"
                + "      <ns1:syncToProcessorData>Nzt0eDE=</ns1:syncToProcessorData>\n     </ns1:BatchSync>\n"
                + "     <ns1:BatchSync>\n      <ns1:batchId>8</ns1:batchId>\n"
                + "      <ns1:syncToProcessorData>ODt0eDI=</ns1:syncToProcessorData>\n     </ns1:BatchSync>\n"
                + "    </ns1:batchSyncList>\n"
                + "   </ns1:result>\n  </ns1:synchroniseResponse>\n </soap:Body>\n</soap:Envelope>");
        List<com.adyen.services.posregister.BatchSync> batches = r.getBatchSyncs();
        assertEquals(2, batches.size());
        assertEquals("7", batches.get(0).getBatchId());
        // The test expects getBatchData to hold the element text's own UTF-8 bytes, unchanged.
        assertEquals("Nzt0eDE=", new String(batches.get(0).getBatchData(), StandardCharsets.UTF_8));
        assertEquals("8", batches.get(1).getBatchId());
        assertEquals("ODt0eDI=", new String(batches.get(1).getBatchData(), StandardCharsets.UTF_8));
    }

    @Test
    public void jsonIdentityWithoutMerchantsIsNotAuthorised() {
        // The %s slot is filled with either a quoted name or a JSON null, so the same identity
        // answer runs both cases.
        String info = "{\"deviceinfo\":{\"terminalId\":\"T1-400\",\"terminalBrand\":\"B\",\"terminalType\":\"M\","
                + "\"serialNumber\":\"1\",\"adyenVersion\":\"x-v1_31p2\",\"osVersion\":\"1\",\"hardwareVersion\":\"1\","
                + "\"batteryPercentage\":80,\"updateAvailable\":true,\"configurationVersion\":4,\"currencies\":\"EUR,GBP\","
                + "\"supportedPaymentMethods\":\"visa\",\"deviceAllowedMerchantAccounts\":%s}}";
        IdentifyPaymentDeviceResponse r = IdentifyPaymentDeviceResponse.parseJson(String.format(info, "\"ShopA\""));
        assertEquals(Status.IdentityProvided, r.getStatus());
        // In JSON the terminal API version is expected to come from the adyenVersion key.
        assertEquals("x-v1_31p2", r.getTerminalApiVersion());
        assertEquals(80, r.getBatteryPercentage());
        assertEquals(4, r.getConfigurationVersion());
        // The currencies string "EUR,GBP" is expected to be split into two entries.
        assertEquals(Arrays.asList("EUR", "GBP"), r.getSupportedCurrencies());
        assertEquals(Arrays.asList("ShopA"), r.getDeviceAllowedMerchantAccounts());

        // With a null merchant field the parser is expected to return null, not an empty list.
        assertNull(IdentifyPaymentDeviceResponse.parseJson(String.format(info, "null")).getDeviceAllowedMerchantAccounts());
    }
}
