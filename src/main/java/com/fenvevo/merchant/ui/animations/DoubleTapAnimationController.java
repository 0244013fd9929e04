/*
 * Loops a demo in which a phone image appears beside the reader image, grows and tilts, then
 * returns to normal size. The base class's fade-to-white and fade-from-white steps fall between
 * these changes. All steps are timed by start delay inside one AnimatorSet that plays them
 * together, and an end listener restarts that set, so every cycle reuses the same views and
 * animators. stopAnimation removes that listener before cancelling, which ends the loop.
 */
package com.fenvevo.merchant.ui.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.CheckoutAnimUtils;
import com.fenvevo.merchant.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class DoubleTapAnimationController extends CheckoutAnimationController {
    /**
     * Created once and replayed on every loop; stopAnimation cancels this same instance.
     */
    private final AnimatorSet mAnimatorSet = new AnimatorSet();

    public DoubleTapAnimationController(Context context, ViewGroup viewGroup, View baseImageView) {
        super(context, viewGroup, baseImageView);
    }

    @Override
    public void startAnimation(List<String> options) {
        // The options list is not read, so every double tap run looks the same.
        animate();
    }

    @Override
    public void stopAnimation() {
        // AnimatorSet.cancel also reports an end to its listeners, so the listeners are removed
        // first to keep the end listener below from starting another loop.
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.cancel();
    }

    private void animate() {
        final ImageView iphone = addImageView(R.drawable.vector_phone, .9f);
        iphone.setTranslationX(ViewUtils.getPercentOfWidth(mViewGroup, .05f));
        iphone.setTranslationY(ViewUtils.getPercentOfHeight(mViewGroup, .05f));

        // Starts hidden and appears through the 1 ms fade-in at 1000 ms.
        iphone.setAlpha(0f);

        ArrayList<Animator> animations = new ArrayList<>();

        addFadeToWhiteView();

        addFadeToWhiteAnim(animations, 0);
        // A 1 ms duration makes this a near-instant jump at its start delay. The other 1 ms steps
        // work the same way and sit between a fade to white (0 ms, 3000 ms) and the matching fade
        // from white (1500 ms, 4000 ms).
        ObjectAnimator iphoneFadeInAnimator = CheckoutAnimUtils.fadeIn(iphone).setDuration(1);
        iphoneFadeInAnimator.setStartDelay(1000);
        animations.add(iphoneFadeInAnimator);

        AnimatorSet resetIphone = new AnimatorSet();
        // With one target value, each animator starts from the property's current value. On later
        // loops this undoes the 1.2 scale and -30 degree tilt left from the previous cycle, at
        // 1000 ms.
        Animator rotation = ObjectAnimator.ofFloat(iphone, View.ROTATION, 0);
        Animator scaleX = ObjectAnimator.ofFloat(iphone, View.SCALE_X, 1f);
        Animator scaleY = ObjectAnimator.ofFloat(iphone, View.SCALE_Y, 1f);
        resetIphone.playTogether(scaleX, scaleY, rotation);
        resetIphone.setDuration(1);
        resetIphone.setStartDelay(1000);
        animations.add(resetIphone);


        // The reader image is hidden at 1000 ms and shown again at 4000 ms, while the phone is
        // tilted.
        ObjectAnimator baseImageFadeOut = CheckoutAnimUtils.fadeOut(mBaseImageView).setDuration(1);
        baseImageFadeOut.setStartDelay(1000);
        animations.add(baseImageFadeOut);

        addFadeFromWhiteAnim(animations, 1500);

        addFadeToWhiteAnim(animations, 3000);

        AnimatorSet rotateAnimatorSet = new AnimatorSet();
        Animator rotateX = ObjectAnimator.ofFloat(iphone, View.SCALE_X, 1.2f);
        Animator rotateY = ObjectAnimator.ofFloat(iphone, View.SCALE_Y, 1.2f);
        Animator rotate = ObjectAnimator.ofFloat(iphone, View.ROTATION, -30);
        rotateAnimatorSet.playTogether(rotateX, rotateY, rotate);
        rotateAnimatorSet.setDuration(1);
        rotateAnimatorSet.setStartDelay(4000);
        animations.add(rotateAnimatorSet);

        ObjectAnimator baseImageFadeIn = CheckoutAnimUtils.fadeIn(mBaseImageView).setDuration(1);
        baseImageFadeIn.setStartDelay(4000);
        animations.add(baseImageFadeIn);

        addFadeFromWhiteAnim(animations, 4000);

        // At 5000 ms the phone shrinks from 1.2 back to 1 over 400 ms, so one cycle lasts at least
        // 5400 ms before the restart.
        AnimatorSet finalAnimatorSet = new AnimatorSet();
        animations.add(finalAnimatorSet);
        finalAnimatorSet.setDuration(400);
        finalAnimatorSet.setStartDelay(5000);
        finalAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

        Animator finalX = ObjectAnimator.ofFloat(iphone, View.SCALE_X, 1.2f, 1f);
        Animator finalY = ObjectAnimator.ofFloat(iphone, View.SCALE_Y, 1.2f, 1f);

        finalAnimatorSet.playTogether(finalX, finalY);

        mAnimatorSet.playTogether(animations);
        mAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Only restarts get the 500 ms delay; the first start at the end of this method
                // has none.
                mAnimatorSet.setStartDelay(500);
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
}
