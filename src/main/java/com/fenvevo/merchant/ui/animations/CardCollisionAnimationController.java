/*
 * Loops a two-card animation over a white overlay. animate builds every step as a child of one
 * AnimatorSet played together, using start delays as a timeline. The overlay fades in over 0–600
 * ms, and both cards become visible at 1000 ms and snap to their starting poses at 1000 and 1200
 * ms while hidden behind white. The overlay fades out from 1500 ms, then card2 flies out at 2500
 * ms and card1 at 3000 ms, each for 1000 ms. The set restarts from its end listener until
 * stopAnimation.
 */
package com.fenvevo.merchant.ui.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.CheckoutAnimUtils;
import com.fenvevo.merchant.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class CardCollisionAnimationController extends CheckoutAnimationController {

    private final AnimatorSet mAnimatorSet;

    public CardCollisionAnimationController(Context context, ViewGroup viewGroup, View baseView) {
        super(context, viewGroup, baseView);
        mAnimatorSet = new AnimatorSet();
    }

    /**
     * The transaction list is not used; the same card sequence plays regardless.
     */
    @Override public void startAnimation(List<String> txns) {
        animate();
    }

    @Override public void stopAnimation() {
        // Listeners are removed before cancel because cancel also reports the end of the set,
        // which would otherwise restart it.
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.cancel();
    }

    private void animate() {

        final ImageView card1 = addImageView(R.drawable.vector_card_nfc_red, 0.55f);
        card1.bringToFront();
        card1.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, 0.23f));
        card1.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, 0.35f));
        // Cards start transparent and posed as in the appear step, so the first pass matches later
        // ones.
        card1.setAlpha(0f);
        card1.setRotation(-25f);

        final ImageView card2 = addImageView(R.drawable.vector_card_nfc_red, 0.55f);
        card2.bringToFront();
        card2.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, 0.25f));
        card2.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, 0.24f));
        card2.setAlpha(0f);
        card2.setRotation(-25f);

        ArrayList<Animator> animators = new ArrayList<>();

        addFadeToWhiteView();
        addFadeToWhiteAnim(animators, 0);

        // A 1 ms duration makes the fade an effective jump, timed by the 1000 ms delay.
        ObjectAnimator card1Fade =
                CheckoutAnimUtils.fadeIn(card1).setDuration(1);
        card1Fade.setStartDelay(1000);
        animators.add(card1Fade);

        ObjectAnimator card2Fade =
                CheckoutAnimUtils.fadeIn(card2).setDuration(1);
        card2Fade.setStartDelay(1000);
        animators.add(card2Fade);

        AnimatorSet card1Appear = new AnimatorSet();
        // Single-value animators run from the current value, so on repeat passes this returns
        // card1 from its exit position to the start pose.
        card1Appear.playTogether(ObjectAnimator.ofFloat(card1, View.TRANSLATION_X,
                        ViewUtils.getPercentOfWidth(mViewGroup, 0.23f)),
                ObjectAnimator.ofFloat(card1, View.TRANSLATION_Y,
                        ViewUtils.getPercentOfWidth(mViewGroup, 0.35f)),
                ObjectAnimator.ofFloat(card1, View.ROTATION, -25f));
        card1Appear.setDuration(1);
        card1Appear.setStartDelay(1200);
        animators.add(card1Appear);

        AnimatorSet card2Appear = new AnimatorSet();
        card2Appear.playTogether(ObjectAnimator.ofFloat(card2, View.TRANSLATION_X,
                        ViewUtils.getPercentOfWidth(mViewGroup, 0.25f)),
                ObjectAnimator.ofFloat(card2, View.TRANSLATION_Y,
                        ViewUtils.getPercentOfWidth(mViewGroup, 0.24f)),
                ObjectAnimator.ofFloat(card2, View.ROTATION,
                        -25f));
        card2Appear.setDuration(1);
        card2Appear.setStartDelay(1000);
        animators.add(card2Appear);

        addFadeFromWhiteAnim(animators, 1500);

        AnimatorSet card2Exit = new AnimatorSet();
        card2Exit.playTogether(ObjectAnimator.ofFloat(card2, View.TRANSLATION_X,
                        ViewUtils.getPercentOfWidth(mViewGroup, 0.8f)),
                ObjectAnimator.ofFloat(card2, View.TRANSLATION_Y,
                        ViewUtils.getPercentOfWidth(mViewGroup, -1.2f)),
                ObjectAnimator.ofFloat(card2, View.ROTATION, 45f));
        // Runs 2500–3500 ms, after the overlay has cleared, sending card2 up and right while
        // turning it to 45 degrees.
        card2Exit.setDuration(1000);
        card2Exit.setStartDelay(2500);
        card2Exit.setInterpolator(new AccelerateInterpolator());

        animators.add(card2Exit);

        AnimatorSet card1Exit = new AnimatorSet();
        card1Exit.playTogether(ObjectAnimator.ofFloat(card1, View.TRANSLATION_X,
                        ViewUtils.getPercentOfWidth(mViewGroup, -0.8f)),
                ObjectAnimator.ofFloat(card1, View.TRANSLATION_Y,
                        ViewUtils.getPercentOfWidth(mViewGroup, -1.2f)),
                ObjectAnimator.ofFloat(card1, View.ROTATION, -90f));
        card1Exit.setDuration(1000);
        // Starts 500 ms after card2 and sends card1 up and left; its end at 4000 ms closes the set
        // and triggers the restart.
        card1Exit.setStartDelay(3000);
        card1Exit.setInterpolator(new AccelerateInterpolator());

        animators.add(card1Exit);

        mAnimatorSet.playTogether(animators);
        mAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animator) {
            }

            @Override public void onAnimationEnd(Animator animator) {
                // Looping comes only from here, since AnimatorSet has no repeat count of its own.
                mAnimatorSet.start();
            }

            @Override public void onAnimationCancel(Animator animator) {
            }

            @Override public void onAnimationRepeat(Animator animator) {
            }
        });

        mAnimatorSet.start();
    }
}
