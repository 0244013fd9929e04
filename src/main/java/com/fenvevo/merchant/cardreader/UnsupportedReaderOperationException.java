/*
 * Exception naming the expected reader class and the actual one, using "<null reader>" when there
 * is no device. The message is built in the constructor and returned by getMessage.
 */
package com.fenvevo.merchant.cardreader;

import com.fenvevo.readerlib.Devices.CardReaderDevice;

public class UnsupportedReaderOperationException extends Exception {
  private String mMessage;

  public UnsupportedReaderOperationException(CardReaderDevice deviceClass, Class<?> expectedDeviceClass) {
    String actual = deviceClass != null ? deviceClass.getClass().getSimpleName() : "<null reader>";
    mMessage = String.format("Expected %s, but got %s", expectedDeviceClass.getSimpleName(), actual);
  }

  @Override public String getMessage() {
    return mMessage;
  }
}
