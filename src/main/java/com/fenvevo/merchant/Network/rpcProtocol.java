/*
 * Holds the wire constants shared by the JSON-RPC layer: setting names, endpoint paths, the
 * JSON-RPC envelope keys and version, request and response attribute names, payment type codes,
 * target and method names, and error codes. As members of an interface, every field is implicitly
 * public, static and final, so implementers and static imports see them as compile-time constants.
 * rpcManager reads the access-token error codes to decide when to force a new login.
 */
package com.fenvevo.merchant.Network;

/**
 * basic rpc structure
 */
public interface rpcProtocol {
    /**
     * A single declaration separated by commas, so every name down to kAttr_AccessToken is a
     * String; several names share one wire value, for example kAttr_id, kAttr_Product_id and kId
     * are all id, and kAttr_accesstoken and kAttr_AccessToken are both accesstoken, so changing a
     * key on the wire means changing each alias.
     */
    String SETTINGS = "settings",
            SETTINGS_INCLUDE_VAT = "include_vat",
            SETTINGS_CASH_PAYMENT = "cash_payment",
            SETTINGS_MOBILE_PAYMENT = "mobile_payment",
            SETTINGS_READER_PAYMENT = "reader_payment",
            SETTINGS_ADVANCED_MODE = "advanced_mode",
            SETTINGS_CHECKOUT_PREFERENCE_ID = "checkout_preference_id",
            SETTING_TIPPING = "tipping",
            SETTING_TIP_RATES = "tip_rates",

    CHECKOUT_ENDPOINT_PATH = "/api/checkout/v0",
            ADYEN_PAYMENT_ENDPOINT_PATH = "/api/payment/miura-adyen/v0",

    kJsonRpcVersion = "2.0",

    kAttr_accesstoken = "accesstoken",
            kAttr_color = "color_id",
            kAttr_horizontal_accuracy = "horizontal_accuracy",
            kAttr_id = "id",
            kAttr_image_url = "image_url",
            kAttr_latitude = "lat",
            kAttr_locale = "locale",
            kAttr_location = "location",
            kAttr_longitude = "lon",
            kAttr_price = "price",
            kAttr_prices = "prices",
            kAttr_product_id = "product_id",
            kAttr_session_id = "session_id",
            kAttr_time_stamp = "time_stamp",
            kAttr_title = "title",
            kAttr_tx_id = "tx_id",
            kAtt_screens = "screens",
            kAttr_Product = "product",
            kAttr_Product_color = "color_id",
            kAttr_Product_image_url = "image_url",
            kAttr_Product_title = "title",
            kAttr_Product_subtitle = "subtitle",
            kAttr_Product_id = "id",
            kAttr_Product_vat_id = "vat_id",
            kAttr_Product_shelf_id = "shelf_id",
            kAttr_Price_net = "net",
            kAttr_Price_description = "description",
            kAttr_subtitle = "subtitle",
            kAttr_PurchasedProduct_title = "title",
            kAttr_PurchasedProduct_color = "color_id",
            kAttr_PurchasedProduct_price = "price",
            kAttr_PurchasedProduct_vat = "vat",
            kAttr_PurchasedProduct_quantity = "quantity",
            kAttr_PurchasedProduct_price_label = "price_label",
            kAttr_Shelf = "shelf",
            kAttr_Shelf_name = "name",
            kAttr_Shelf_order = "order",
            kAttr_ShelfId = "shelfId",
            kAttr_Result = "result",
            kAttr_Vat_description = "description",
            kAttr_Vat_rate = "rate",
            kAttr_Transaction = "transaction",
            kAttr_Transaction_transaction_id = "transaction_id",
            kAttr_Transaction_amount = "amount",
            kAttr_Transaction_merchant_code = "merchant_code",
            kAttr_Transaction_status = "status",
            kAttr_Transaction_tx_info = "info",
            kAttr_Transaction_tx_code = "tx_code",
            kAttr_Transaction_transaction_code = "transaction_code",
            kAttr_Transaction_server_transaction_id = "server_transaction_id",
            kAttr_Transaction_client_transaction_id = "client_transaction_id",
            kAttr_Login_username = "username",
            kAttr_Login_password = "password",
            kAttr_Login_locale = "locale",
            kAttr_Login_sdk_key = "sdk_key",
            kAttr_Login_language = "language",
            kAttr_Log_Level = "log_level",
            kAttr_Log_Message = "message",
            kAttr_Dashboard_OTP = "otpToken",
            kAttr_Error = "error",
            kAttr_Identifier = "identifier",

    kId = "id",
            kJsonRpc = "jsonrpc",

    kMethod = "method",
            kParams = "params",
            kAttr_buttons_pressed = "buttons_pressed",
            kAttr_AccessToken = "accesstoken";

    /**
     * Payment type codes are sparse, with nothing between 4 and 8, so compare them by value and
     * never treat them as ordinals or array indexes.
     */
    int PAYMENT_TYPE_CASH = 1;
    int PAYMENT_TYPE_CC_SIGNATURE = 2;
    int PAYMENT_TYPE_CC = 3;
    int PAYMENT_TYPE_ELV = 4;
    int PAYMENT_TYPE_CC_CUSTOMER_ENTERED = 8;
    int PAYMENT_TYPE_MANUAL_ENTRY = 9;
    int PAYMENT_TYPE_EMV = 10;

    String sTarget_auth = "auth";
    String sTarget_payment = "payment";
    String sTarget_manual_entry = "manual_entry";
    String sTarget_product = "product";
    String sTarget_shelf = "shelf";
    String sTarget_common = "common";
    String sTarget_upload = "upload";
    String sTarget_transactions = "transactions";
    String sTarget_user = "user";
    String sTarget_reader = "reader";
    
    String sMethod_checkout = "checkout",
            sMethod_login = "login";

    /**
     * -32010 lies in the range JSON-RPC 2.0 reserves for implementation-defined server errors,
     * while the payment error code below shares the value 10 with PAYMENT_TYPE_EMV, so the two
     * groups must not be mixed when codes are compared.
     */
    int RPC_ERROR_INVALID_PASSWORD_REFUND = -32010,

    PAYMENT_ERROR_INVALID_AFFILIATE_CREDENTIALS = 10;

    /**
     * general errors
     */
    public static final int ERR_USER_ACCESS_TOKEN_INVALID = 1;
    /**
     * Codes 1 to 3 are the ones rpcManager.isAccessTokenInvalid treats as a bad token when the
     * endpoint is general; 8 and 515 are not checked there.
     */
    public static final int ERR_USER_ACCESS_TOKEN_EXPIRED = 2;
    public static final int ERR_USER_ACCESS_TOKEN_MISSING = 3;
    public static final int ERR_USER_ACCESS_OUTDATED_APP = 8;
    public static final int ERR_SERVER_MAINTENANCE = 515;
}
