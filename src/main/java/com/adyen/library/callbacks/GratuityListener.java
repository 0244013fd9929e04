/*
 * Hands the app the gratuity amount that was entered.
 */
package com.adyen.library.callbacks;

import com.adyen.services.common.Amount;

public interface GratuityListener {

    void onGratuityEntered(Amount gratuityAmount);
}
