/*
 * Shakes the terminal image once when the view is built, with no repeat after that and no handling
 * of attach or detach.
 */
package com.fenvevo.adyenui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

class ViewBeepFailed extends RelativeLayout {

    public ViewBeepFailed(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        View view = inflate(context, R.layout.beep_failed_view, this);
        ImageView animatedView = view.findViewById(R.id.terminal);

        createBeepFailedAnimation(animatedView);
    }

    private void createBeepFailedAnimation(ImageView animatedView) {
        // One pass goes 0 to 6 to 0 to -6 to 0 degrees in 100 ms. A repeat count of 10 gives 11
        // passes, about 1.1 s after the 100 ms start delay.
        @SuppressLint("ObjectAnimatorBinding")
        ObjectAnimator animator = ObjectAnimator.ofFloat(animatedView, "rotation", 0f, 6f, 0f, -6f, 0f);
        animator.setDuration(100);
        animator.setRepeatCount(10);
        animator.setRepeatMode(ValueAnimator.RESTART);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(animator);
        animatorSet.setStartDelay(100);
        animatorSet.start();
    }

}
