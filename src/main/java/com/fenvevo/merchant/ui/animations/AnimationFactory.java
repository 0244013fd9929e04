package com.fenvevo.merchant.ui.animations;

import android.view.View;
import android.widget.ViewAnimator;

/**
 * Turns a ViewAnimator over like a card to show its next child.
 */
public class AnimationFactory {

    private static final long HALF_FLIP_DURATION = 250;

    public enum FlipDirection {
        LEFT_RIGHT,
        RIGHT_LEFT
    }

    /**
     * The shown child turns away edge-on, then the next child (the first after the last) turns in.
     */
    public static void flipTransition(final ViewAnimator viewAnimator, FlipDirection direction) {
        final View fromView = viewAnimator.getCurrentView();
        final int nextIndex = (viewAnimator.getDisplayedChild() + 1) % viewAnimator.getChildCount();
        final View toView = viewAnimator.getChildAt(nextIndex);
        final float angle = direction == FlipDirection.LEFT_RIGHT ? 90f : -90f;
        viewAnimator.setInAnimation(null);
        viewAnimator.setOutAnimation(null);
        fromView.animate().rotationY(angle).setDuration(HALF_FLIP_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                fromView.setRotationY(0f);
                viewAnimator.setDisplayedChild(nextIndex);
                toView.setRotationY(-angle);
                toView.animate().rotationY(0f).setDuration(HALF_FLIP_DURATION).start();
            }
        }).start();
    }
}
