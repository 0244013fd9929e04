package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.Button;

import com.fenvevo.merchant.R;

/**
 * Button whose background can be tinted with a colour.
 */
public class ColouredButton extends Button {

    /**
     * Sentinel for "no colour given in XML". A colour attribute equal to this value is ignored,
     * and the background is left untinted.
     */
    private final static int NONSENSICAL_COLOUR = 0x654321;

    public ColouredButton(Context context) {
        super(context);
    }

    public ColouredButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Get the colour the user desires via the xml.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColouredButton, 0, 0);
        int colour = a.getColor(R.styleable.ColouredButton_colour, NONSENSICAL_COLOUR);
        a.recycle();

        if (colour != NONSENSICAL_COLOUR) {
            setColour(colour);
        }
    }

    /**
     * Set the colour of the button.
     *
     * @param colour The new colour of the buttons background.
     */
    public void setColour(int colour) {
        // SRC_ATOP tints only the opaque pixels of the background, so its shape and corners are
        // kept.
        getBackground().setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
    }
}
