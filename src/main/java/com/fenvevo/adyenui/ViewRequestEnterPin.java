/*
 * Inflates the enter-PIN layout and pulses the keypad image's alpha for as long as the view sits
 * in a window. The animator starts in the constructor, is cancelled on detach and is restarted on
 * the next attach.
 */
package com.fenvevo.adyenui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Blinks the keypad of the terminal for as long as the view is shown.
 */
class ViewRequestEnterPin extends RelativeLayout {

    private ObjectAnimator animator;

    public ViewRequestEnterPin(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        View view = inflate(context, R.layout.request_enter_pin_view, this);
        ImageView animatedView = view.findViewById(R.id.keypad);

        createBlinkAnimation(animatedView);
    }

    @SuppressLint("ObjectAnimatorBinding")
    private void createBlinkAnimation(ImageView animatedView) {
        // Alpha goes from 1 to 0.2 over 500 ms and then back, repeating until cancelled, so one
        // full blink takes one second.
        animator = ObjectAnimator.ofFloat(animatedView, "alpha", 1f, 0.2f);
        animator.setDuration(500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Skips the first attach, because the constructor has already started the animator.
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
