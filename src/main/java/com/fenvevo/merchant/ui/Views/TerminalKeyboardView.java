/*
 * Turns the framework keyboard view's key events into calls on one replaceable handler. The
 * constructor installs a listener whose onKey forwards only the primary code and whose other
 * callbacks do nothing. Presses that arrive while no handler is set are dropped.
 */
package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * Keypad of the amount entry screen. Each key press hands its primary code, a KeyEvent key code,
 * to the handler.
 */
public class TerminalKeyboardView extends KeyboardView {

    /**
     * Receives only the primary code; the alternative codes array that onKey gets is not passed
     * on.
     */
    public interface OnPrimaryCodeHandler {
        void perform(int keyCode);
    }

    private OnPrimaryCodeHandler mHandler;

    public TerminalKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Key preview popups are turned off, so a press shows no enlarged key above the keypad.
        setPreviewEnabled(false);
        setOnKeyboardActionListener(new OnKeyboardActionListener() {
            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                if (mHandler != null) {
                    mHandler.perform(primaryCode);
                }
            }

            @Override
            public void onPress(int primaryCode) {
            }

            @Override
            public void onRelease(int primaryCode) {
            }

            @Override
            public void onText(CharSequence text) {
            }

            @Override
            public void swipeLeft() {
            }

            @Override
            public void swipeRight() {
            }

            @Override
            public void swipeDown() {
            }

            @Override
            public void swipeUp() {
            }
        });
    }

    /**
     * Passing null stops forwarding while the keyboard listener itself stays attached.
     */
    public void setOnPrimaryCodeHandler(OnPrimaryCodeHandler handler) {
        mHandler = handler;
    }
}
