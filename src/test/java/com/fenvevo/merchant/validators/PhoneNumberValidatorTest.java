/*
 * Checks PhoneNumberValidator's mobile-number rules. isPhoneValid judges a number by a country's
 * rules. normalisePhoneNumber rewrites it as the dial prefix, the country prefix and the national
 * number. isForeignNumber spots a number dialled with another country's prefix. A PhoneSpec, when
 * given, is used in place of the country code argument; the first three tests pass null.
 */
package com.fenvevo.merchant.validators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.serverdriven.model.PhoneSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mobile numbers as the SMS payment and the SMS receipt check and send them. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberValidatorTest {

    @Test
    public void domesticNumbersInAnyWrittenFormAreValidAndNormalisedToInternational() {
        // Each row gives a country, a written form and the expected result. Spaces, dashes, +, (0)
        // and a leading trunk digit are all dropped. DE 0151 1234 5678 becomes 0049 followed by
        // 15112345678, and RU 8 916 123 45 67 becomes 007 followed by 9161234567.
        String[][] cases = {
                {"PL", "501 234 567", "0048501234567"},
                {"PL", "+48 501-234-567", "0048501234567"},
                {"DE", "0151 1234 5678", "004915112345678"},
                {"DE", "+49 (0)151 12345678", "004915112345678"},
                {"GB", "07700 900123", "00447700900123"},
                {"RU", "8 916 123 45 67", "0079161234567"}};
        for (String[] c : cases) {
            assertTrue(c[1], PhoneNumberValidator.isPhoneValid(c[1], null, c[0]));
            assertEquals(c[1], c[2], PhoneNumberValidator.normalisePhoneNumber(c[1], null, c[0]));
        }
    }

    @Test
    public void landlinesWrongLengthsAndEmptyInputAreRefused() {
        // The numbers starting 22 and 030 fail the mobile check. 0151 123 is too short, and the GB
        // number has one digit more than 07700 900123.
        assertFalse(PhoneNumberValidator.isPhoneValid("22 123 45 67", null, "PL"));
        assertFalse(PhoneNumberValidator.isPhoneValid("030 1234567", null, "DE"));
        assertFalse(PhoneNumberValidator.isPhoneValid("0151 123", null, "DE"));
        assertFalse(PhoneNumberValidator.isPhoneValid("07700 9001234", null, "GB"));
        assertFalse(PhoneNumberValidator.isPhoneValid("", null, "PL"));
        assertFalse(PhoneNumberValidator.isPhoneValid(null, null, "PL"));
    }

    @Test
    public void foreignNumberIsValidByItsOwnCountryRule() {
        // A number with +44 is foreign under a PL merchant, while 0048 is the merchant's own
        // prefix and so is not.
        assertTrue(PhoneNumberValidator.isForeignNumber("+44 7700 900123", "PL"));
        assertFalse(PhoneNumberValidator.isForeignNumber("0048 501 234 567", "PL"));
        assertTrue(PhoneNumberValidator.isPhoneValid("+44 7700 900123", null, "PL"));
        assertEquals("00447700900123", PhoneNumberValidator.normalisePhoneNumber("+44 7700 900123", null, "PL"));
        // The same digits as a PL mobile fail once dialled with +44, because the GB rules then
        // apply.
        assertFalse(PhoneNumberValidator.isPhoneValid("+44 501 234 567", null, "PL"));
    }

    @Test
    public void serverPhoneSpecReplacesTheMerchantCountry() throws Exception {
        PhoneSpec spec = JsonHelperFactory.getParser().parseModel("{local_country:{country_code:'PL',country_prefix:'48',"
                + "international_dial_prefix:'00',national_trunk:'',mobile_prefix_regex:'5[0-9]',"
                + "subscriber_number_length_min:7,subscriber_number_length_max:7}}", PhoneSpec.class);

        // The spec's PL rules win over DE. 555 123 456 starts with 55, which matches 5[0-9], and
        // is followed by 7 digits, within the 7-to-7 subscriber length. 601 234 567 fails the
        // prefix. Normalising builds 0048555123456 from the spec's 00 and 48.
        assertTrue(PhoneNumberValidator.isPhoneValid("555 123 456", spec, "DE"));
        assertFalse(PhoneNumberValidator.isPhoneValid("601 234 567", spec, "DE"));
        assertEquals("0048555123456", PhoneNumberValidator.normalisePhoneNumber("555 123 456", spec, "DE"));
    }
}
