/*
 * Square-fitted progress ring drawn entirely in onDraw. setProgress clamps the value and requests
 * a redraw. Each draw paints a full light-grey track, then a highlight arc whose sweep is
 * proportional to the progress, then the number with a percent sign centred in the ring. All sizes
 * derive from the smaller view side.
 */
package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.fenvevo.merchant.R;

/**
 * Ring that fills clockwise from the top with the progress (0 to 100), shown as a percentage in
 * its middle.
 */
public class CircleProgress extends View {

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mProgress;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        // 6 dp stroke, converted to pixels with the screen density.
        mRingPaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        mTextPaint.setColor(ContextCompat.getColor(context, R.color.sumup_dark_grey));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        // Clamped to 0..100, so 150 draws as 100 and -5 as 0.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by half the stroke keeps the outer edge of the ring inside the view.
        float inset = mRingPaint.getStrokeWidth() / 2;
        // Using the smaller side keeps the ring round, anchored at the top-left corner.
        float size = Math.min(getWidth(), getHeight());
        mBounds.set(inset, inset, size - inset, size - inset);
        mRingPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mBounds, 0, 360, false, mRingPaint);
        mRingPaint.setColor(ContextCompat.getColor(getContext(), R.color.sumup_highlight));
        // -90 degrees is the top; each percent adds 3.6 degrees, so 25 sweeps 90 degrees to the
        // right side.
        canvas.drawArc(mBounds, -90, mProgress * 3.6f, false, mRingPaint);
        mTextPaint.setTextSize(size / 4);
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // until the glyphs sit vertically centred.
        canvas.drawText(mProgress + "%", size / 2, size / 2 - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
    }
}
