/*
 * Holds the state of one sale in progress as a process-wide singleton: the order pad of product
 * lines, the tip, card and customer data, the payment type and the ids used with the server.
 * addOrderItem merges lines by product id and price index. addOrderItem, clearOrderPad and a
 * changed tip send a kcEventUpdate to listeners and post an OrderUpdatedEvent on the CoreState
 * bus. calculateAmounts groups lines by VAT id and returns rounded kcAmountDetails, which the
 * gross getters and isDoubleTransaction read. clearOrderPad and resetTransactionDetails prepare a
 * new sale with a fresh client unique id, while resetServerTransactionDetails drops the
 * server-side ids.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.events.OrderUpdatedEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.serverdriven.model.LastTransaction;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * This is the class which will keep a reference to the current order state
*/
public class OrderModel extends EventDispatcher<kcModelEvent> {

    private static final String TAG = OrderModel.class.getSimpleName();
    /**
     * Created lazily by Instance() and dropped by reset(), so the next Instance() call builds a
     * fresh model and reads UserModel from CoreState again.
     */
    private static OrderModel sInstance;
    private final UserModel mUserModel;
    @Deprecated
    private String mTransactionCode;
    private String mServerTransactionId;
    private String mTransactionUniqueId;

    /**
     * Holds one entry per product id and price index pair; quantities accumulate on that entry
     * rather than adding duplicate lines.
     */
    private ArrayList<ProductOrderItem> mOrderPad;
    private String mMerchantCode;
    private String mCustomerPhone;
    private JSONObject mSignature;
    private double mTipAmount;
    /**
     * Decremented before each custom item is added, so custom products get ids -1, -2 and so on;
     * clearOrderPad sets it back to 0.
     */
    private int mCustomItemId;
    /**
     * The value -1 marks that no payment type is chosen; the constructor, clearOrderPad and
     * resetTransactionDetails restore it.
     */
    private int mPaymentType;
    private Transaction mTransaction;
    private String mTxGatewayTransactionId;
    /**
     * A random UUID string, replaced on construction and on every clearOrderPad or
     * resetTransactionDetails call, so each new sale attempt carries a different id.
     */
    private String mClientUniqueTransactionId;
    private boolean mSkipSuccessScreen;
    private CardReaderDevice.CardInfo mCardInfo;
    /**
     * Left null until getPassThroughParams creates it; resetPassThroughParams nulls it again.
     */
    Params mPassThroughParams;
    // 5 minutes
    public static final int DOUBLE_TRANSACTION_THRESHOLD_MS = 5 * 60 * 1000;

    private OrderModel()
    {
        mOrderPad = new ArrayList<>();
        mTransactionUniqueId = "";
        // Read once here; supplies the currency code and the VAT rates used by calculateAmounts.
        mUserModel = CoreState.Instance().get(UserModel.class);
        resetClientUniqueTransactionId();
        mPaymentType = -1;
    }

    public static OrderModel Instance() {
        if (sInstance == null) {
            sInstance = new OrderModel();
        }
        return sInstance;
    }

    /**
     * True only if the last transaction succeeded, has last-4 digits, matches the current rounded
     * gross amount exactly and matches the current card's ending, and it is at most five minutes
     * old. Card info must be set before the other checks can pass, because getCardInfo().getCard()
     * is dereferenced. Example: at 12:10 the threshold is 12:05, so a 12:06 or 12:05 timestamp
     * gives true and 12:04 gives false.
     */
    public boolean isDoubleTransaction(LastTransaction lastTransaction) {
        if (lastTransaction != null
                && lastTransaction.getLast4Digits() != null
                && lastTransaction.getStatus() == TransactionStatus.SUCCESSFUL.getCode()
                && this.calculateAmounts().grossAmount() == lastTransaction.getAmount()
                && this.getCardInfo().getCard().endsWith(lastTransaction.getLast4Digits())) {
            Calendar threshold = Calendar.getInstance();
            threshold.add(Calendar.MILLISECOND, -DOUBLE_TRANSACTION_THRESHOLD_MS);
            return !lastTransaction.getTimeStamp().before(threshold.getTime());
        }
        return false;
    }

