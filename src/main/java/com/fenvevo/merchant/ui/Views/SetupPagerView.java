package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvevo.merchant.R;

/**
 * Layout with a pager and a text describing the current step.
 */
public class SetupPagerView extends LinearLayout {

    private final ViewPager mPager;
    private final PagerContainer mContainer;
    private final TextView mStepText;

    public SetupPagerView(Context context) {
        this(context, null);
    }

    public SetupPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LayoutInflater.from(context).inflate(R.layout.view_setup_pager, this, true);
        mContainer = (PagerContainer) findViewById(R.id.pager_container);
        // Every page selection updates the step text.
        mContainer.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                handleStepChange(position);
            }
        });
        mPager = mContainer.getViewPager();
        mPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.margin_6x));
        // Keeps two pages on each side of the current one alive instead of destroying them on
        // swipe.
        mPager.setOffscreenPageLimit(2);

        mStepText = (TextView) findViewById(R.id.tv_status);
    }

    public ViewPager getPager() {
        return mPager;
    }

    /**
     * Throws ClassCastException if an adapter set through getPager() is not a StepAdapter.
     */
    public StepAdapter getAdapter() {
        return (StepAdapter) mPager.getAdapter();
    }

    public void setAdapter(StepAdapter adapter) {
        mPager.setAdapter(adapter);
        // ViewPager reports no page selection for the initial page, so the text for step 0 is set
        // here.
        handleStepChange(0);
    }

    /**
     * Set the text of the current step. Is being animated if the text changes.
     */
    private void handleStepChange(int position) {
        String oldStep = mStepText.getText().toString();
        String newStep = ((StepAdapter) mPager.getAdapter()).getText(position);
        // Text that is unchanged is left alone, so moving between pages with the same step does
        // not flicker.
        if (!oldStep.equals(newStep)) {
            // The text is hidden at once, replaced, then faded back in over 500 ms.
            mStepText.animate().setDuration(0).alpha(0.0f).start();
            mStepText.setText(newStep);
            mStepText.animate().setDuration(500).alpha(1.0f).start();
        }
    }

    /**
     * Get the index of the visible view.
     *
     * @return position of the current visible view
     */
    public int getPosition() {
        return mPager.getCurrentItem();
    }

    /**
     * Subclasses supply the step label shown for each page.
     */
    public static abstract class StepAdapter extends FragmentStatePagerAdapter {
        public StepAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Get the text describing the step at the given position.
         *
         * @param position Position of the step.
         * @return Text shown for the step.
         */
        public abstract String getText(int position);
    }
}
