/*
 * Describes what a button or screen should do: an Action such as calling an API, opening a screen
 * or dismissing, with the method, API, endpoint, target screen ref and parameters it needs. Static
 * factories build API-call directives, and three shared constants hold preset gateway directives.
 * getParamsAsBundle copies the params map into an Android Bundle for passing to screens. Setters
 * are protected, so outside the package or subclasses only the getters are reachable.
 */
package com.fenvevo.merchant.serverdriven.model;

import android.os.Bundle;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.Map;

public class Directive implements Serializable {
    private Method method;
    private Action action;
    private String screenRef;
    private String endpoint;
    private Map<String,Object> params;
    private Map<String,Object> passThroughParams;
    private Api api;
    /**
     * Each constant is one shared instance built once at class load, so every user of a constant
     * sees the same object.
     */
    public static final  Directive SEND_TXGW_CHECKOUT = createTxGwCheckoutDirective();
    /**
     * Built with the TXGW API and a fixed endpoint but no Method, so getMethod returns null for
     * it.
     */
    public static final Directive SEND_TXGW_P11_PAYMENT = createAdyenTxGwDirective();
    /**
     * Sets only the action and the TXGW_ECOM_READER API; the method and endpoint stay null.
     */
    public static final Directive SEND_ECOM_TXGW_REQUEST = createEcomTxGwDirective();

    /**
     * Same as the three-argument form with a null endpoint.
     */
    public static Directive createForApiCall(Api api, Method method){
        return createForApiCall(api, method, null);
    }

    /**
     * Always sets the action to API_CALL; the screen ref and both param maps stay null.
     */
    public static Directive createForApiCall(Api api, Method method, @Nullable String endpoint){
        Directive directive = new Directive();
        directive.setAction(Action.API_CALL);
        directive.setEndpoint(endpoint);
        directive.setMethod(method);
        directive.setApi(api);
        return directive;
    }

    public Api getApi() {
        return api;
    }

    public enum Method{
        MERCHANT_TUTORIAL_UPDATE,
        GET_TRANSACTION_STATUS,
        CHECKOUT,
        CANCEL_CHECKOUT,
        REQUEST_RECEIPT,
        SELECT_APP,
        MANUAL_ENTRY,
    }

    public enum Action{
        API_CALL,
        OPEN_SCREEN,
        OPEN_STATIC_SCREEN,
        DISMISS,
        EMV_USER_INPUT,
    }

    public enum Api{
        TRIANGLE,
        TXGW,
        TXGW_ECOM_READER,
        TXGW_ADYEN_PAYMENT,
        TXGW_PINPLUS_READER,
        TXGW_MANUAL_ENTRY,
        TXGW_READER_FW,
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Returns null when params is null, and an empty Bundle for an empty map. Each value is cast
     * to Serializable, so a non-serializable value throws ClassCastException, while a null value
     * is stored as null. For example, {"amount": 5} becomes a Bundle whose "amount" key holds the
     * Integer 5.
     */
    public Bundle getParamsAsBundle() {
        if (params == null) {
            return null;
        } else {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                bundle.putSerializable(entry.getKey(), (Serializable) entry.getValue());
            }
            return bundle;
        }
    }

    public Action getAction() {
        return action;
    }

    public String getScreenRef() {
        return screenRef;
    }

    public Method getMethod() {
        return method;
    }

    /**
     * These parameters have no setter here and are not copied by getParamsAsBundle.
     */
    public Map<String, Object> getPassThroughParams() {
        return passThroughParams;
    }

    public String getEndpoint() {
        return endpoint;
    }

    protected void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    protected void setAction(Action action) {
        this.action = action;
    }

    protected void setMethod(Method method) {
        this.method = method;
    }

    protected void setParams(Map<String, Object> params) {
        this.params = params;
    }

    protected void setScreenRef(String screenRef) {
        this.screenRef = screenRef;
    }

    protected void setApi(Api api) {
        this.api = api;
    }

    private static Directive createTxGwCheckoutDirective() {
        Directive directive = new Directive();
        directive.setAction(Action.API_CALL);
        directive.setApi(Api.TXGW);
        directive.setMethod(Method.CHECKOUT);
        directive.setEndpoint("/api/checkout/v0");
        return directive;
    }

    private static Directive createAdyenTxGwDirective() {
        Directive directive = new Directive();
        directive.setAction(Action.API_CALL);
        directive.setApi(Api.TXGW);
        directive.setEndpoint("/api/payment/miura-adyen/v0");
        return directive;
    }

    private static Directive createEcomTxGwDirective() {
        Directive directive = new Directive();
        directive.setAction(Action.API_CALL);
        directive.setApi(Api.TXGW_ECOM_READER);
        return directive;
    }

    /**
     * Prints only the action and screen ref, so directives that differ in method, API, endpoint or
     * params can print the same.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Directive{");
        sb.append("action='").append(action).append('\'');
        sb.append(", screenRef='").append(screenRef).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
