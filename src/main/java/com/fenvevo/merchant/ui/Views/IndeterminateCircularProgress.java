/*
 * Inflates a fixed layout into this RelativeLayout and puts a progress drawable, built from the
 * same XML attributes, into its ImageView. The animation starts in the constructor, so the spinner
 * runs as soon as the view exists.
 */
package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvevo.merchant.R;

/**
 * Layout showing an animated indeterminate circular progress drawable.
 */
public class IndeterminateCircularProgress extends RelativeLayout {

    public IndeterminateCircularProgress(Context context) {
        this(context, null);
    }

    public IndeterminateCircularProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndeterminateCircularProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this is what lets findViewById below find the inflated ImageView.
        inflater.inflate(R.layout.indeterminate_circular_progress, this, true);

        final IndeterminateProgressDrawable drawable = IndeterminateProgressDrawable.newInstance(context, attrs);
        ImageView circle = (ImageView) findViewById(R.id.indeterminate_progress);
        circle.setImageDrawable(drawable);
        drawable.start();
    }
}
