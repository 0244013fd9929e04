/*
 * Parses server-sent checkout flows with FlowState and checks the resulting screens, buttons,
 * directives, card field sets and static-screen mappings. createScreens loads a whole flow and
 * returns the first screen's ref. addScreens merges a later reply by ref and returns the screen
 * that reply asks to show. One test runs under a Turkish default locale to check that lookups of
 * refs, keys and field names still match.
 */
package com.fenvevo.merchant.serverdriven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.TestMerchant;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Field;
import com.fenvevo.merchant.serverdriven.model.FieldSet;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.StaticScreenEntry;
import com.fenvevo.merchant.serverdriven.model.Validation;
import com.fenvevo.merchant.ui.Fragments.SignatureFragment;
import com.fenvevo.merchant.ui.Fragments.TerminalFragment;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screens the checkout shows, read from the JSON the server sends. */
@RunWith(RobolectricTestRunner.class)
public class FlowStateTest {

    /**
     * total is in minor units, so 1750 is expected as 17.5 in PLN. There are three screens. The
     * first offers payment options, with one button opening a static screen and one making an API
     * call. The second is a manual card entry with one validated field and a pay button. The third
     * has type 'hologram', which maps to no Screen.Type.
     */
    private static final String FLOW = "{total:1750,readers:[],emv_errors:{declined:'Card declined'},screens:["
            + "{ref:'options',type:'payment_options',buttons:["
            + "{ref:'cash',directive:{action:'open_static_screen',screen_ref:'cash_payment_screen'}},"
            + "{ref:'sms',directive:{action:'api_call',api:'triangle',method:'checkout',params:{payment_type:8}}}]},"
            + "{ref:'manual',type:'manual_payment',sections:[{ref:'card',fieldset:{type:'card',display:['number','cvv'],"
            + "fields:{number:{keyboard_type:'numpad',validation:{optional:false,type:'luhn',regex:'[0-9]{12,19}'},"
            + "accessories:[{image:'visa',regex:'^4'}]}}}}],buttons:[{ref:'pay_button',apply_validation:true,"
            + "directive:{action:'api_call',api:'txgw_manual_entry',method:'manual_entry'}}]},"
            + "{ref:'later',type:'hologram'}]}";

    /**
     * Each test method gets a new FlowState, because JUnit creates a new test instance for every
     * test method.
     */
    private final FlowState mFlow = new FlowState();

    @Before
    public void setUp() throws Exception {
        // Logs in a PL merchant with PLN, the currency in which the expected order total is
        // formatted below.
        TestMerchant.logIn("PL", "PLN", "[]");
    }

    @Test
    public void checkoutFlowIsReadIntoScreensDirectivesAndFields() throws Exception {
        // createScreens answers with the first screen's ref. The emv_errors entries become
        // transaction messages keyed by their names.
        assertEquals("options", mFlow.createScreens(FLOW));
        assertEquals(LocalMoneyFormatUtils.formatAmount(17.5, "PLN"), mFlow.getOrderTotal());
        assertEquals("Card declined", mFlow.getTransactionMessages().get("declined"));

        Screen options = mFlow.getScreenData("options");
        assertEquals(Screen.Type.PAYMENT_OPTIONS, options.getType());
        // The cash button opens a static screen; cash_payment_screen maps to TerminalFragment
        // through FlowState's static lookup.
        Directive cash = options.getButton("cash").getDirective();
        assertEquals(Directive.Action.OPEN_STATIC_SCREEN, cash.getAction());
        assertEquals(TerminalFragment.class, FlowState.getStaticScreenForRef(cash.getScreenRef()).getActivityClass());
        Directive sms = options.getButton("sms").getDirective();
        assertEquals(Directive.Api.TRIANGLE, sms.getApi());
        assertEquals(Directive.Method.CHECKOUT, sms.getMethod());
        // payment_type arrives as whatever Number type the JSON parser produced, so it is compared
        // through intValue rather than as an Integer.
        assertEquals(8, ((Number) sms.getParams().get("payment_type")).intValue());

        Screen manual = mFlow.getScreenData("manual");
        FieldSet card = manual.getSection("card").getFieldset();
        // The field stored under the JSON key number has to be found through
        // FieldSet.DisplayType.NUMBER.
        Field number = card.getField(FieldSet.DisplayType.NUMBER);
        assertEquals(Field.KeyboardType.NUMPAD, number.getKeyboardType());
        assertEquals(Validation.Type.LUHN, number.getValidation().getType());
        // The accessory's regex ^4 is compiled to a Pattern and must find a match at the start of
        // 4111.
        assertTrue(number.getAccessories().get(0).getRegexPattern().matcher("4111").find());
        ButtonData pay = manual.getButton("pay_button");
        assertTrue(pay.isApplyValidation());
        assertEquals(Directive.Api.TXGW_MANUAL_ENTRY, pay.getDirective().getApi());
        assertEquals(Directive.Method.MANUAL_ENTRY, pay.getDirective().getMethod());

        // An unknown screen type is read as a null type rather than as a parse error. A ref with
        // no static screen gives null.
        assertNull(mFlow.getScreenData("later").getType());
        assertNull(FlowState.getStaticScreenForRef("hologram_screen"));
    }

