/*
 * Checks the rules applied to a server-sent reader list. It covers which card scheme a card number
 * falls into, whether that scheme is blocked or routed to another API, and when a card counts as
 * expired. It also covers which reader entry is allowed for a detected name and firmware version.
 * Both tests parse the same READERS JSON through readers(), so each test gets its own Reader
 * objects.
 */
package com.fenvevo.merchant.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.TestMerchant;
import com.fenvevo.merchant.helpers.DatecsReaderHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.merchant.util.ReaderAllowedUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules CardReaderPresenter applies to an audio reader and the card it reads, on readers as the checkout flow sends them. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderRulesTest {

    /**
     * Two readers are defined. SCR-R has three card schemes tried by regex plus an unmatched-card
     * notification, and EMV-R has no schemes. The JSON uses unquoted keys and single quotes, which
     * the app's parser has to accept for these tests to run.
     */
    private static final String READERS = "[{description:'SCR-R',version_android:['1.0.1','1.0.2'],api:'triangle',"
            + "notification_unmatched_card:{title:'Card',message:'Not accepted'},card_schemes:["
            + "{regex:'^4',api:'txgw_ecom_reader'},{regex:'^5[1-5]',signature_screen_type:'signature_credit'},"
            + "{regex:'^5',blocked:true,notification:{title:'Maestro',message:'Not accepted'}}]},"
            + "{description:'EMV-R',version_android:['2.0'],api:'txgw'}]";

    @Test
    public void cardSchemeBlockedSchemeAndExpiry() throws Exception {
        Reader reader = readers().get(0);
        // A card starting with 4 takes the first scheme's API. The card starting 54 matches both
        // ^5[1-5] and ^5, yet it is not blocked, so the ^5[1-5] entry is the one chosen. The card
        // starting 50 fails ^5[1-5] because its second digit is 0, so it falls to the blocked ^5
        // entry.
        assertEquals(Directive.Api.TXGW_ECOM_READER, reader.getCardScheme("4111111111111111").getApi());
        assertFalse(reader.getCardScheme("5413330089020011").isBlocked());
        assertTrue(reader.getCardScheme("5018000000000009").isBlocked());
        // A card starting with 37 matches no regex, so getCardScheme returns null. The next line
        // checks the reader-level notification kept for such cards.
        assertNull(reader.getCardScheme("371449635398431"));
        assertEquals("Not accepted", reader.getNotificationUnmatchedCard().getMessage());

        // Today is pinned through the getToday override, so the result does not depend on when the
        // test runs. The pinned day is the last of its month.
        Calendar today = Calendar.getInstance();
        today.set(2025, Calendar.MARCH, 31);
        DatecsReaderHelper helper = new DatecsReaderHelper(RuntimeEnvironment.getApplication()) {
            @Override
            protected Calendar getToday() {
                return today;
            }
        };
        // Today is in month 3 of two-digit year 25. A card for that same month is still valid, and
        // so is month 1 of the next year. Month 2 of the same year is expired, and so is month 12
        // of the year before, since its month 12 being greater than 3 does not save it.
        assertFalse(helper.isCardExpired(card(3, 25)));
        assertTrue(helper.isCardExpired(card(2, 25)));
        assertTrue(helper.isCardExpired(card(12, 24)));
        assertFalse(helper.isCardExpired(card(1, 26)));
    }

    @Test
    public void allowedReaderByNameAndVersion() throws Exception {
        TestMerchant.logIn("PL", "PLN", "[]");
        List<Reader> readers = readers();
        // A lookup must match both the description and a version from that reader's
        // version_android list. The result is the same Reader instance that sits in the list.
        assertSame(readers.get(0), ReaderAllowedUtils.findAllowedReader(readers, "SCR-R", "1.0.2"));
        assertSame(readers.get(1), ReaderAllowedUtils.findAllowedReader(readers, "EMV-R", "2.0"));
        // All three lookups give null. 1.0.3 is not listed for SCR-R, 1.0.2 is listed only for
        // SCR-R and not EMV-R, and SCR-R(TEST) is not the exact description.
        assertNull(ReaderAllowedUtils.findAllowedReader(readers, "SCR-R", "1.0.3"));
        assertNull(ReaderAllowedUtils.findAllowedReader(readers, "EMV-R", "1.0.2"));
        assertNull(ReaderAllowedUtils.findAllowedReader(readers, "SCR-R(TEST)", "1.0.2"));
    }

    private static List<Reader> readers() throws Exception {
        // The JSON is parsed fresh on each call, so one test cannot change the Reader objects
        // another test sees.
        return Arrays.asList(JsonHelperFactory.getParser().parseModel(READERS, Reader[].class));
    }

    private static CardReaderDevice.CardInfo card(int month, int year) {
        // A dynamic proxy answers getMonth with month and every other CardInfo method with year,
        // both autoboxed to Integer.
        return (CardReaderDevice.CardInfo) Proxy.newProxyInstance(CardReaderRulesTest.class.getClassLoader(),
                new Class<?>[] { CardReaderDevice.CardInfo.class }, (proxy, method, args) -> method.getName().equals("getMonth") ? month : year);
    }
}
