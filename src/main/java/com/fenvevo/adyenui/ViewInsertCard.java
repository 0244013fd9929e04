/*
 * Loops a vertical card animation: the card moves to its start y while invisible, fades in, slides
 * to its end y and fades out, and then the whole sequence starts again. The constructor starts the
 * loop. Detaching cancels it, and the cancel callback sets the flag that blocks the restart.
 * Attaching again restarts the loop only when it isn't already running.
 */
package com.fenvevo.adyenui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

class ViewInsertCard extends RelativeLayout {

    private AnimatorSet insertCardAnimator;
    /**
     * Set by onAnimationCancel, which runs before the onAnimationEnd that the cancel also
     * triggers, so that end callback doesn't restart the loop.
     */
    private boolean animationCancelled;

    public ViewInsertCard(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        View view = inflate(context, R.layout.insert_card_view, this);
        ImageView animatedView = view.findViewById(R.id.animated_card);

        if (animatedView != null) {
            animatedView.setAlpha(0f);
        }

        createInsertCardAnimation(animatedView);
    }

    private void createInsertCardAnimation(final ImageView animatedView) {
        final float startPosition = getResources().getDimension(R.dimen.insert_card_start_position);
        float stopPosition = getResources().getDimension(R.dimen.insert_card_end_position);

        @SuppressLint("ObjectAnimatorBinding")
        ObjectAnimator mover = ObjectAnimator.ofFloat(animatedView, "y", startPosition);

        @SuppressLint("ObjectAnimatorBinding")
        ObjectAnimator alphaIn = ObjectAnimator.ofFloat(animatedView, "alpha", 0f, 1f);
        alphaIn.setDuration(500);

        @SuppressLint("ObjectAnimatorBinding")
        ObjectAnimator moverEnd = ObjectAnimator.ofFloat(animatedView, "y", startPosition, stopPosition);
        moverEnd.setDuration(1000);

        @SuppressLint("ObjectAnimatorBinding")
        ObjectAnimator alphaOut = ObjectAnimator.ofFloat(animatedView, "alpha", 0f);
        alphaOut.setDuration(500);

        final AnimatorSet animatorSet = new AnimatorSet();
        insertCardAnimator = animatorSet;
        animatorSet.playSequentially(mover, alphaIn, moverEnd, alphaOut);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // A natural end restarts the set at once, with no delay between cycles.
                if (!animationCancelled) {
                    animatorSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                animationCancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // When attached for the first time, the set is usually still running from the constructor.
        // The flag is cleared only when the set has stopped, before it is restarted.
        if (insertCardAnimator != null && !insertCardAnimator.isStarted()) {
            animationCancelled = false;
            insertCardAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (insertCardAnimator != null) {
            insertCardAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
