/*
 * Draws a row of four LED images over a view group and animates them as a processing indicator.
 * The LEDs fade in together while a set of staggered scale pulses runs, and the pulse set restarts
 * itself each time it ends. startAnimation picks the LED drawable from the first fragment and
 * builds the animators. stopAnimation detaches the listeners and cancels both sets, which ends the
 * loop.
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
import android.widget.ImageView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.CheckoutAnimUtils;
import com.fenvevo.merchant.util.ViewUtils;

import java.util.List;

public class ProcessingAnimationController extends CheckoutAnimationController {
    /**
     * Outer set that plays the fade-in and the looping pulse set together; the loop set is a child
     * of it.
     */
    private final AnimatorSet mAnimatorSet = new AnimatorSet();
    private final AnimatorSet mLoopSet = new AnimatorSet();

    public ProcessingAnimationController(Context context, ViewGroup viewGroup, View baseImageView) {
        super(context, viewGroup, baseImageView);
    }

    @Override
    public void startAnimation(List<String> fragments) {
        // Only the first entry is read; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        animate(fragments.get(0));
    }

    @Override
    public void stopAnimation() {
        // Listeners are removed before cancel because cancelling an Animator also calls
        // onAnimationEnd, which would otherwise start mLoopSet again right away.
        mLoopSet.removeAllListeners();
        mLoopSet.cancel();
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.cancel();
    }

    private void animate(String type) {
        final int ledResId;
        switch (type) {
            case "dip":
            case "swipe":
                ledResId = R.drawable.vector_circle_grey;
                break;
            case "tap":
                ledResId = R.drawable.vector_circle_blue;
                break;
            default:
                // Any other type, including a different letter case, fails here before any view is
                // added.
                throw new IllegalStateException("Unknown option" + type);
        }

        // All four LEDs sit at the same height fraction (.82), with x fractions about .095 apart:
        // .344, .439, .534 and .629.
        final ImageView led1 = addLed(ledResId, .344F, .82f);
        final ImageView led2 = addLed(ledResId, .439F, .82f);
        final ImageView led3 = addLed(ledResId, .53400004F, .82f);
        final ImageView led4 = addLed(ledResId, .629F, .82f);

        // Fade the LEDs in and keep them visible.
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                CheckoutAnimUtils.fadeIn(led1).setDuration(400),
                CheckoutAnimUtils.fadeIn(led2).setDuration(400),
                CheckoutAnimUtils.fadeIn(led3).setDuration(400),
                CheckoutAnimUtils.fadeIn(led4).setDuration(400)
        );

        // Delays of 0, 100, 200 and 300 ms make the pulse travel from led1 to led4; with 400 ms
        // per bump, one pass lasts 700 ms.
        mLoopSet.playTogether(bump(led1, 0), bump(led2, 100), bump(led3, 200), bump(led4, 300));
        mLoopSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // Restarting on end repeats the pulse pass until stopAnimation removes this
                // listener.
                mLoopSet.start();
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
                // Do nothing.
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
                // Do nothing.
            }
        });

        mAnimatorSet.playTogether(set, mLoopSet);
        mAnimatorSet.start();
    }

    private ImageView addLed(final int resId, final float startXPer, final float startYPer) {
        ImageView iv = new AppCompatImageView(mContext);
        // The view is added to the group before it is sized and positioned; it stays in the group
        // after stopAnimation, which only cancels animators.
        mViewGroup.addView(iv);
        iv.setImageResource(resId);
        ViewUtils.resizeImageView(iv, 0.025f);
        iv.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, startXPer));
        iv.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, startYPer));
        return iv;
    }

    /**
     * Scales the view from 1 to 1.4 over 200 ms after the delay, then back to 1 in a second 200 ms
     * set starting at delay + 200. For example, delay 100 grows the view from 100 to 300 ms and
     * shrinks it from 300 to 500 ms.
     */
    private AnimatorSet bump(final View object, final int delay) {
        AnimatorSet up = new AnimatorSet();
        up.setDuration(200);
        up.setStartDelay(delay);
        up.setInterpolator(new AccelerateDecelerateInterpolator());
        up.playTogether(
                ObjectAnimator.ofFloat(object, View.SCALE_X, 1, 1.4F),
                ObjectAnimator.ofFloat(object, View.SCALE_Y, 1, 1.4F)
        );
        AnimatorSet down = new AnimatorSet();
        down.setDuration(200);
        down.setStartDelay(delay + 200);
        down.setInterpolator(new AccelerateDecelerateInterpolator());
        down.playTogether(
                ObjectAnimator.ofFloat(object, View.SCALE_X, 1.4F, 1),
                ObjectAnimator.ofFloat(object, View.SCALE_Y, 1.4F, 1)
        );
        AnimatorSet set = new AnimatorSet();
        set.playTogether(up, down);
        return set;
    }
}
