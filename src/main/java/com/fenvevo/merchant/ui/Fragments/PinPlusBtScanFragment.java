/*
 * Shows a Bluetooth scanning screen with a looping scan animation and a status line that rotates
 * through hints. createInstructionView builds the view and the animation controller. onResume
 * starts the four-second text cycle and, after the animation container's next layout pass, the
 * animation. onPause stops both, so each resume restarts the loop from where it left off.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.animations.BtScanAnimationController;

public class PinPlusBtScanFragment extends PinPlusSetupFragment {
    private TextView mStatusTextView;
    private ViewGroup mAnimationContainer;

    private BtScanAnimationController mSetupAnimationController;
    /**
     * Bound to the main looper so the delayed runnable changes the TextView on the UI thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single instance is kept for the fragment's lifetime, so removeCallbacks in onPause can
     * find the pending post, and the hint index carries over across pause and resume.
     */
    Runnable mChangeTextRunnable = new ChangeTextRunnable();

    @Override
    protected View createInstructionView(final ViewGroup rootView) {
        View result = LayoutInflater.from(getActivity()).inflate(R.layout.instruction_bt_scan, rootView, false);
        mStatusTextView = (TextView) result.findViewById(R.id.tv_status);
        mStatusTextView.setText(R.string.sumup_pp_setup_searching);
        mAnimationContainer = (ViewGroup) result.findViewById(R.id.container_animation);

        mSetupAnimationController = new BtScanAnimationController();
        mSetupAnimationController.init(mAnimationContainer);
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        cycleText();
        // Waits for the container's next layout pass before starting the animation. The listener
        // then removes itself, so the animation starts once per resume.
        mAnimationContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                // Below API 16 only the older removal method exists; @SuppressLint above silences
                // the lint warning for the newer call in the else branch.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mAnimationContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mAnimationContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                mSetupAnimationController.startScanAnimation();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mChangeTextRunnable);
        mSetupAnimationController.stopScanAnimation();
    }

    private void cycleText() {
        mHandler.postDelayed(mChangeTextRunnable, 4000);
    }

    private class ChangeTextRunnable implements  Runnable{

        private static final int INSTRUCTIONS_SIZE = 3;

        /**
         * Cycles 0, 1, 2, 0, and so on. Starting from the "searching" text set at creation, the
         * status shows "charge batteries" at 4 s, "check power" at 8 s and "searching" again at 12
         * s.
         */
        int mInstructionIndex = 0;

        @Override
        public void run() {
            String newText;
            switch (mInstructionIndex) {
                case 0:
                    newText = getString(R.string.sumup_pp_setup_charge_batteries);
                    break;
                case 1:
                    newText = getString(R.string.pp_setup_check_power);
                    break;
                case 2:
                    newText = getString(R.string.sumup_pp_setup_searching);
                    break;
                default:
                    throw new IllegalStateException("Unknown index " + mInstructionIndex);
            }
            // Hides the text at once, swaps it, then fades it back in over 500 ms.
            mStatusTextView.animate().setDuration(0).alpha(0.f).start();
            mStatusTextView.setText(newText);
            mStatusTextView.animate().setDuration(500).alpha(1.f).start();
            // The modulo keeps the index in the range 0 to 2, so the default branch above is not
            // reached.
            mInstructionIndex = (mInstructionIndex + 1) % INSTRUCTIONS_SIZE;
            // Reschedules itself, so the loop keeps running until onPause removes the callback.
            cycleText();
        }
    }
}
