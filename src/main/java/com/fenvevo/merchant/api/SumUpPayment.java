package com.fenvevo.merchant.api;

import android.util.Log;

import java.util.HashMap;

/**
 * Container object for the information required to make a payment in the SumUp app.
 * This data class is immutable and can be accessed only after building with {@link Builder}
 * use {@link #builder(String, double, Currency)} to prepare a mandatory fields.
 */
public final class SumUpPayment {

    /**
     * This is the log tag for the builder's warnings, such as an over-long foreign transaction id.
     */
    public static final String TAG = "SumUpPayment";

    /**
     * The supported currencies.
     */
    public enum Currency {
        /**
         * Each code is identical to the constant's name, e.g. EUR maps to "EUR".
         */
        BRL("BRL"), CHF("CHF"), EUR("EUR"), GBP("GBP"), PLN("PLN"), SEK("SEK"), USD("USD");

        private final String isoCode;

        Currency(String isoCode) {
            this.isoCode = isoCode;
        }

        /**
         * @return ISO 4217 3-letter currency code
         */
        public final String getIsoCode() {
            return isoCode;
        }
    }

    private String mAffiliateKey;
    private String mAccessToken;
    private String mForeignTransactionId;
    private Currency mCurrency;
    /**
     * The amount is boxed so the no-arg builder can leave it null, which is how build() detects a
     * missing amount.
     */
    private Double mProductAmount;
    private String mProductTitle;
    private String mReceiptPhoneNumber;
    private String mReceiptEmailAddress;
    private HashMap<String, String> mAdditionalInfo;
    /**
     * This is null when skipSuccessScreen() was never called, and true otherwise. It is never
     * false.
     */
    private Boolean mIsSkipSuccess;
    /**
     * The tip is null unless tipAmount() was called. It is not validated, and any value including
     * 0 or a negative is kept.
     */
    private Double mTipAmount;

    /**
     * @return The instance of payment builder.
     */
    public static Builder builder(String affiliateKey, double amount, Currency currency) {
        // The amount is a primitive, so it can never be null here. A value of 0 still fails in
        // build().
        return new Builder(affiliateKey, amount, currency);
    }

    /**
     * @return The instance of payment builder.
     */
    public static Builder builder() {
        // All three mandatory fields start as null. build() throws until affiliateKey, currency
        // and productAmount are all set.
        return new Builder();
    }

    /**
     * The constructor is private, building is allowed only using {@link Builder}.
     */
    private SumUpPayment(Builder builder) {
        mAffiliateKey = builder.mAffiliateKey;
        mAccessToken = builder.mAccessToken;
        mCurrency = builder.mCurrency;
        mProductAmount = builder.mProductAmount;
        mTipAmount = builder.mTipAmount;
        mForeignTransactionId = builder.mForeignTransactionId;
        mProductTitle = builder.mProductTitle;
        mReceiptPhoneNumber = builder.mReceiptPhoneNumber;
        mReceiptEmailAddress = builder.mReceiptEmailAddress;
        mAdditionalInfo = builder.mAdditionalInfo;
        // The builder's mSkipSuccessScreen is stored under the name mIsSkipSuccess.
        mIsSkipSuccess = builder.mSkipSuccessScreen;
    }

    /**
     * @return the affiliateKey to identify the vendor.
     */
    public final String getAffiliateKey() {
        return mAffiliateKey;
    }

    /**
     * @return the accessToken is used for authorization of the vendor (instead of login data).
     */
    public final String getAccessToken() {
        return mAccessToken;
    }

    /**
     * @return the foreignTransactionId, an optional additional reference to an order or similar.
     */
    public final String getForeignTransactionId() {
        return mForeignTransactionId;
    }

    /**
     * @return the currency of the sold product.
     */
    public final Currency getCurrency() {
        return mCurrency;
    }

    /**
     * @return the cost of the product/order.
     */
    public final Double getProductAmount() {
        return mProductAmount;
    }

    /**
     * @return the tipping amount for the transaction.
     */
    public final Double getTipAmount() {
        return mTipAmount;
    }

    /**
     * @return the displayable title of the product/order.
     */
    public final String getProductTitle() {
        return mProductTitle;
    }

    /**
     * @return the mobile phone number of the recipient to send the SMS receipt to.
     */
    public final String getReceiptPhoneNumber() {
        return mReceiptPhoneNumber;
    }

    /**
     * @return the email address of the recipient to send the email receipt to.
     */
    public final String getReceiptEmailAddress() {
        return mReceiptEmailAddress;
    }

    /**
     * @return the additional information for the transaction, e.g. an order number.
     */
    public final HashMap<String, String> getAdditionalInfo() {
        return mAdditionalInfo;
    }

    /**
     * @return whether the success screen should be skipped, or null if not set.
     */
    public final Boolean isSkipSuccess() {
        return mIsSkipSuccess;
    }

    /**
     * Builder for the payment. Use the builder to instantiate {@link SumUpPayment}
     * with proper parameters.
     */
    public static final class Builder {

        private String mAffiliateKey;
        private String mAccessToken;
        private String mForeignTransactionId;
        private Currency mCurrency;
        private Double mProductAmount;
        private Double mTipAmount;
        private String mProductTitle;
        private String mReceiptPhoneNumber;
        private String mReceiptEmailAddress;
        private HashMap<String, String> mAdditionalInfo;
        private Boolean mSkipSuccessScreen;

