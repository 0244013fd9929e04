/*
 * Small static helpers for sizing views and giving feedback: dp-to-pixel conversion, sizes taken
 * as fractions of a view's current width or height, image sizing that keeps the aspect ratio, text
 * and enabled setters, and a shake animation. The fraction helpers read the view's laid-out size,
 * so they return 0 before layout.
 */
package com.fenvevo.merchant.util;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewUtils {

    private static final long SHAKE_DURATION_MS = 500;

    private ViewUtils() {
    }

    public static float convertDpToPx(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * Takes a factor, not a percentage: 0.5 of a 720 px wide view gives 360, rounded to the
     * nearest pixel.
     */
    public static int getPercentOfWidth(View view, float fraction) {
        return Math.round(view.getWidth() * fraction);
    }

    public static int getPercentOfHeight(View view, float fraction) {
        return Math.round(view.getHeight() * fraction);
    }

    /**
     * Sizes an image view already added to its parent to the given fraction of the parent's
     * width, keeping the aspect ratio of its drawable.
     */
    public static void resizeImageView(ImageView imageView, float fractionOfParentWidth) {
        // The parent must already be laid out; otherwise its width is 0 and the image view gets no
        // size.
        int width = getPercentOfWidth((View) imageView.getParent(), fractionOfParentWidth);
        Drawable drawable = imageView.getDrawable();
        // Integer math, so the result is truncated: 300 px wide with a 200x100 drawable gives 150.
        // With no drawable or no intrinsic size, the view is made square.
        int height = (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
                ? width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth()
                : width;
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = width;
        params.height = height;
        imageView.setLayoutParams(params);
    }

    public static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
    }

    public static void setLabel(Activity activity, int id, CharSequence text) {
        View view = activity.findViewById(id);
        // Ids that are missing or that do not name a text view are ignored.
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    /**
     * Shakes the view sideways to point at a wrong input.
     */
    public static void shakeView(View view) {
        float d = convertDpToPx(view.getResources(), 8);
        // Four full 8 dp swings, then two half swings, ending at 0 so that the view comes back to
        // rest where it started.
        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, d, -d, d, -d, d / 2, -d / 2, 0)
                .setDuration(SHAKE_DURATION_MS)
                .start();
    }
}
