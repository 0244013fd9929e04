/*
 * Shows firmware upload progress as a circular gauge plus a status text with the estimated
 * remaining time. Progress arrives as FirmwareFileLoadUpdateEvent posts on the shared Otto bus.
 * The fragment registers in onCreate and unregisters in onDestroy, so it receives events for its
 * whole lifetime, even while paused. The screen is kept on only while the fragment is resumed.
 * Cancelling does not stop the upload directly; it asks the activity to show a confirmation
 * dialog.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.FirmwareFileLoadUpdateEvent;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.ui.Views.CircleProgress;

public class PinPlusFirmwareUploadOngoingFragment extends PinPlusSetupFragment {
    private CircleProgress mCircleProgressView;
    private TextView mStatusTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration must be paired with the unregister in onDestroy, or the bus keeps a
        // reference to this fragment.
        CoreState.getBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keep the screen on while the firmware update is running.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the flag set in onResume so the screen can sleep again once this page is not in
        // front.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CoreState.getBus().unregister(this);
    }

    @Override
    protected View createInstructionView(ViewGroup rootView) {
        View result = LayoutInflater.from(getActivity()).inflate(R.layout.instruction_firmware_update_progress, rootView, false);
        mStatusTextView = (TextView) result.findViewById(R.id.tv_status);
        mStatusTextView.setText(getString(R.string.pp_setup_text_firmware_update_ongoing));
        mCircleProgressView = (CircleProgress) result.findViewById(R.id.circle_progress);

        return result;
    }

    @Override
    protected int getLeftButtonText() {
        return R.string.pp_btn_fw_cancel;
    }

    @Override
    protected void handleLeftButtonClick() {
        PinPlusSetupActivity activity = (PinPlusSetupActivity) getActivity();
        // Only opens a confirmation dialog; the activity decides whether to actually cancel.
        activity.showConfirmCancelFWUpdateDialog();
    }

    @Override
    protected int getLeftButtonLayout() {
        return R.layout.button_setup_tertiary;
    }

    /**
     * Otto calls this for each posted FirmwareFileLoadUpdateEvent, on the thread that posted it.
     * The handler writes to views created in createInstructionView.
     */
    @Subscribe
    public void onProgressUpdate(FirmwareFileLoadUpdateEvent event) {
        // Integer division truncates: 59,999 ms gives 59 s.
        long estimatedSeconds = event.getEstimatedRemainingTimeMs() / 1000;
        String timeText;
        // At exactly 100 percent, "installing" replaces any time estimate.
        if (event.getProgressPercent() == 100) {
            timeText = getString(R.string.sumup_pp_setup_firmware_update_installing);
        } else {
            if (estimatedSeconds > 60) {
                // Rounds up by adding one whole minute. For example, 150,000 ms gives 150 s, so 2
                // + 1 = 3 minutes; 61 s gives 2 minutes.
                int estimatedMinutes = (int) (estimatedSeconds / 60) + 1;
                timeText = getString(R.string.sumup_pp_setup_firmware_update_minutes_remaining, estimatedMinutes);
            } else {
                // Any estimate of 60 s or less, including 0, is shown as "one minute remaining".
                timeText = getString(R.string.sumup_pp_setup_firmware_update_one_minute_remaining);
            }
        }

        mCircleProgressView.setProgress(event.getProgressPercent());
        // Keeps the base "update ongoing" text and appends the time line after a blank line.
        mStatusTextView.setText(getString(R.string.pp_setup_text_firmware_update_ongoing) + "\n\n" + timeText);
    }
}
