/*
 * Base screen for reader setup that optionally adds a close button on top of the parent's view and
 * sends connection requests to the hosting PinPlusSetupActivity. A cable connection needs the
 * RECORD_AUDIO permission: when it is missing, attemptConnection asks for it, and
 * onRequestPermissionsResult either retries the cable attempt or shows a dialog. That dialog asks
 * again, opens app settings, or backs out. Each activity call casts getActivity() to
 * PinPlusSetupActivity, so these fragments only work when that activity hosts them.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.util.PermissionUtils;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

public abstract class PinPlusSetupFragment extends SetupFragment {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the microphone request.
     */
    private static final int REQUEST_MICROPHONE_PERMISSION = 0;

    /**
     * Read only in onCreateView, so setShowCloseButton has to be called before the view is created
     * to have any effect.
     */
    private boolean mShowCloseButton = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = super.onCreateView(inflater, container, savedInstanceState);

        if (mShowCloseButton) {
            // Inflates into root and attaches to it, which needs the view from super to be a
            // ViewGroup, or the cast throws.
            getLayoutInflater(savedInstanceState).inflate(R.layout.button_close, (ViewGroup) root);
            root.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The close button behaves like the back key, so the activity's back handling
                    // decides what closing means.
                    getActivity().onBackPressed();
                }
            });
        }

        return root;
    }

    /**
     * Only CABLE is gated on the microphone permission; any other mode goes straight to the
     * activity. The mode is stored before handleConnectionRequest so the activity connects using
     * the new mode.
     */
    protected void attemptConnection(ConnectionMode mode) {
        if (mode == ConnectionMode.CABLE && !PermissionUtils.hasMicrophonePermission(getActivity())) {
            // Nothing connects here; the answer arrives later in onRequestPermissionsResult with
            // this request code.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE_PERMISSION);
        } else {
            ((PinPlusSetupActivity) getActivity()).setConnectionMode(mode);
            ((PinPlusSetupActivity) getActivity()).handleConnectionRequest();
        }
    }

    protected void resetFragmentCounter() {
        ((PinPlusSetupActivity) getActivity()).resetFragmentCounter();
    }

    public ConnectionMode getCurrentMode() {
        return ((PinPlusSetupActivity) getActivity()).getConnectionMode();
    }

    public ReaderType getReaderType() {
        return ((PinPlusSetupActivity) getActivity()).getReaderType();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_MICROPHONE_PERMISSION:
                // An empty grantResults array is handled as a denial. On a grant,
                // attemptConnection runs again and now passes the permission check.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    attemptConnection(ConnectionMode.CABLE);
                else
                    showMicrophonePermissionExplanation();

                break;
        }
    }

    private void showMicrophonePermissionExplanation() {
        // Per the Android API this returns false once the user has chosen not to be asked again,
        // so the positive button then opens the app settings screen instead of asking again.
        final boolean canShowExplanation = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO);
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.sumup_microphone_permission_request_text)
                .setPositiveButton(canShowExplanation ? R.string.sumup_ok : R.string.sumup_app_permission_settings,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (canShowExplanation)
                                    PermissionUtils.requestMicrophonePermission(getActivity(), REQUEST_MICROPHONE_PERMISSION);
                                else
                                    PermissionUtils.startSettingsActivity(getActivity());
                            }
                        })
                .setNeutralButton(R.string.L10N_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel dismisses the dialog and leaves the screen through back.
                        // setCancelable(false) below means the user must pick one of the two
                        // buttons.
                        dialogInterface.dismiss();
                        getActivity().onBackPressed();
                    }
                })
                .setCancelable(false)
                .show();
    }

    public void setShowCloseButton(boolean showCloseButton) {
        mShowCloseButton = showCloseButton;
    }

}
