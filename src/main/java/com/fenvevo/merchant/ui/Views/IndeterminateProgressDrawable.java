/*
 * Drawable that paints a 270-degree arc whose start angle is driven by a ValueAnimator. Once
 * start() is called, the animator sweeps 0 to 360 over one second, repeating with linear timing.
 * Each update stores the angle in mAngle and calls invalidateSelf, and draw() reads that angle, so
 * the arc turns one full circle per second. stop() cancels the animator, and isRunning reports its
 * state. Until start() is called, the arc stays still at angle 0.
 */
package com.fenvevo.merchant.ui.Views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.fenvevo.merchant.R;

/**
 * Arc that spins for as long as it runs, for progress without a known end.
 */
public class IndeterminateProgressDrawable extends Drawable implements Animatable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();
    /**
     * Shared with draw() only through mAngle, which each animation update overwrites.
     */
    private final ValueAnimator mAnimator = ValueAnimator.ofFloat(0f, 360f);
    private float mAngle;

    private IndeterminateProgressDrawable(Context context) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // 3 dp stroke converted to pixels; the round caps soften both ends of the arc.
        mPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        mPaint.setColor(ContextCompat.getColor(context, R.color.sumup_highlight));
        mAnimator.setDuration(1000);
        // Infinite repeats with a linear interpolator give a constant speed of 360 degrees per
        // 1000 ms.
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAngle = (float) animation.getAnimatedValue();
                // invalidateSelf asks the drawable's callback, normally the hosting view, to
                // redraw, which calls draw() with the new angle.
                invalidateSelf();
            }
        });
    }

    /**
     * The attributes of the hosting view are not used; colour and width are fixed.
     */
    public static IndeterminateProgressDrawable newInstance(Context context, AttributeSet attrs) {
        return new IndeterminateProgressDrawable(context);
    }

    @Override
    public void draw(Canvas canvas) {
        // Insetting the bounds by half the stroke keeps the round caps and edges inside the
        // drawable's bounds.
        float inset = mPaint.getStrokeWidth() / 2;
        mArcBounds.set(getBounds());
        mArcBounds.inset(inset, inset);
        // The 270-degree sweep leaves a 90-degree gap, and that gap is what shows the rotation.
        canvas.drawArc(mArcBounds, mAngle, 270f, false, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because only the arc's pixels are painted, and the rest of the bounds stays
        // see-through.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        mAnimator.start();
    }

    @Override
    public void stop() {
        // cancel() leaves mAngle at its last value, so the arc stays drawn at the position where
        // it stopped.
        mAnimator.cancel();
    }

    @Override
    public boolean isRunning() {
        return mAnimator.isRunning();
    }
}
