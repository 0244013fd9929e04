/*
 * Runs two looping card animations side by side: one card fades in and slides along y between the
 * insert-card positions, and a second card does the same along x between the NFC positions. Both
 * loops start in the constructor. The NFC loop waits 2000 ms before every cycle, and the vertical
 * loop waits 2000 ms before each cycle after its first, so the two alternate over time. One shared
 * flag stops both loops on detach and lets them restart on a later attach.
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

class ViewPresentCard extends RelativeLayout {

    /**
     * Vertical loop for the card image. It is built with the insert-card dimensions.
     */
    private AnimatorSet insertCardAnimatorSet;
    /**
     * Horizontal loop for the NFC card image.
     */
    private AnimatorSet presentCardAnimatorSet;
    /**
     * Set on detach before both sets are cancelled, so the onAnimationEnd callbacks fired by
     * cancel return early. It is cleared again on reattach.
     */
    private boolean animationsStopped;

    public ViewPresentCard(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        View view = inflate(context, R.layout.present_card_view, this);
        ImageView cardView = view.findViewById(R.id.animated_card);

        if (cardView != null) {
            cardView.setAlpha(0f);
        }

        ImageView cardNfcView = view.findViewById(R.id.animated_card_nfc);

        if (cardNfcView != null) {
            cardNfcView.setAlpha(0f);
        }

        createInsertCardAnimation(cardView);
        createPresentCardAnimation(cardNfcView);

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
        animatorSet.playSequentially(mover, alphaIn, moverEnd, alphaOut);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            // The delay is set only after a cycle ends without being stopped. From then on every
            // restart of this set waits 2000 ms, and the first cycle runs without a delay.
            @Override
            public void onAnimationEnd(Animator animator) {
                if (animationsStopped) {
                    return;
                }
                animatorSet.setStartDelay(2000);
                animatorSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        insertCardAnimatorSet = animatorSet;
        animatorSet.start();
    }

    private void createPresentCardAnimation(final ImageView animatedView) {

        final float startPosition = getResources().getDimension(R.dimen.present_nfc_card_start_position);
        float stopPosition = getResources().getDimension(R.dimen.present_nfc_card_end_position);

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
                if (animationsStopped) {
                    return;
                }
                animatorSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        // Set once before the first start and kept for every restart, so each cycle of this loop
        // begins after 2000 ms. With cycles of about 2300 ms, the first one starts just as the
        // vertical loop's first cycle is ending.
        animatorSet.setStartDelay(2000);
        presentCardAnimatorSet = animatorSet;
        animatorSet.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only a reattach after a detach restarts the loops. On the first attach they are already
        // running from the constructor. The sets keep the start delays they had before, so the
        // vertical set restarts at once if it never finished a cycle.
        if (animationsStopped) {
            animationsStopped = false;
            insertCardAnimatorSet.start();
            presentCardAnimatorSet.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        animationsStopped = true;
        // Both sets are created in the constructor, so they are never null here.
        insertCardAnimatorSet.cancel();
        presentCardAnimatorSet.cancel();
        super.onDetachedFromWindow();
    }
}
