/*
 * Base for checkout animations that draw into a shared container alongside a base view. Subclasses
 * add image views and a full-size white overlay through these helpers, then collect overlay fade
 * animators into their own list to play. addFadeToWhiteView must run before either fade helper,
 * since both target the overlay it creates. Calling it again replaces the overlay those helpers
 * use.
 */
package com.fenvevo.merchant.ui.animations;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class CheckoutAnimationController {

    protected final View mBaseImageView;
    protected final Context mContext;
    protected ViewGroup mViewGroup;
    private View mFadeToWhiteView;

    public CheckoutAnimationController(Context context, ViewGroup viewGroup, View baseImageView) {
        mContext = context;
        mViewGroup = viewGroup;
        mBaseImageView = baseImageView;
    }

    // removes all child views except for base image view
    protected void removeViews() {
        // Walks backward so removing a child does not shift the indices still to be visited;
        // children are kept by matching the base view's id.
        for (int position = mViewGroup.getChildCount() - 1; position >= 0; position--) {
            if (mViewGroup.getChildAt(position).getId() != mBaseImageView.getId()) {
                mViewGroup.removeViewAt(position);
            }
        }
    }

    protected ImageView addImageView(int imageResource, float resizeRatio) {
        ImageView imageView = new AppCompatImageView(mContext);
        mViewGroup.addView(imageView);

        imageView.setImageResource(imageResource);
        ViewUtils.resizeImageView(imageView, resizeRatio);
        return imageView;
    }

    protected void addFadeToWhiteView() {
        mFadeToWhiteView = new View(mContext);
        mViewGroup.addView(mFadeToWhiteView);
        mFadeToWhiteView.bringToFront();
        mFadeToWhiteView.setBackgroundColor(
                mContext.getResources().getColor(R.color.sumup_off_white));
        // Layout params exist because addView just assigned them; the overlay is sized to the
        // container's full width and height.
        mFadeToWhiteView.getLayoutParams().width = ViewUtils.getPercentOfWidth(mViewGroup, 1f);
        mFadeToWhiteView.getLayoutParams().height = ViewUtils.getPercentOfHeight(mViewGroup, 1f);
        mFadeToWhiteView.setAlpha(0f);
    }

    /**
     * Fading in takes 600 ms and slows at the end; the reverse fade below takes 800 ms and speeds
     * up.
     */
    protected void addFadeToWhiteAnim(List<Animator> animators, int delay) {
        ObjectAnimator fadeAlphaAnim =
                ObjectAnimator.ofFloat(mFadeToWhiteView, View.ALPHA, 0f, 1f);
        fadeAlphaAnim.setStartDelay(delay);
        fadeAlphaAnim.setDuration(600);
        fadeAlphaAnim.setInterpolator(new DecelerateInterpolator());
        animators.add(fadeAlphaAnim);
    }

    /**
     * The delay counts from the start of the set the caller plays, for example 1500 ms in the card
     * animation.
     */
    protected void addFadeFromWhiteAnim(ArrayList<Animator> animators, int delay) {
        ObjectAnimator fadeAlphaAnim =
                ObjectAnimator.ofFloat(mFadeToWhiteView, View.ALPHA, 1f, 0f);
        fadeAlphaAnim.setInterpolator(new AccelerateInterpolator());
        fadeAlphaAnim.setStartDelay(delay);
        fadeAlphaAnim.setDuration(800);
        animators.add(fadeAlphaAnim);
    }

    public abstract void startAnimation(List<String> txns);

    public abstract void stopAnimation();
}
