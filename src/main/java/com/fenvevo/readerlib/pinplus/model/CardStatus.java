package com.fenvevo.readerlib.pinplus.model;

/**
 * Reply to the card status command, framed: STX LEN(2) SQN MODULE CMD STATUS(2) STATE. The state
 * byte carries a bit for a chip card in the slot and one for a card that does not answer.
 */
public class CardStatus {

    private static final int STATUS_POSITION = 6;
    private static final int STATE_POSITION = 8;
    private static final int CHIP_CARD_PRESENT = 0x01;
    private static final int CARD_MUTE = 0x02;

    private final byte[] mBytes;

    public CardStatus(byte[] framedResponse) {
        mBytes = framedResponse;
    }

    public boolean isResponseStatusOk() {
        return mBytes.length > STATUS_POSITION + 1 && mBytes[STATUS_POSITION] == 0 && mBytes[STATUS_POSITION + 1] == 0;
    }

    public boolean isChipCardAvailable() {
        return hasState(CHIP_CARD_PRESENT);
    }

    public boolean isCardMute() {
        return hasState(CARD_MUTE);
    }

    /**
     * The state byte is read only from a successful reply that has one, i.e. more than STX, header,
     * status, CRC and ETX.
     */
    private boolean hasState(int flag) {
        return isResponseStatusOk() && mBytes.length > STATE_POSITION + 3 && (mBytes[STATE_POSITION] & flag) != 0;
    }
}
