package com.fenvevo.adyenui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Fades in the light of the terminal once to signal a good contactless read. It does not loop.
 */
class ViewBeepOk extends RelativeLayout {

    public ViewBeepOk(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        View view = inflate(context, R.layout.beep_ok_view, this);
        ImageView animatedView = view.findViewById(R.id.beep);

        createBeepOkAnimation(animatedView);
    }

    private void createBeepOkAnimation(ImageView animatedView) {
        @SuppressLint("ObjectAnimatorBinding")
        ObjectAnimator animator = ObjectAnimator.ofFloat(animatedView, "alpha", 0f, 1f);
        animator.setDuration(500);
        animator.start();
    }
}
