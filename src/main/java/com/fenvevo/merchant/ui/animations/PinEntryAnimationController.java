/*
 * Loops a PIN entry demo: blue circles pulse at five positions, four stars appear one by one, then
 * all of them fade and the demo restarts at once. addTouchPoint and addStar add hidden views to
 * the group. addTouchAnim and addStarAnim append their timed animators to one list, and a single
 * AnimatorSet plays that list together. The options are not read. The end listener starts the same
 * set again, and stopAnimation removes that listener before cancelling.
 */
package com.fenvevo.merchant.ui.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class PinEntryAnimationController extends CheckoutAnimationController {
    /**
     * Created once and replayed every cycle; stopAnimation cancels this same instance.
     */
    private final AnimatorSet mAnimatorSet = new AnimatorSet();

    public PinEntryAnimationController(Context context, ViewGroup viewGroup, View baseImageView) {
        super(context, viewGroup, baseImageView);
    }

    @Override
    public void startAnimation(List<String> options) {
        animate();
    }

    @Override
    public void stopAnimation() {
        // Cancel reports an end to the set's listeners, which would restart the loop, so they are
        // removed first.
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.cancel();
    }

    private void animate() {
        ArrayList<Animator> animations = new ArrayList<>();
        
        // Touches come 500 ms apart from 0 to 2000 ms. The last one finishes at 2800 ms, when the
        // stars also finish fading, so one cycle lasts 2800 ms.
        addTouchAnim(animations, addTouchPoint(0.305f, 0.525f), 0);
        addTouchAnim(animations, addTouchPoint(0.495f, 0.530f), 500);
        addTouchAnim(animations, addTouchPoint(0.4f, 0.59f), 1000);
        addTouchAnim(animations, addTouchPoint(0.4f, 0.73f), 1500);
        addTouchAnim(animations, addTouchPoint(0.595f, 0.66f), 2000);

        // Each star appears 300 ms after the matching touch, and the stars sit 0.08 of the width
        // apart along one row.
        addStarAnim(animations, addStar(.34f, .415f), 300);
        addStarAnim(animations, addStar(.42f, .415f), 800);
        addStarAnim(animations, addStar(.5f, .415f), 1300);
        addStarAnim(animations, addStar(.58f, .415f), 1800);
        
        mAnimatorSet.playTogether(animations);
        mAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Restarts with no gap, reusing the same views and animators.
                mAnimatorSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        
        mAnimatorSet.start();
    }

    /**
     * A star fades in over 200 ms at its delay and fades out over 400 ms starting at 2400 ms.
     */
    private void addStarAnim(ArrayList<Animator> animations, ImageView star, int delay) {
        ObjectAnimator starFade = ObjectAnimator.ofFloat(star, View.ALPHA, 0f, 1f).setDuration(200);
        starFade.setInterpolator(new AccelerateInterpolator());
        starFade.setStartDelay(delay);
        animations.add(starFade);

        // This animator starts at 0.5 rather than the star's current alpha, so a fully shown star
        // drops to half before fading. All four stars start this fade together at 2400 ms.
        ObjectAnimator starFadeOut = ObjectAnimator.ofFloat(star, View.ALPHA, .5f, 0f);
        starFadeOut.setInterpolator(new DecelerateInterpolator());
        starFadeOut.setDuration(400);
        starFadeOut.setStartDelay(2400);
        animations.add(starFadeOut);
    }

    private ImageView addStar(float x, float y) {
        AppCompatImageView star = new AppCompatImageView(mContext);
        mViewGroup.addView(star);
        star.setImageResource(R.drawable.vector_star);
        ViewUtils.resizeImageView(star, .08f);
        // Hidden until its fade-in animator runs.
        star.setAlpha(0f);
        star.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, x));
        star.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, y));
        star.setAlpha(0f);

        return star;
    }

    private ImageView addTouchPoint(float x, float y) {
        AppCompatImageView ledBack = new AppCompatImageView(mContext);
        mViewGroup.addView(ledBack);
        ledBack.setImageResource(R.drawable.vector_circle_blue);
        // Touch circles are sized at 10 %, larger than the 8 % stars.
        ViewUtils.resizeImageView(ledBack, .1f);
        ledBack.setAlpha(0f);
        ledBack.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, x));
        ledBack.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, y));
        ledBack.setAlpha(0f);
        return ledBack;
    }

    /**
     * Example for delay 1000: alpha rises to 0.5 from 1000 ms to 1400 ms and falls back to 0 from
     * 1400 ms to 1800 ms, while the circle grows from 20 % to full scale from 1000 ms to 1800 ms.
     */
    private void addTouchAnim(ArrayList<Animator> animations, ImageView ledBack, int delay) {
        ObjectAnimator ledBackFadeIn = ObjectAnimator.ofFloat(ledBack, View.ALPHA, 0f, 0.5f).setDuration(400);
        ledBackFadeIn.setInterpolator(new AccelerateInterpolator());
        ledBackFadeIn.setStartDelay(delay);
        animations.add(ledBackFadeIn);

        AnimatorSet ledBackScale = new AnimatorSet();
        animations.add(ledBackScale);
        ledBackScale.setDuration(800);
        ledBackScale.setStartDelay(delay);
        ledBackScale.setInterpolator(new AccelerateDecelerateInterpolator());
        Animator ledBackScaleX = ObjectAnimator.ofFloat(ledBack, View.SCALE_X, .2f, 1f);
        Animator ledBackScaleY = ObjectAnimator.ofFloat(ledBack, View.SCALE_Y, .2f, 1f);
        ledBackScale.playTogether(ledBackScaleX, ledBackScaleY);

        ObjectAnimator ledBackFadeOut = ObjectAnimator.ofFloat(ledBack, View.ALPHA, 0.5f, 0f);
        ledBackFadeOut.setInterpolator(new DecelerateInterpolator());
        ledBackFadeOut.setDuration(400);
        ledBackFadeOut.setStartDelay(delay + 400);
        animations.add(ledBackFadeOut);
    }
}