    @Test
    public void screenRefsParamKeysAndFieldNamesKeepTheirPlainIUnderATurkishLocale() throws Exception {
        // The previous default locale is restored in finally, so later tests keep their locale
        // even when an assertion here fails.
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            StaticScreenEntry signature = FlowState.getStaticScreenForRef("signature_screen");
            assertNotNull("no screen for signature_screen", signature);
            assertEquals(SignatureFragment.class, signature.getActivityClass());
            // Params must keep the key as the lower-case text signature even with the Turkish
            // default locale.
            assertEquals("[signature]", new Params(Params.Key.SIGNATURE, "signed").getKeys().toString());
            // This is a minimal flow with only expiration_month, whose two i letters are exactly
            // what a Turkish case mapping would change.
            mFlow.createScreens("{total:1750,screens:[{ref:'manual',type:'manual_payment',sections:[{ref:'card',fieldset:{type:'card',"
                    + "fields:{expiration_month:{keyboard_type:'numpad'}}}}]}]}");
            FieldSet card = mFlow.getScreenData("manual").getSection("card").getFieldset();
            // The failure message lists the parsed field keys, so a failure shows what they
            // became.
            assertNotNull("no field for EXPIRATION_MONTH in " + card.getFields().keySet(), card.getField(FieldSet.DisplayType.EXPIRATION_MONTH));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void laterScreensReplaceByRefAndAnUnreadableReplyChangesNothing() throws Exception {
        mFlow.createScreens(FLOW);

        // The reply's show_screen value is what addScreens returns. Its options screen replaces
        // the old one by ref, and its receipt screen is added.
        assertEquals("receipt", mFlow.addScreens("{show_screen:'receipt',screens:[{ref:'options',type:'information'},"
                + "{ref:'receipt',type:'receipt'}]}"));
        assertEquals(Screen.Type.INFORMATION, mFlow.getScreenData("options").getType());
        assertEquals(Screen.Type.RECEIPT, mFlow.getScreenData("receipt").getType());
        // manual is absent from the reply, so it stays as createScreens left it.
        assertEquals(Screen.Type.MANUAL_PAYMENT, mFlow.getScreenData("manual").getType());

        // A truncated reply gives null and leaves every screen as it was, receipt included.
        assertNull(mFlow.addScreens("{screens:"));
        assertEquals(Screen.Type.RECEIPT, mFlow.getScreenData("receipt").getType());
        try {
            // Empty JSON is not treated as an empty flow: createScreens must throw
            // JsonParsingException, which the empty catch accepts.
            mFlow.createScreens("");
            fail("screens from no JSON");
        } catch (JsonParsingException expected) {
        }
    }
}
