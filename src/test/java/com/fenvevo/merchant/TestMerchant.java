package com.fenvevo.merchant;

import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventLogin;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Rule tests' setup: the SDK started and a merchant logged in, as a login answer would leave it.
 */
public final class TestMerchant {

    private TestMerchant() {
    }

    /** Logs in a merchant of the country and currency with the VAT rates given as {id, rate} pairs. */
    public static UserModel logIn(String country, String currency, String vatRates) throws Exception {
        if (CoreState.Instance() == null) {
            CoreState.init(RuntimeEnvironment.getApplication());
        }
        UserModel user = CoreState.Instance().get(UserModel.class);
        user.processLoginEvent(new rpcEventLogin(new JSONObject("{id:'1',result:{accesstoken:'t',"
                + "business:{merchant_code:'M1',country:{iso_code:'" + country + "',currency:{code:'" + currency + "'}}},"
                + "settings:{checkout_preference_id:0,tipping:'unavailable',tip_rates:[]},checkout_preferences:[],"
                + "data:{merchant_vat_rates:" + vatRates + "}}}")));
        OrderModel.reset();
        return user;
    }
}
