/*
 * Keeps the amount as a whole count of the currency's smallest unit and derives the shown text
 * from that count, so typed digits never pass through floating-point sums. Every change to the
 * count or the currency goes through updateText, which formats the amount and then calls fitText.
 * fitText shrinks the text size until the string fits the padded width, and size changes refit it
 * too. The scale factor comes from the currency's minimum fraction digits, so getAmount and
 * setAmount depend on the currency set at that moment.
 */
package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.fenvevo.merchant.util.LocalMoneyFormatUtils;
import com.fenvevo.merchant.util.MathUtils;

/**
 * Amount display of the keypad. Digits enter from the right, smallest unit first, and the text
 * shrinks to fit the width.
 */
public class TerminalMoneyTextView extends TextView {

    /**
     * Largest amount in the currency's smallest unit, e.g. 999999.99 for two decimals.
     */
    private static final long MAX_UNITS = 99999999L;

    private String mCurrency;
    private long mUnits;
    /**
     * Upper bound for the text size in px, first taken from the layout's text size; fitText only
     * ever scales down from it.
     */
    private float mMaxTextSize;

    public TerminalMoneyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
        setSingleLine();
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
        updateText();
    }

    public void setMaxTextSize(int px) {
        mMaxTextSize = px;
        fitText();
    }

    /**
     * @return false when the amount is full and the digit was not added.
     */
    public boolean addDigit(int digit) {
        // Checked before the shift, so the count never exceeds MAX_UNITS and cannot overflow: 1234
        // plus digit 5 becomes 12345, while at 99999999 any digit is refused and nothing changes.
        if (mUnits * 10 + digit > MAX_UNITS) {
            return false;
        }
        mUnits = mUnits * 10 + digit;
        updateText();
        return true;
    }

    public void deleteDigit() {
        // Integer division drops the last digit, so 12345 becomes 1234 and 0 stays 0.
        mUnits /= 10;
        updateText();
    }

    public boolean isEmpty() {
        return mUnits == 0;
    }

    public double getAmount() {
        // If the factor is 100, then 12345 units give 123.45.
        return mUnits / getFactor();
    }

    public void setAmount(double amount) {
        // Rounding to the nearest unit lets 0.29, which a double cannot hold exactly, land on 29
        // units with factor 100 instead of 28.
        mUnits = Math.round(amount * getFactor());
        updateText();
    }

    public void clear() {
        mUnits = 0;
        updateText();
    }

    private double getFactor() {
        return MathUtils.getFactor(LocalMoneyFormatUtils.getNF(mCurrency).getMinimumFractionDigits());
    }

    private void updateText() {
        setText(LocalMoneyFormatUtils.formatAmount(getAmount(), mCurrency));
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText();
    }

    private void fitText() {
        // Measured at the maximum size on a copy of the paint, so measuring does not change the
        // view's own paint.
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        Paint paint = new Paint(getPaint());
        paint.setTextSize(mMaxTextSize);
        float width = paint.measureText(getText().toString());
        // Width grows linearly with size, so max times available over width just fits. Text 300 px
        // wide at 60 px in 200 px gets 40 px. Before layout the available width is not positive,
        // so the maximum is kept.
        float size = available > 0 && width > available ? mMaxTextSize * available / width : mMaxTextSize;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
