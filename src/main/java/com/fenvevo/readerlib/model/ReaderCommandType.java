/*
 * Names the kinds of commands that can be issued to a reader; the constants carry no data or
 * behaviour.
 */
package com.fenvevo.readerlib.model;

public enum ReaderCommandType {
    EnterProtectedMode,
    ProcessMessage,
    StopReader,
    WaitForCard,
    GetCardInfo,
    CardStatus,
    DisplayTextInsertCard,
    DisplayTextPleaseWait,
    DeviceInfo,
    PrepareFileLoad,
    LoadFile,
    Echo,
    UpdateFirmware,
    SetComParams, InitTransaction,
}
