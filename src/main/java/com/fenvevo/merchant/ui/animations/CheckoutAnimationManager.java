/*
 * Starts one server-described checkout animation at a time and, when asked to stop, fades the
 * screen back to just the reader image. animate maps the animation's type string to a controller,
 * stores it and passes it the options. While that controller is stored, any further animate call
 * throws. stopAnimation halts the controller, fades every other child of the view group out and
 * the reader image fully in, and when that fade ends notifyStopListeners clears the controller and
 * answers every caller that asked to stop. Stop calls made while a stop is already running only
 * queue their listener.
 */
package com.fenvevo.merchant.ui.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.serverdriven.model.Animation;
import com.fenvevo.merchant.util.CheckoutAnimUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The animations logic is on the controller classes.
 */
public class CheckoutAnimationManager {
    public static final String TYPE_CARD_INSERTION = "card_insertion";
    public static final String TYPE_PROCESSING = "processing";
    public static final String TYPE_PIN_ENTRY = "pin_entry";
    public static final String TYPE_CARD_COLLISION = "card_collision";
    public static final String TYPE_DOUBLE_TAP = "double_tap";

    public static final String OPTION_TAP = "tap";
    public static final String OPTION_DIP = "dip";
    public static final String OPTION_SWIPE = "swipe";

    /**
     * True from the first stopAnimation call until notifyStopListeners runs; later stop calls in
     * that window only add their listener.
     */
    public boolean mIsStopping;
    private final ViewGroup mViewGroup;
    private final View mBaseReaderView;
    private final Context mContext;
    private CheckoutAnimationController mCheckoutAnimationController;
    /**
     * Collects the listeners from all stop calls in one stop cycle; notifyStopListeners empties
     * it.
     */
    private List<AnimationStopListener> mStopListeners = new ArrayList<>();

    public CheckoutAnimationManager(Context context, ViewGroup viewGroup, View baseReaderView) {
        mViewGroup = viewGroup;
        mBaseReaderView = baseReaderView;
        mContext = context;
    }

    public boolean animate(Animation animation) {
        // The controller stays set until notifyStopListeners clears it, so animate also throws
        // while a stop fade is running; stop and wait for the listener before starting the next
        // animation.
        if (mCheckoutAnimationController != null) {
            throw new IllegalStateException("Can not start animation, animation already in progress");
        }

        boolean animated = true;

        switch (animation.getType()) {
            case TYPE_CARD_INSERTION:
                mCheckoutAnimationController = new InsertCardAnimationController(mContext, mViewGroup, mBaseReaderView);
                mCheckoutAnimationController.startAnimation(animation.getOptions());
                break;

            case TYPE_PROCESSING:
                mCheckoutAnimationController = new ProcessingAnimationController(mContext, mViewGroup, mBaseReaderView);
                mCheckoutAnimationController.startAnimation(animation.getOptions());
                break;

            case TYPE_PIN_ENTRY:
                mCheckoutAnimationController = new PinEntryAnimationController(mContext, mViewGroup, mBaseReaderView);
                mCheckoutAnimationController.startAnimation(animation.getOptions());
                break;

            case TYPE_DOUBLE_TAP:
                mCheckoutAnimationController = new DoubleTapAnimationController(mContext, mViewGroup, mBaseReaderView);
                mCheckoutAnimationController.startAnimation(animation.getOptions());
                break;

            case TYPE_CARD_COLLISION:
                mCheckoutAnimationController = new CardCollisionAnimationController(mContext, mViewGroup, mBaseReaderView);
                mCheckoutAnimationController.startAnimation(animation.getOptions());
                break;

            // An unknown type leaves no controller set, so isShowingAnimation stays false and a
            // later animate call is allowed.
            default:
                animated = false;
                Log.e("Unknown animation " + animation.getType());
        }

        return animated;
    }

    /**
     * Stops current animation.
     * It will notify {@link AnimationStopListener} when it was stopped.
     */
    public synchronized void stopAnimation(@Nullable AnimationStopListener animationStopListener) {
        // A null listener still triggers the stop; it just gets no callback.
        if (animationStopListener != null) {
            mStopListeners.add(animationStopListener);
        }

        //Animation is already stopping.
        if (mIsStopping) {
            return;
        }

        mIsStopping = true;

        // The controller can be null here, for example when nothing is animating, yet the fade
        // below still runs over the current children.
        if (mCheckoutAnimationController != null) {
            mCheckoutAnimationController.stopAnimation();
        }

        List<Animator> animationList = new ArrayList<>();
        for (int i = 0; i < mViewGroup.getChildCount(); i++) {
            View view = mViewGroup.getChildAt(i);

            // Children are matched by id only, so any child that shares the reader view's id is
            // faded in instead of out.
            if (view.getId() == mBaseReaderView.getId()) {
                if (view.getAlpha() != 1) {
                    ObjectAnimator cardFadeInAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 1f);
                    cardFadeInAnimator.setInterpolator(new DecelerateInterpolator());
                    animationList.add(cardFadeInAnimator);
                }
            } else {
                ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0f);
                fadeOutAnim.setInterpolator(new DecelerateInterpolator());
                animationList.add(fadeOutAnim);
                CheckoutAnimUtils.addRemoveViewListener(view, fadeOutAnim);
            }
        }

        // This happens when the group is empty or holds only the reader view at full alpha;
        // listeners are then answered synchronously inside this call.
        if (animationList.size() == 0) {
            notifyStopListeners();

        } else {
            AnimatorSet stopAnimation = new AnimatorSet();
            stopAnimation.playTogether(animationList);
            stopAnimation.start();
            stopAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    notifyStopListeners();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        }
    }

    /**
     * Example: stop is called with A, then with B and C while the fade runs; only A's call starts
     * the fade, and when it ends C gets false while B and A get true.
     */
    public void notifyStopListeners() {
        // Both fields are reset before any listener is called, so a listener can start a new
        // animation from its callback without animate throwing.
        mCheckoutAnimationController = null;
        mIsStopping = false;
        // Restores the reader image to the top of the group's drawing order.
        mBaseReaderView.bringToFront();

        //Notify all listeners on the reverse order they were added.
        //The most recently added listener gets false, all others get true.
        for (int i = mStopListeners.size() - 1; i >= 0; i--) {
            if (i == mStopListeners.size() - 1) {
                mStopListeners.get(i).onStopComplete(false);
            } else {
                mStopListeners.get(i).onStopComplete(true);
            }
        }

        mStopListeners.clear();
    }

    /**
     * True from a successful animate until its stop completes, including while the stop fade is
     * still running.
     */
    public boolean isShowingAnimation() {
        return mCheckoutAnimationController != null;
    }

    public interface AnimationStopListener {
        void onStopComplete(boolean wasQueued);
    }
}
