package com.fenvevo.merchant.api;

/**
 * Container object for the information required to log in.
 * <p>
 * This data class is immutable and can be accessed only after building with {@link Builder}
 */
public final class SumUpLogin {

    /**
     * This field is set once in the constructor and has no setter, which is what makes the object
     * immutable.
     */
    private String mAffiliateKey;

    /**
     * @return The instance of login builder.
     */
    public static Builder builder(String affiliateKey) {
        // A null key is accepted here and only rejected later by build().
        return new Builder(affiliateKey);
    }

    /**
     * The constructor is private, building is allowed only using {@link Builder}.
     */
    private SumUpLogin(Builder builder) {
        mAffiliateKey = builder.mAffiliateKey;
    }

    /**
     * @return the affiliateKey to identify the vendor.
     */
    public final String getAffiliateKey() {
        return mAffiliateKey;
    }

    /**
     * Builder for the login. Use the builder to instantiate {@link SumUpLogin}
     * with proper parameters.
     */
    public static final class Builder {

        private String mAffiliateKey;

        /**
         * Only {@link SumUpLogin} is allowed to instantiate the builder.
         */
        private Builder(String affiliateKey) {
            mAffiliateKey = affiliateKey;
        }

        /**
         * Builds the login from the given parameters.
         *
         * @return {@link SumUpLogin} or throws IllegalArgumentException if invalid arguments are provided.
         */
        public final SumUpLogin build() {
            // Only null is rejected; an empty string passes and is sent as is.
            if (mAffiliateKey == null)
                throw new IllegalArgumentException("Affiliate key is mandatory");

            return new SumUpLogin(this);
        }
    }

}
