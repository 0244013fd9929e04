/*
 * Turns a server-driven screen description into the fragment that shows it as one checkout step.
 * createScreenFragment switches on the screen's type and passes the screen to that fragment's
 * newInstance. Card reading and one other payment step also receive the flow state. A null or
 * unmatched type is logged and returns null, so callers must handle a null fragment. Signature
 * screens first get a SignatureData built by createSignatureDataFromScreen from the screen's
 * supplementary info and the flow's order total, including a card scheme logo URL resolved with
 * the shared app context.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.SignatureData;
import com.fenvevo.merchant.util.BeanUtils;
import com.fenvevo.merchant.util.BitmapUtils;

import java.util.Map;

/**
 * The class responsible for creating fragment instances for checkout steps from the supplied screen data
 */
public class CheckoutFragmentFactory {

    /**
     * Log tag for the error lines written when a screen type cannot be mapped.
     */
    private static final String TAG = CheckoutFragmentFactory.class.getSimpleName();

    /**
     * Method, creating checkout step fragment instance according to the supplied {@code screenData} and {@code paymentData}
     *
     * @param screenData The data of the screen to create fragment for.
     * @param paymentData The payment data describing the payment flow step.
     * @return The fragment instance for the screen.
     */
    public static Fragment createScreenFragment(Screen screenData, FlowState paymentData) {
        // Stays null when the type is null or no case matches, and is returned that way.
        Fragment fragment = null;

        // Checked before the switch because switching on a null enum throws a
        // NullPointerException.
        if (screenData.getType() == null) {
            Log.e(TAG, "!!! Null screen type for screen: " + screenData.getRef());
        } else {
            switch (screenData.getType()) {
                case READ_CARD:
                    fragment = ReadCardFragment.newInstance(screenData, paymentData);
                    break;
                case MANUAL_PAYMENT:
                    fragment = ManualEntryFragment.newInstance(screenData);
                    break;
                case TIPPING:
                    fragment = TippingFragment.newInstance(screenData);
                    break;
                // Payment option and installment screens are both lists of choice buttons, so they
                // share one fragment.
                case PAYMENT_OPTIONS:
                case INSTALLMENTS:
                    fragment = ChoosePaymentTypeFragment.newInstance(screenData);
                    break;
                case INFORMATION:
                    fragment = InformationFragment.newInstance(screenData);
                    break;
                case SMS_ENTRY:
                    fragment = SmsEntryFragment.newInstance(screenData);
                    break;
                case APP_SELECT:
                    fragment = ApplicationSelectionFragment.newInstance(screenData);
                    break;
                case RECEIPT:
                    // Reads the transaction code from the shared order singleton, so a transaction
                    // must already be set on OrderModel before a receipt screen comes up.
                    fragment = ReceiptFragment.newInstance(OrderModel.Instance().getTransaction().getTxCode(), screenData);
                    break;
                case TX_FAILED:
                    fragment = TxFailedFragment.newInstance(screenData);
                    break;
                case SIGNATURE:
                    // The flow's order total becomes the amount shown on the signature screen.
                    SignatureData signatureData = createSignatureDataFromScreen(screenData, paymentData.getOrderTotal());
                    fragment = SignatureFragment.newInstance(signatureData);
                    break;
                case ADYEN_PAYMENT:
                    fragment = AdyenCheckoutFragment.newInstance(screenData, paymentData);
                    break;
                // Reached for enum values that have no case here; the fragment stays null.
                default:
                    Log.e(TAG, "!!! Unknown screen type for screen: " + screenData.getRef());
            }
        }
        return fragment;
    }

    /**
     * Builds the signature model in three steps. It copies all supplementary info generically,
     * then sets the images, type and amount explicitly, then sets the logo URL if scheme logos are
     * present.
     */
    private static SignatureData createSignatureDataFromScreen(Screen screenData, String amount) {
        SignatureData model = new SignatureData();
        // The explicit setters below run after this bulk copy, so their values are the ones left
        // on the model.
        BeanUtils.populate(model, screenData.getSuppInfo());
        model.setImages(screenData.getSuppInfo("images", Map.class));
        model.setType(screenData.getSuppInfo("signature_screen_type", String.class));
        model.setAmount(amount);

        final Map<String, String> schemeData = model.getCardSchemeLogos();
        // The logo URL is only resolved when scheme logos were supplied; otherwise it stays unset
        // on the model.
        if (schemeData != null) {
            final Context context = CoreState.Instance().getContext();
            final String url = BitmapUtils.getImageUrlForScreenConfiguration(context, schemeData);
            model.setCardSchemeLogo(url);
        }

        return model;
    }
}