    /**
     * The next Instance() call then builds a new model with an empty pad and a new client unique
     * id.
     */
    public static void reset() {
        sInstance = null;
    }


    public String getTxGatewayTransactionId() {
        return this.mTxGatewayTransactionId;
    }

    public void setTxGatewayTransactionId(String newId) {
        this.mTxGatewayTransactionId = newId;
    }

    public int getPaymentType() {
        return this.mPaymentType;
    }

    public void setPaymentType(int newId) {
        this.mPaymentType = newId;
    }

    public String getClientUniqueTransactionId() {
        return mClientUniqueTransactionId;
    }

    public String getTransactionId() {
        return mTransactionUniqueId;
    }

    public void setTransactionId(String newId) {
        mTransactionUniqueId = newId;
    }

    public String getServerTransactionId() {
        return mServerTransactionId;
    }

    public void setServerTransactionId(String serverTransactionId) {
        this.mServerTransactionId = serverTransactionId;
    }

    @Deprecated
    public String getTransactionCode() {
        return this.mTransactionCode;
    }

    @Deprecated
    public void setTransactionCode(String pNewCode) {
        this.mTransactionCode = pNewCode;
    }

    public Transaction getTransaction() {
        return mTransaction;
    }

    public boolean skipSuccessScreen() {
        return mSkipSuccessScreen;
    }

    public void setSkipSuccessScreen(boolean mSkipSuccessScreen) {
        this.mSkipSuccessScreen = mSkipSuccessScreen;
    }

    public void setTransaction(Transaction transaction) {
        this.mTransaction = transaction;
    }

    public String getMerchantCode() {
        return mMerchantCode;
    }

    public void setMerchantCode(String pMerchantCode) {
        this.mMerchantCode = pMerchantCode;
    }

    public String getCustomerPhone() {
        return mCustomerPhone;
    }

    public void setCustomerPhone(String pCustomerPhone) {
        this.mCustomerPhone = pCustomerPhone;
    }

    public void setSignature(JSONObject pSignature) {
        this.mSignature = pSignature;
    }

    public JSONObject getSignature() {
        return mSignature;
    }

    public int getCount() {
        return mOrderPad.size();
    }

    /**
     * Counts units, not lines: lines with quantities 3 and 1 give 4 here while getCount() gives 2.
     */
    public int getTotalItemCount() {
        int count = 0;
        for (ProductOrderItem item : mOrderPad) {
            count += item.getQuantity();
        }
        return count;
    }


    /**
     * Matches by product id only, so quantities on every price index of the same product are added
     * together.
     */
    public int getCount(kcProduct pProduct) {
        int count = 0;
        for (ProductOrderItem item : mOrderPad) {
            count = count + ((pProduct.getId() == item.getProduct().getId()) ? item.getQuantity() : 0);
        }
        return count;
    }

    /**
     * All four amounts are rounded in the constructor to the local number of decimal places, so
     * the getters never return unrounded values.
     */
    public static class kcAmountDetails {
        private final double mGrossAmount;
        private final double mSubTotalAmount;
        private final double mTaxAmount;
        private final double mTipAmount;

        public kcAmountDetails(double grossAmount, double subTotalAmount, double taxAmount, double tipAmount) {
            this(grossAmount, subTotalAmount, taxAmount, tipAmount, LocalMoneyFormatUtils.getDecimalPlaces());
        }

        private kcAmountDetails(double grossAmount, double subTotalAmount, double taxAmount, double tipAmount, int fractionDigits) {
            mGrossAmount = LocalMoneyFormatUtils.roundAmount(grossAmount, fractionDigits);
            mSubTotalAmount = LocalMoneyFormatUtils.roundAmount(subTotalAmount, fractionDigits);
            mTaxAmount = LocalMoneyFormatUtils.roundAmount(taxAmount, fractionDigits);
            mTipAmount = LocalMoneyFormatUtils.roundAmount(tipAmount, fractionDigits);
        }

