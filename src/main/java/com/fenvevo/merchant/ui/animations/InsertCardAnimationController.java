/*
 * Shows how to present a card to the reader by cycling through the tap, dip and swipe demos named
 * in the options list. startAnimation builds one listener that runs each time a demo's AnimatorSet
 * ends: it calls removeViews, moves to the next option and calls animate again. The demos
 * therefore loop in list order until stopped. animate creates a fresh AnimatorSet for each demo,
 * and the chosen demo method fills and starts it; stopAnimation acts on whichever set is current.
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
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.CheckoutAnimUtils;
import com.fenvevo.merchant.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class InsertCardAnimationController extends CheckoutAnimationController {
    /**
     * Size fraction passed to addImageView for the dip and swipe cards; the tap card uses
     * 0.65000004 instead.
     */
    static final float CARD_SIZE_PERCENT = .55f;
    /**
     * Replaced on every animate call, so it holds the set of the demo now playing.
     */
    private AnimatorSet mAnimatorSet;

    public InsertCardAnimationController(Context context, ViewGroup viewGroup, View baseImageView) {
        super(context, viewGroup, baseImageView);
    }

    @Override
    public void startAnimation(final List<String> options) {
        Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
            // Position in options of the demo now playing. It lives in this listener, so it
            // carries across demos within one startAnimation call.
            public int index;

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Example with options [tap, swipe]: the index goes from 0 to 1 (swipe), then 2 %
                // 2 = 0 (tap) again.
                index++;
                index %= options.size();

                // removeViews from the base class is called before the next demo adds its own
                // views.
                removeViews();
                animate(options.get(index), this);
            }


            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };

        // An empty options list makes this get(0) throw IndexOutOfBoundsException.
        animate(options.get(0), animatorListener);
    }

    public void animate(String option, Animator.AnimatorListener animatorListener) {
        mAnimatorSet = new AnimatorSet();
        // The same listener is attached to each new set, so the index carries forward.
        mAnimatorSet.addListener(animatorListener);

        switch (option) {
            case CheckoutAnimationManager.OPTION_TAP:
                animateAirTap();
                break;
            case CheckoutAnimationManager.OPTION_DIP:
                animateAirDip();
                break;
            case CheckoutAnimationManager.OPTION_SWIPE:
                animateSwipe();
                break;
            default:
                // An unsupported option throws here, including when it is reached from the end
                // listener partway through the loop.
                throw new IllegalStateException("Option not implemented " + option);
        }
    }

    @Override
    public void stopAnimation() {
        // Cancel reports an end to the set's listeners, which would advance to the next demo, so
        // they are removed first.
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.cancel();
    }

    public void animateAirTap() {
        ArrayList<Animator> animatorList = new ArrayList<>();

        ImageView cardView = addImageView(R.drawable.vector_card_nfc, 0.65000004f);
        cardView.bringToFront();
        cardView.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, 0.28f));
        cardView.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, 0.28f));
        cardView.setRotation(-25);

        // The card fades in over the first 700 ms.
        animatorList.add(CheckoutAnimUtils.fadeIn(cardView).setDuration(700));

        // Between 400 ms and 800 ms the card shrinks from full scale to 80 %.
        AnimatorSet animatorSetTouch = new AnimatorSet();
        animatorList.add(animatorSetTouch);
        animatorSetTouch.setDuration(400);
        animatorSetTouch.setStartDelay(400);
        animatorSetTouch.setInterpolator(new AccelerateDecelerateInterpolator());
        Animator touchX = ObjectAnimator.ofFloat(cardView, View.SCALE_X, 1f, .8f);
        Animator touchY = ObjectAnimator.ofFloat(cardView, View.SCALE_Y, 1f, .8f);

        animatorSetTouch.playTogether(touchX, touchY);

        // Four LEDs 0.095 of the width apart light in sequence, 150 ms apart, from 700 ms to 1150
        // ms.
        addLed(animatorList, 0.340f, 0.810f, 700);
        addLed(animatorList, 0.435f, 0.810f, 850);
        addLed(animatorList, 0.530f, 0.810f, 1000);
        addLed(animatorList, 0.625f, 0.810f, 1150);

        // Brought to the top again because each addLed call appended a view above the card.
        cardView.bringToFront();
        ObjectAnimator cardFadeOut = CheckoutAnimUtils.fadeOut(cardView);
        animatorList.add(cardFadeOut);
        cardFadeOut.setDuration(400);
        // The set ends when this fade finishes at 2400 ms, and that end starts the next demo.
        cardFadeOut.setStartDelay(2000);

        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();
    }

    /**
     * Each LED is a blue circle at 3 % size that fades in over 200 ms at its own delay and fades
     * out at 1800 ms, so all LEDs go dark together. For example, the first LED is fully lit from
     * 900 ms to 1800 ms.
     */
    private void addLed(ArrayList<Animator> animatorList, float xPert, float yPert, int delay) {
        AppCompatImageView led = new AppCompatImageView(mContext);
        mViewGroup.addView(led);
        led.setImageResource(R.drawable.vector_circle_blue);
        ViewUtils.resizeImageView(led, .03f);
        led.setAlpha(0f);
        led.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, xPert));
        led.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, yPert));

        ObjectAnimator ledFadeInAnimator = CheckoutAnimUtils.fadeIn(led).setDuration(200);
        ledFadeInAnimator.setStartDelay(delay);
        animatorList.add(ledFadeInAnimator);

        ObjectAnimator ledFadeOutAnimator = CheckoutAnimUtils.fadeOut(led).setDuration(200);
        ledFadeOutAnimator.setStartDelay(1800);
        animatorList.add(ledFadeOutAnimator);
    }

    private void animateAirDip() {
        ArrayList<Animator> animatorList = new ArrayList<>();

        ImageView cardView = getCardView(R.drawable.vector_card_nfc);

        //Bring view above Animations
        mBaseImageView.bringToFront();

        // setX and setY place the card, turned 270 degrees, half the group's height above the top.
        // The slide below animates translationY from there to 12 % of the height.
        cardView.setRotation(270);
        cardView.setX(ViewUtils.getPercentOfWidth(mViewGroup, 0.225f));
        cardView.setY(ViewUtils.getPercentOfHeight(mViewGroup, -.5f));

        ObjectAnimator slideDown = ObjectAnimator.ofFloat(cardView, View.TRANSLATION_Y,
                ViewUtils.getPercentOfHeight(mViewGroup, .12f)).setDuration(1200);
        animatorList.add(slideDown);
        slideDown.setInterpolator(new DecelerateInterpolator(2));

        // The fade starts at 1700 ms, after the 1200 ms slide has ended, so the set ends at 2100
        // ms.
        ObjectAnimator cardFadeOut = CheckoutAnimUtils.fadeOut(cardView).setDuration(400);
        animatorList.add(cardFadeOut);
        cardFadeOut.setStartDelay(1700);

        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();
    }

    private void animateSwipe() {
        ArrayList<Animator> animatorList = new ArrayList<>();

        ImageView cardView = getCardView(R.drawable.vector_card_mag);

        //Bring view above Animations
        mBaseImageView.bringToFront();

        // The swipe card starts near the left edge, slightly below the top.
        cardView.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, .05f));
        cardView.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, .13f));

        animatorList.add(CheckoutAnimUtils.fadeIn(cardView).setDuration(400));

        // This animator moves along X, taking the card to 40 % of the width between 250 ms and 750
        // ms; the fade-out from 1000 ms ends the set at 1400 ms.
        ObjectAnimator slideDown = ObjectAnimator.ofFloat(cardView, View.TRANSLATION_X,
                ViewUtils.getPercentOfWidth(mViewGroup, .4f)).setDuration(500);
        animatorList.add(slideDown);
        slideDown.setInterpolator(new DecelerateInterpolator(2));
        slideDown.setStartDelay(250);

        ObjectAnimator cardFadeOut = CheckoutAnimUtils.fadeOut(cardView).setDuration(400);
        animatorList.add(cardFadeOut);
        cardFadeOut.setStartDelay(1000);

        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();
    }

    private ImageView getCardView(int resourceId) {
        return addImageView(resourceId, CARD_SIZE_PERCENT);
    }
}
