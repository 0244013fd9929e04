/*
 * Builds the checkout request on the payment API from the current order. It sends card data, price
 * and custom items, formatted amounts and time info. It also sends custom and pass-through
 * parameters, payment type, signature, affiliate info, customer phone and a public key flag. The
 * main constructor adds these in a fixed order and then a reader object. The device constructor
 * delegates to it and adds the reader again, built from the given device info.
 */
package com.fenvevo.merchant.Network.rpcActions;

import android.text.TextUtils;
import android.util.Base64;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.merchant.util.TimeUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

import org.json.JSONObject;

public class rpcActionCheckout extends rpcAction {

    // local constants
    private static final String sCommand = "checkout";

    // local variables
    final private OrderModel mOrder;

    public rpcActionCheckout(CardReaderDeviceInfo deviceInfo, Params params, OrderModel order) {
        // The delegated constructor has already put an empty reader object under "reader"; this
        // second call supplies one built from deviceInfo under the same key.
        this(params, order, null);
        if (requiresReaderInfo()) {
            addKV("reader", createReaderInfo(deviceInfo));
        }
    }

    public rpcActionCheckout(Params params, OrderModel order, String customerMobileNumber) {
        super(sCommand, "payment");

        // Set before the add calls below, all of which dereference mOrder.
        mOrder = order;

        addCardInfo();
        addPriceItems();
        addCustomItems();
        addAmounts();
        addTimeInfo();
        // Caller-supplied parameters are added after the standard fields, and pass-through
        // parameters from the order come last.
        addCustomParams(params);
        addPaymentType();
        addSignature();
        addAffiliateInfo();
        addCustomerMobileNumber(customerMobileNumber);
        addPublicKeyRequest();
        addPassThroughParams();

        if (requiresReaderInfo()) {
            addKV("reader", createReaderInfo(null));
        }
    }

    private boolean requiresReaderInfo() {
        // Reads the payment type from the shared OrderModel instance rather than mOrder; cash and
        // customer-entered card payments carry no reader object.
        int paymentType = OrderModel.Instance().getPaymentType();
        return (paymentType != PAYMENT_TYPE_CASH) && (paymentType != PAYMENT_TYPE_CC_CUSTOMER_ENTERED);
    }

    private void addPassThroughParams() {
        addCustomParams(mOrder.getPassThroughParams());
    }

    private void addCustomParams(Params params) {
        if (params != null) {
            for (String k : params.getKeys()) {
                // Keys that Params reports as known are skipped, and every other key is copied
                // with its value.
                if (!params.isKnownKeyParam(k)) {
                    addKV(k, params.get(k));
                }
            }
        }
    }

    private void addAffiliateInfo() {
        // check if we need to add affiliate key, etc to the call
        if (mUserModel.APIInformation().isApiInformationPopulated()) {
            addAffiliateInfo(true);
        }
    }

    private void addSignature() {
        if (mOrder.getSignature() != null) {
            addKV("signature", mOrder.getSignature());
        }
    }

    private void addTimeInfo() {
        // time zone of the client
        addKV("tz", TimeUtils.getGMT());
        // client transaction id
        addKV("client_transaction_id", mOrder.getClientUniqueTransactionId());
        // current date and time
        addKV("client_start_time", TimeUtils.getCurrentDateAndTime());
    }

    // payment_type, only sent when set
    private void addPaymentType() {
        int paymentType = mOrder.getPaymentType();
        // -1 marks an unset payment type.
        if (paymentType != -1) {
            addKV("payment_type", paymentType);
        }
    }

    private void addPublicKeyRequest() {
        Directive.Api api = CoreState.Instance().getPaymentController().getApi();
        // Only these two payment APIs ask for a key.
        if (api == Directive.Api.TXGW_MANUAL_ENTRY
                || api == Directive.Api.TXGW_ECOM_READER) {
            addKV("requires_key", true);
        }
    }

    // add amount, vat, tip and currency to the call
    private void addAmounts() {
        OrderModel.kcAmountDetails amounts = mOrder.calculateAmounts();

        // Amounts are sent as strings formatted by the standard backend NumberFormat, not as
        // numbers.
        addKV("amount", BackendMoneyFormatUtils.getStandardNF().format(amounts.totalAmount()));
        // terminal mode orders do not include the total vat amount
        if (!mOrder.isOrderFromTerminalMode()) {
            addKV("vat_amount", BackendMoneyFormatUtils.getStandardNF().format(amounts.taxAmount()));
        }
        // The tip is always sent, even when the vat amount is left out.
        addKV("tip_amount", BackendMoneyFormatUtils.getStandardNF().format(amounts.tipAmount()));

        String currency = mOrder.getCurrency();

        addKV("currency", currency);
    }

    // card data
    // { "card": { "track2": …, "schema": "datecs", "base_64_packet": … } }
    private void addCardInfo() {
        CardReaderDevice.CardInfo cardInfo = mOrder.getCardInfo();
        // Without card info from a reader, no card key is sent.
        if (cardInfo != null) {
            JSONObject cardData = new JSONObject();
            jsonUtil.setString(cardData, "track2", cardInfo.getCard());
            jsonUtil.setString(cardData, "schema", "datecs");
            // The raw reader packet is sent as Base64 alongside the track2 value.
            jsonUtil.setString(cardData, "base_64_packet", Base64.encodeToString(cardInfo.getData(), Base64.DEFAULT));
            addKV("card", cardData);
        }
    }

    // { "customer_mobile_phone": " …" }
    private void addCustomerMobileNumber(String customerMobilePhone) {

        // Null and empty numbers are both skipped.
        if (!TextUtils.isEmpty(customerMobilePhone)) {
            addKV("customer_mobile_phone", customerMobilePhone);
        }
    }

    // { "price_items": … }
    private void addPriceItems() {

        Object jsonPriceItems = mOrder.getJsonPriceIds();

        if (jsonPriceItems != null) {
            addKV("price_items", jsonPriceItems);
        }
    }

    // { "custom_items": … }
    private void addCustomItems() {

        Object customItems = mOrder.getJsonCustomItems();

        if (customItems != null) {
            addKV("custom_items", customItems);
        }
    }

    @Override
    public Class getEventClass() {
        return rpcEventCheckout.class;
    }
}
