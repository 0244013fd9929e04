/*
 * Draws a Bluetooth scanning pulse inside a RelativeLayout: three centered rings repeatedly grow
 * and fade on staggered timers above a fixed ring, with an icon on top. init must run before
 * startScanAnimation, because it supplies the container and the main-thread Handler that the ring
 * timers are posted to. Each ring's AnimatorSet restarts itself from its end listener while
 * mIsScanRunning is true. stopScanAnimation only clears that flag, so rings halt after their
 * current cycle. Views added here stay in the container.
 */
package com.fenvevo.merchant.ui.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.ViewUtils;

import javax.inject.Inject;

public class BtScanAnimationController {

    private static final int RING_EXPAND_DURATION = 2000;

    private static final int NUM_OF_RINGS = 3;

    private Context mContext;
    private Handler mHandler;

    private ViewGroup mViewGroup;

    private boolean mIsScanRunning;

    @Inject
    public BtScanAnimationController() {
        mContext = CoreState.Instance().getContext();
    }

    public void init(ViewGroup viewGroup) {
        this.mViewGroup = viewGroup;
        // Bound to the main looper so delayed ring starts and restarts run on the UI thread that
        // owns the views.
        mHandler = new Handler(mContext.getMainLooper());
    }

    public void startScanAnimation() {
        mIsScanRunning = true;

        for (int i = 0; i < NUM_OF_RINGS; i++) {
            ImageView ring = addCenteredImageView(R.drawable.vector_circle_blue, 0.8f);

            // Integer math divides first: 2000 / 3 = 666, giving delays of 0, 666 and 1332 ms so
            // the rings pulse evenly apart.
            int animationDelay = RING_EXPAND_DURATION / NUM_OF_RINGS * i;
            startRingWithDelay(ring, animationDelay);
        }

        // Static ring of the same size that never animates, marking where the expanding rings
        // begin.
        addCenteredImageView(R.drawable.vector_circle_blue, 0.8f);

        // Added last so it sits above the rings in drawing order.
        addCenteredImageView(R.drawable.bt_icon, 0.15f);
    }

    private void startRingWithDelay(final View ring, int animationDelay) {
        mHandler.postDelayed(new Runnable() {
            @Override public void run() {
                expandAndFade(ring);
            }
        }, animationDelay);
    }

    private void expandAndFade(final View ring) {
        final AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator hideAnimAlpha = ObjectAnimator.ofFloat(ring, View.ALPHA, 0.8f, 0f);
        hideAnimAlpha.setInterpolator(new AccelerateInterpolator());
        hideAnimAlpha.setDuration(RING_EXPAND_DURATION);

        AnimatorSet hideAnimScale = new AnimatorSet();
        hideAnimScale.setDuration(RING_EXPAND_DURATION);
        hideAnimScale.playTogether(ObjectAnimator.ofFloat(ring, View.SCALE_X, 1f, 1.55f),
                ObjectAnimator.ofFloat(ring, View.SCALE_Y, 1f, 1.55f));

        animatorSet.playTogether(hideAnimAlpha, hideAnimScale);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The restart is posted rather than called inside the end callback, and is skipped
                // once the flag is cleared.
                if (mIsScanRunning) {
                    mHandler.post(new Runnable() {
                        @Override public void run() {
                            animatorSet.start();
                        }
                    });
                }
            }
        });
        animatorSet.start();
    }

    public void stopScanAnimation() {
        mIsScanRunning = false;
    }

    protected ImageView addCenteredImageView(int imageResource, float resizePercent) {
        ImageView imageView = new AppCompatImageView(mContext);
        // Adding first lets the parent assign layout params; the cast below requires the parent to
        // be a RelativeLayout.
        mViewGroup.addView(imageView);

        // center icon
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        imageView.setLayoutParams(layoutParams);

        imageView.setImageResource(imageResource);
        ViewUtils.resizeImageView(imageView, resizePercent);

        return imageView;
    }
}
