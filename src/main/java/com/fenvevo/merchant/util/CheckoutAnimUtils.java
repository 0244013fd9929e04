/*
 * Builds alpha animators that fade views in (accelerating) and out (decelerating), and attaches a
 * listener that detaches a view from its parent once an animation ends. No duration is set here,
 * so the animator default applies unless the caller sets one.
 */
package com.fenvevo.merchant.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class CheckoutAnimUtils {
    public static ObjectAnimator fadeIn(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0, 1);
        animator.setInterpolator(new AccelerateInterpolator());
        return animator;
    }

    public static ObjectAnimator fadeOut(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1, 0);
        animator.setInterpolator(new DecelerateInterpolator());
        return animator;
    }

    /**
     * Immediately remove a view from the view hierarchy after an animation ended.
     */
    public static void addRemoveViewListener(final View view, Animator animator) {
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
                // Do nothing.
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // Cancelling the animator also reaches onAnimationEnd, so the view is removed on
                // cancel too; the view must still have a ViewGroup parent then, as the parent is
                // cast and used unchecked.
                ViewGroup parent = (ViewGroup) view.getParent();
                parent.removeView(view);
            }

            @Override
            public void onAnimationCancel(final Animator animation) {

            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
                // Do nothing.
            }
        });
    }
}