        public double grossAmount() {
            return mGrossAmount;
        }

        public double subTotalAmount() {
            return mSubTotalAmount;
        }

        public double taxAmount() {
            return mTaxAmount;
        }

        public double tipAmount() {
            return mTipAmount;
        }

        /**
         * Adds the already rounded gross and tip without rounding the sum again.
         */
        public double totalAmount() {
            return grossAmount() + tipAmount();
        }
    }

    public String formatAmount(double amount) {
        return LocalMoneyFormatUtils.formatAmount(amount, getCurrency());
    }

    public String getCurrency() {
        return mUserModel.getServerCurrencyCode();
    }

    public void setTipAmount(double pTipAmount) {
        // Listeners are notified only when the value actually differs, so setting the same tip
        // twice sends one event.
        if (this.mTipAmount != pTipAmount) {
            this.mTipAmount = pTipAmount;
            this.sendOrderUpdateEvent();
        }
    }

    public boolean isOrderFromTerminalMode() {
        // Terminal mode means the pad holds exactly one line and its product has VAT id -1.
        return mOrderPad.size() == 1 && mOrderPad.get(0).getProduct().getVatId() == -1;
    }

    public double getGrossAmount() {
        return calculateAmounts().grossAmount();
    }

    public String getGross() {
        double amount = calculateAmounts().grossAmount();
        return LocalMoneyFormatUtils.formatAmount(amount, getCurrency());
    }

    /**
     * Groups lines by VAT id so that each rate is applied to its own items, then adds the per-rate
     * figures into one total and one tax amount.
     */
    public kcAmountDetails calculateAmounts() {
        //categorize order items by their VAT ids
        Map<Integer, List<ProductOrderItem>> vatRateItems = new HashMap<>();
        for (ProductOrderItem item : mOrderPad) {
            int vatId = item.getProduct().getVatId();

            List<ProductOrderItem> rateItems = vatRateItems.get(vatId);
            if (rateItems == null) {
                rateItems = new ArrayList<>();
                vatRateItems.put(vatId, rateItems);
            }

            rateItems.add(item);
        }

        //for each VAT rate, then calculate gross and net values
        double fullTotal = 0;
        double fullTax = 0;
        for (Map.Entry<Integer, List<ProductOrderItem>> entry : vatRateItems.entrySet()) {
            int vatId = entry.getKey();
            // Every VAT id present on the pad must resolve to an entity here, since getRateValue()
            // is called on the result without a check.
            double vatRate = mUserModel.getVatsModel().getEntity(vatId).getRateValue();

            double itemsNetTotal = 0;
            double itemsGrossTotal = 0;

            for (ProductOrderItem item : entry.getValue()) {
                double itemNetTotal = item.getNetBalance();
                double itemGrossTotal = kcPrice.calculateGrossPrice(itemNetTotal, vatRate);
                itemsNetTotal += itemNetTotal;
                itemsGrossTotal += itemGrossTotal;
            }

            // Tax is the unrounded gross sum minus the rounded net sum, so the net rounding is
            // absorbed into the tax. Example with two decimals: net 10.004 rounds to 10.00 and
            // gross 12.0048 gives tax 2.0048; the details then hold gross 12.00, subtotal 10.00
            // and tax 2.00.
            double taxForVat = itemsGrossTotal - LocalMoneyFormatUtils.roundAmount(itemsNetTotal);
            fullTax = fullTax + taxForVat;
            fullTotal += itemsGrossTotal;
        }

        // The tip is passed through as stored and is not part of gross; only totalAmount() adds
        // it.
        return new kcAmountDetails(fullTotal, fullTotal - fullTax, fullTax, mTipAmount);
    }

    public void setCardInfo(CardReaderDevice.CardInfo cardInfo) {
        mCardInfo = cardInfo;
    }

    public CardReaderDevice.CardInfo getCardInfo() {
        return mCardInfo;
    }

