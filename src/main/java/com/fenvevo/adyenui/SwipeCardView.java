/*
 * Loops a card animation while the view is attached: the card moves to its start x while
 * invisible, fades in, slides to its end x and fades out, and then the whole sequence starts
 * again. The constructor inflates the layout and starts the loop. Detaching sets the stop flag and
 * cancels the loop, and attaching again clears the flag and restarts it.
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

class SwipeCardView extends RelativeLayout {

    private AnimatorSet swipeAnimation;
    /**
     * Set before the cancel on detach, because cancelling an AnimatorSet also fires
     * onAnimationEnd, and the flag stops that callback from restarting the loop.
     */
    private boolean stopped;

    public SwipeCardView(Context context) {
        super(context);
        initView(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        stopped = false;
        // The isStarted check prevents restarting the set that the constructor already started.
        if (swipeAnimation != null && !swipeAnimation.isStarted()) {
            swipeAnimation.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopped = true;
        if (swipeAnimation != null) {
            swipeAnimation.cancel();
        }
        super.onDetachedFromWindow();
    }

    private void initView(Context context) {
        View view = inflate(context, R.layout.swipe_card_view, this);
        ImageView animatedView = view.findViewById(R.id.animated_card);
        if (animatedView != null) {
            animatedView.setAlpha(0f);
        }

        createSwipeCardAnimation(animatedView);
    }

    private void createSwipeCardAnimation(final ImageView animatedView) {
        final float startPosition = getResources().getDimension(R.dimen.swipe_card_start_position);
        float stopPosition = getResources().getDimension(R.dimen.swipe_card_end_position);

        // Given only a target, the animator runs from the current x. It has no duration set, so it
        // uses the default, which makes one cycle 300+500+1000+500 = 2300 ms.
        @SuppressLint("ObjectAnimatorBinding")
        ObjectAnimator mover = ObjectAnimator.ofFloat(animatedView, "x", startPosition);

        @SuppressLint("ObjectAnimatorBinding")
        ObjectAnimator alphaIn = ObjectAnimator.ofFloat(animatedView, "alpha", 0f, 1f);
        alphaIn.setDuration(500);

        @SuppressLint("ObjectAnimatorBinding")
        ObjectAnimator moverEnd = ObjectAnimator.ofFloat(animatedView, "x", startPosition, stopPosition);
        moverEnd.setDuration(1000);

        @SuppressLint("ObjectAnimatorBinding")
        ObjectAnimator alphaOut = ObjectAnimator.ofFloat(animatedView, "alpha", 0f);
        alphaOut.setDuration(500);

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(mover, alphaIn, moverEnd, alphaOut);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Each natural end starts the same set again, which makes the animation loop until
                // the view is detached.
                if (!stopped) {
                    animatorSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        swipeAnimation = animatorSet;
        animatorSet.start();
    }
}
