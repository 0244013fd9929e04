/*
 * Draws a radio button as one flat segment of a segmented control, replacing the stock drawing
 * entirely: onDraw never calls super.onDraw, so no radio circle appears. It paints the background,
 * a thin divider on the left edge unless the index is 0, the centred label, and a coloured bar
 * along the bottom while checked. The index and highlight colour are set from outside and take
 * effect on the next draw.
 */
package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * Button segment that can be grouped by a segmented button.
 */
public class ButtonSegment extends RadioButton {

    private final String TAG = "ButtonSegment";
    /**
     * Height in pixels of the checked bar; it also sets where the divider stops.
     */
    private final int kHighlightBar_Height = 6;
    private final String kXML_Namespace = "http://schemas.android.com/apk/res/android";
    private final String kXML_Tag_TextSize = "textSize";
    private final String kXML_Tag_TextColor = "textColor";
    private final String kXML_Tag_BackgroundColor = "background";
    private final int kDef_TextSize = 12;
    private final int kDef_BackgroundColor = Color.rgb(233, 234, 234);
    private final int kDef_HighlightColor = Color.rgb(44, 184, 230);
    private final int kDef_TextColor = Color.rgb(102, 117, 133);
    private int _highlightColor = kDef_HighlightColor;
    private int _index = 0;

    public ButtonSegment(Context context) {
        super(context);
        this.setTextSize(kDef_TextSize);
        this.setTextColor(kDef_TextColor);
        this.setBackgroundColor(kDef_BackgroundColor);
    }

    public ButtonSegment(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Falls back to the default size only when the XML gave none, because calling setTextSize
        // here would override the size the superclass already read.
        if (attrs.getAttributeValue(kXML_Namespace, kXML_Tag_TextSize) == null) {
            this.setTextSize(kDef_TextSize);
        }
        // A missing attribute yields the default, e.g. no textColor gives the grey default.
        this.setTextColor(attrs.getAttributeIntValue(kXML_Namespace, kXML_Tag_TextColor, kDef_TextColor));
        this.setBackgroundColor(attrs.getAttributeIntValue(kXML_Namespace, kXML_Tag_BackgroundColor, kDef_BackgroundColor));
    }

    public void setIndex(int index) {
        _index = index;
    }

    public void setHighlightColour(int colour) {
        _highlightColor = colour;
    }

    @Override
    public void onDraw(Canvas canvas) {

        String text = this.getText().toString();

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        getBackground().draw(canvas);

        // Index 0 is the first segment, which has nothing to its left to divide from.
        if (_index != 0) {
            paint.setColor(this.getCurrentTextColor());
            // Runs from y=7 to height minus 7; for a height of 48 that is 7 to 41, ending above
            // the bar.
            canvas.drawLine(0, 7, 0, getHeight() - kHighlightBar_Height - 1, paint);
        }

        //Draw the button text
        Rect textBounds = new Rect();

        paint.setColor(this.getCurrentTextColor());
        paint.setTextSize(this.getTextSize());
        paint.getTextBounds(text, 0, text.length(), textBounds);

        // For a width of 100 and text 40 wide, x is 30.
        int textHorizontalCentering = (this.getWidth() - textBounds.width()) / 2;
        // This y is the text baseline: with height 48 and text bounds 14 high it is 24 + 7 = 31,
        // roughly centring the glyphs.
        int textVerticalCentering = this.getHeight() / 2 + textBounds.height() / 2;

        canvas.drawText(text, textHorizontalCentering, textVerticalCentering, paint);

        //Draw the highlighted bar if selected
        if (this.isChecked()) {
            paint.setColor(_highlightColor);
            // Fills the full width across the bottom 6 pixels, e.g. y 42 to 48 for a height of 48.
            canvas.drawRect(0, this.getHeight() - kHighlightBar_Height, this.getWidth(), this.getHeight(), paint);

        }

    }

}
