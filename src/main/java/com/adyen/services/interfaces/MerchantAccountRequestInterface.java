package com.adyen.services.interfaces;

/** A request made for one merchant account. */
public interface MerchantAccountRequestInterface {

	String getMerchantAccount();
}