    /**
     * Clears the card, signature and phone, but leaves the order lines, tip and ids as they are.
     */
    public void clearCardAndCustomerData() {
        setCardInfo(null);
        setSignature(null);
        setCustomerPhone(null);
    }

    private void resetClientUniqueTransactionId() {
        mClientUniqueTransactionId = UUID.randomUUID().toString();
    }

    /**
     * When a tip was set, setTipAmount(0) sends one update and the final call sends another, so
     * listeners can receive two events for a single clear.
     */
    public void clearOrderPad() {
        mOrderPad.clear();
        setTipAmount(0d);
        clearCardAndCustomerData();
        mCustomItemId = 0;
        mPaymentType = - 1;
        resetClientUniqueTransactionId();
        resetPassThroughParams();
        sendOrderUpdateEvent();
    }

    /**
     * Starts a new payment attempt on the same order: the pad and tip stay, a new client unique id
     * is issued and no update event is sent.
     */
    public void resetTransactionDetails() {
        mPaymentType = - 1;
        clearCardAndCustomerData();
        resetClientUniqueTransactionId();
        resetPassThroughParams();
    }

    /**
     * Sets the transaction unique id to null, whereas the constructor starts it as an empty
     * string, so callers of getTransactionId() must handle both.
     */
    public void resetServerTransactionDetails() {
        mServerTransactionId = null;
        mTransactionCode = null;
        mTransaction = null;
        mTransactionUniqueId = null;
    }

    public ProductOrderItem getOrderItem(int position) {
        return mOrderPad.get(position);
    }

    /**
     * Returns the first line whose product id and price index both match, or null when there is
     * none or the product is null.
     */
    private ProductOrderItem getOrderItem(kcProduct pProduct, int pPrice_index) {
        if (pProduct != null) {
            ProductOrderItem poi = null;
            for (ProductOrderItem item : mOrderPad) {
                if (item.equals(pProduct, pPrice_index)) {
                    poi = item;
                    break;
                }
            }
            return poi;
        }
        return null;
    }

    public void addOrderItem(kcProduct pProduct, int pPrice_index) {
        addOrderItem(pProduct, pPrice_index, 1);
    }

    // add or remove a quantity to a product
    public boolean addOrderItem(kcProduct pProduct, int pPrice_index, int pQuantity) {
        int i;
        boolean found = false;

        // The custom product object itself is given a new negative id on every call, before the
        // lookup below runs.
        if (pProduct.isCustomItem())
            pProduct.setId(--mCustomItemId);

        ProductOrderItem pi = getOrderItem(pProduct, pPrice_index);

        if (pQuantity < 0) {
            if (pi != null) {
                // Example: with quantity 2, a change of -3 gives max(0, -1) = 0 and removes the
                // line, while -1 leaves quantity 1.
                if (Math.max(0, pi.getQuantity() + pQuantity) == 0) {
                    // we decremented till the quantity was equal to zero, we remove the element from the order
                    for (i = mOrderPad.size() - 1; i >= 0 && !found; --i) {
                        if (mOrderPad.get(i).equals(pProduct, pPrice_index)) {
                            mOrderPad.remove(i);
                            found = true;
                        }
                    }
                } else {
                    pi.addQuantity(pQuantity);
                }
            }
        } else {
            // A new line starts at quantity 0 and receives pQuantity here, so a call with 0 leaves
            // a zero-quantity line on the pad.
            if (pi == null) {
                pi = new ProductOrderItem(pProduct, pPrice_index);
                mOrderPad.add(pi);
            }
            pi.addQuantity(pQuantity);
        }

        // Sent on every call, even when a negative quantity found no matching line.
        this.sendOrderUpdateEvent();
        return found;
    }

