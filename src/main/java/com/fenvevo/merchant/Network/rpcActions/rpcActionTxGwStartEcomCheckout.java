/*
 * Starts a gateway checkout from a card read: the base adds the checkout app and id with no
 * endpoint, then card data and reader type are added only for the reader types the two helpers
 * recognise. Replies are read as rpcEventEmvServerResponse.
 */
package com.fenvevo.merchant.Network.rpcActions;

import android.util.Base64;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.readerlib.Devices.CardReaderDevice;

public class rpcActionTxGwStartEcomCheckout extends rpcActionTxGwCheckout {
    private static final String READER_TYPE_CHIP = "ecom_chip";

    /**
     * Create a new action which starts the payment on the gateway.
     *
     * @param checkoutResponseData - the basic data about checkout
     * @param readerType reader type
     * @param cardInfo card info object
     */
    public rpcActionTxGwStartEcomCheckout(CheckoutResponseData checkoutResponseData, CardReaderDevice.DeviceType readerType, CardReaderDevice.CardInfo cardInfo) {
        super(null, "start", checkoutResponseData);

        // For TYPE_EMV and TYPE_ECOM the raw card bytes go out as Base64; for any other reader
        // type neither card_detail nor card_reader_type is added.
        String cardData = getEncodedCardData(checkoutResponseData, readerType, cardInfo);
        if (cardData != null) {
            addKV("card_detail", cardData);
        }

        String readerTypeString = getReaderTypeConstant(readerType);
        if (readerTypeString != null) {
            addKV("card_reader_type", readerTypeString);
        }
    }

    @Override
    public Class<? extends rpcEvent> getEventClass() {
        return rpcEventEmvServerResponse.class;
    }

    /**
     * Encodes the data of cardInfo with NO_WRAP so the value has no line breaks; cardInfo is only
     * read for the two chip types, and a null readerType makes the switch throw
     * NullPointerException.
     */
    private static String getEncodedCardData(CheckoutResponseData checkoutResponseData, CardReaderDevice.DeviceType readerType, CardReaderDevice.CardInfo cardInfo) {
        final String cardData;
        switch (readerType) {
            case TYPE_EMV:
            case TYPE_ECOM:
                cardData = Base64.encodeToString(cardInfo.getData(), Base64.NO_WRAP);
                break;
            default:
                cardData = null;
                break;
        }
        return cardData;
    }

    /**
     * Both supported types map to the same "ecom_chip" label.
     */
    private static String getReaderTypeConstant(CardReaderDevice.DeviceType readerType) {
        final String readerTypeString;
        switch (readerType) {
            case TYPE_EMV:
            case TYPE_ECOM:
                readerTypeString = READER_TYPE_CHIP;
                break;
            default:
                readerTypeString = null;
                break;
        }
        return readerTypeString;
    }
}
