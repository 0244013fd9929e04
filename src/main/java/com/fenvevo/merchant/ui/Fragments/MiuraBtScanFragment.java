/*
 * Shows the Bluetooth scan instruction view with a status text and an animation.
 * createInstructionView injects the animation controller, inflates the layout and initialises the
 * controller with the animation container. onResume waits for the container's next layout pass
 * before starting the animation, and onPause stops it.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.animations.BtScanAnimationController;

import javax.inject.Inject;

public class MiuraBtScanFragment extends MiuraSetupFragment {

    @Inject
    BtScanAnimationController mBtScanAnimationController;

    private TextView mStatusTextView;
    private ViewGroup mAnimationContainer;

    @Override
    public void onResume() {
        super.onResume();
        // A new listener is added on every resume and removes itself on its first callback, so the
        // animation starts once per resume and only after the container has been laid out. This
        // relies on mAnimationContainer, which only createInstructionView sets.
        mAnimationContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                // Before Jelly Bean only the older removeGlobalOnLayoutListener exists. The lint
                // suppression covers the newer call in the other branch.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mAnimationContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mAnimationContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                mBtScanAnimationController.startScanAnimation();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mBtScanAnimationController.stopScanAnimation();
    }

    @Override
    protected View createInstructionView(ViewGroup container) {
        // Injection has to happen here because mBtScanAnimationController is used a few lines
        // below, in init.
        CoreState.Instance().inject(this);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.instruction_bt_scan, container, false);

        mStatusTextView = (TextView) view.findViewById(R.id.tv_status);
        String text = getString(R.string.sumup_miura_setup_searching) + "\n"
                + getString(R.string.sumup_miura_setup_connect_instruction);
        mStatusTextView.setText(text);

        mAnimationContainer = (ViewGroup) view.findViewById(R.id.container_animation);
        mBtScanAnimationController.init(mAnimationContainer);

        return view;
    }
}