    /**
     * Builds the price id and quantity list for non-custom lines with a positive quantity, and
     * returns null rather than an empty array when there are none.
     */
    public Object getJsonPriceIds() {
        JSONArray jsonObject = null;
        for (ProductOrderItem itm : mOrderPad) {
            int qty = itm.getQuantity();
            if (qty > 0 && !itm.getProduct().isCustomItem()) {
                JSONObject item = new JSONObject();
                jsonUtil.setInt(item, "id", itm.getPriceId());
                jsonUtil.setInt(item, "quantity", qty);
                if (jsonObject == null) {
                    jsonObject = new JSONArray();
                }
                jsonObject.put(item);
            }
        }
        return jsonObject;
    }

    /**
     * Covers only custom items with a positive quantity; the amount is the net balance of price
     * index 0 in the five-digit backend format, and vat_id is left out when it is 0 or -1.
     */
    public Object getJsonCustomItems() {
        JSONArray jsonObject = null;
        for (ProductOrderItem itm : mOrderPad) {
            int qty = itm.getQuantity();
            if (qty > 0) {
                kcProduct p = itm.getProduct();
                if (p.isCustomItem()) {
                    JSONObject item = new JSONObject();
                    jsonUtil.setString(item, "title", p.getTitle());
                    jsonUtil.setString(item, "amount", BackendMoneyFormatUtils.getStandard5DigitNF().format(p.getNetBalance(0)));
                    if (p.getVatId() != 0 && p.getVatId() != -1) {
                        jsonUtil.setInt(item, "vat_id", p.getVatId());
                    }
                    jsonUtil.setInt(item, "quantity", qty);

                    if (jsonObject == null) {
                        jsonObject = new JSONArray();
                    }
                    jsonObject.put(item);
                }
            }
        }
        return jsonObject;
    }

    public static class kcEventUpdate extends kcModelEvent {
        public kcEventUpdate() {
            super(null);
        }
    }

    /**
     * Notifies both the legacy dispatcher listeners and subscribers on the CoreState bus, so each
     * update reaches both channels.
     */
    private void sendOrderUpdateEvent() {
        sendEvent(new kcEventUpdate());
        CoreState.getBus().post(new OrderUpdatedEvent());
    }

    /**
     * A line is identified by its product id and price index; the quantity is the only mutable
     * part.
     */
    public static class ProductOrderItem {

        private final kcProduct mProduct;
        private final int mPriceIndex;
        private int mQuantity;

        public ProductOrderItem(kcProduct product, int priceIndex) {
            this.mProduct = product;
            this.mPriceIndex = priceIndex;
        }

        /**
         * Unit net balance at this line's price index times the quantity; calculateAmounts uses it
         * before VAT.
         */
        double getNetBalance() {
            return mProduct.getNetBalance(mPriceIndex) * mQuantity;
        }

        public String getLabel() {
            return mProduct.getPriceLabelOnly(mPriceIndex);
        }

        public int getPriceId() {
            return mProduct.getPriceIdFrom(mPriceIndex);
        }

        public kcProduct getProduct() {
            return mProduct;
        }

        public int getPriceIndex() {
            return mPriceIndex;
        }

        public int getQuantity() {
            return mQuantity;
        }

        public void addQuantity(int p_q) {
            this.mQuantity += p_q;
        }

        /**
         * Overloads rather than overrides Object.equals, so lists and maps that use equals(Object)
         * do not use this comparison.
         */
        public boolean equals(kcProduct pProduct, int pPrice_index) {
            return (pPrice_index == mPriceIndex && pProduct.getId() == getProduct().getId());
        }

    }

    /**
     * Merges the map into the current params, creating them first if they were reset.
     */
    public void addPassThroughParams(Map<String, Object> map) {
        getPassThroughParams().put(map);
    }

    public Params getPassThroughParams() {
        if(mPassThroughParams == null) {
            mPassThroughParams = new Params();
        }
        return mPassThroughParams;
    }

    private void setPassThroughParams(Params passThroughParams) {
        mPassThroughParams = passThroughParams;
    }

    /**
     * The next getPassThroughParams call then creates an empty Params.
     */
    public void resetPassThroughParams() {
        setPassThroughParams(null);
    }
}