        /**
         * Only {@link SumUpPayment} is allowed to instantiate the builder.
         */
        private Builder(String affiliateKey, double amount, Currency currency) {
            mAffiliateKey = affiliateKey;
            // Autoboxing makes mProductAmount non-null from this point, so only the zero check in
            // build() can still reject it.
            mProductAmount = amount;
            mCurrency = currency;
        }

        /**
         * Only {@link SumUpPayment} is allowed to instantiate the builder.
         */
        private Builder() {
        }

        /**
         * Builds the payment from the given parameters.
         *
         * @return {@link SumUpPayment} or throws IllegalArgumentException if invalid arguments are provided.
         */
        public final SumUpPayment build() {
            // The checks run in this order, so the first missing field decides which exception
            // message is thrown.
            if (mAffiliateKey == null)
                throw new IllegalArgumentException("Affiliate key is mandatory");
            if (mCurrency == null)
                throw new IllegalArgumentException("Currency is mandatory");
            // The null check must come first, because == 0 unboxes the Double and would throw
            // NullPointerException on null. Only null and exactly 0 are rejected; e.g. 0.0 fails
            // but 0.01 passes.
            if (mProductAmount == null || mProductAmount == 0)
                throw new IllegalArgumentException("Invalid amount");

            return new SumUpPayment(this);
        }

        /**
         * @param affiliateKey the affiliateKey to identify the vendor.
         * @return reference to the current builder to allow command chaining.
         */
        public final Builder affiliateKey(String affiliateKey) {
            mAffiliateKey = affiliateKey;
            return Builder.this;
        }

        /**
         * @param accessToken the accessToken is used for authorization of the vendor (instead of login data).
         * @return reference to the current builder to allow command chaining.
         */
        public final Builder accessToken(String accessToken) {
            mAccessToken = accessToken;
            return Builder.this;
        }

        /**
         * @param foreignTransactionId an optional additional reference to an order or similar, max 128 characters.
         * @return reference to the current builder to allow command chaining.
         */
        public final Builder foreignTransactionId(String foreignTransactionId) {
            // An id of more than 128 chars is only logged. It is not stored, and any previously
            // set id is kept; e.g. a 129-char id leaves the field as it was and build() still
            // succeeds. A null argument throws NullPointerException at length().
            if (foreignTransactionId.length() > 128) {
                Log.e(TAG, "Foreign transaction id can not exceed 128 chars");
            } else {
                mForeignTransactionId = foreignTransactionId;
            }
            return Builder.this;
        }

        /**
         * @param productTitle the displayable title of the product/order.
         * @return reference to the current builder to allow command chaining.
         */
        public final Builder productTitle(String productTitle) {
            mProductTitle = productTitle;
            return Builder.this;
        }

        /**
         * @param productAmount the cost of the product/order.
         * @return reference to the current builder to allow command chaining.
         */
        public final Builder productAmount(double productAmount) {
            // This overwrites any amount given to builder(String, double, Currency).
            mProductAmount = productAmount;
            return Builder.this;
        }

        /**
         * @param currency the currency of the sold product.
         * @return reference to the current builder to allow command chaining.
         */
        public final Builder currency(Currency currency) {
            mCurrency = currency;
            return Builder.this;
        }

        /**
         * @param tipAmount the tipping amount for the transaction
         * @return reference to the current builder to allow command chaining.
         */
        public final Builder tipAmount(double tipAmount) {
            // A primitive is taken, so once this is called the tip can no longer be null.
            mTipAmount = tipAmount;
            return Builder.this;
        }

        /**
         * @param receiptEmail the email address of the recipient to send the email receipt to.
         * @return reference to the current builder to allow command chaining.
         */
        public final Builder receiptEmail(String receiptEmail) {
            mReceiptEmailAddress = receiptEmail;
            return Builder.this;
        }

        /**
         * @param receiptSMS the mobile phone number of the recipient to send the SMS receipt.
         * @return reference to the current builder to allow command chaining.
         */
        public final Builder receiptSMS(String receiptSMS) {
            mReceiptPhoneNumber = receiptSMS;
            return Builder.this;
        }

        /**
         * @param key   the key string attached to the value (e.g. "order").
         * @param value the value string attached to the key (e.g. "23456").
         * @return reference to the current builder to allow command chaining.
         */
        public final Builder addAdditionalInfo(String key, String value) {
            // The map is created lazily so that getAdditionalInfo() stays null when nothing was
            // added, which keeps the extra out of the payment intent.
            if (mAdditionalInfo == null) {
                mAdditionalInfo = new HashMap<>();
            }
            // A duplicate key replaces the earlier value, e.g. adding "order" twice keeps only the
            // second value.
            mAdditionalInfo.put(key, value);
            return Builder.this;
        }

        /**
         * If this property is invoked, the user does not have to click on the 'complete the payment'
         * button nor press the back button.
         *
         * @return reference to the current builder to allow command chaining.
         */
        public final Builder skipSuccessScreen() {
            // There is no way to set false; leaving this uncalled keeps the value null.
            mSkipSuccessScreen = true;
            return Builder.this;
        }
    }
}
