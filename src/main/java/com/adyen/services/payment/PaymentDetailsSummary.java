package com.adyen.services.payment;

import com.adyen.util.NameValuePair;

import java.util.List;

/** Payment details that can list themselves for display, masked where needed. */
public interface PaymentDetailsSummary {

	List<NameValuePair> createSummary();
}
