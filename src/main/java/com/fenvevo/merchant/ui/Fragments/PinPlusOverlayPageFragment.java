/*
 * One page of the Bluetooth discovery pager, showing a reader picture with a "##" label built from
 * the last three characters of the scanned device's name. The step passed to newInstance decides
 * which pictures are used and whether the page starts on the front face. Front-first pages
 * schedule a card-flip 500 ms after the view is built. The label is positioned by padding derived
 * as fixed fractions of the page's declared size.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.transport.BtSmartAirTransport;

public class PinPlusOverlayPageFragment extends Fragment {


    private View mPinPlusBackContainer;
    private ImageView mPinPlusBackView;
    private ImageView mPinPlusFrontView;


    /**
     * The label's top-left corner sits at 47 percent of the width and 53.5 percent of the height
     * of the page's layout size.
     */
    private static final double OVERLAY_POSITION_PERCENT_X = 0.47;
    private static final double OVERLAY_POSITION_PERCENT_Y = 0.535;

    private static final String EXTRA_STEP = "step";
    private static final String PREFIX_OVERLAY = "##";
    private TextView mOverlay;

    private PinPlusBluetoothDiscoveryFragment.PinPlusOverlayStep mStep;

    /**
     * Use this factory to create the page; onCreate reads the step from the arguments it sets, and
     * constructing the fragment without them leaves no step to read.
     */
    public static PinPlusOverlayPageFragment newInstance(PinPlusBluetoothDiscoveryFragment.PinPlusOverlayStep step) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_STEP, step);

        PinPlusOverlayPageFragment fragment = new PinPlusOverlayPageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStep = (PinPlusBluetoothDiscoveryFragment.PinPlusOverlayStep) getArguments().getSerializable(EXTRA_STEP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_pinplus_overlay_page, container, false);

        // These are the sizes declared in the layout, not measured ones, since nothing has been
        // laid out yet. For a 400 by 300 page, paddingLeft = 0.47 × 400 = 188 and paddingTop =
        // (int)(0.535 × 300) = 160.
        int contentHeight = result.getLayoutParams().height;
        int contentWidth = result.getLayoutParams().width;
        int paddingTop = (int) (OVERLAY_POSITION_PERCENT_Y * contentHeight);
        int paddingLeft = (int) (OVERLAY_POSITION_PERCENT_X * contentWidth);

        mOverlay = (TextView) result.findViewById(R.id.tv_overlay);
        mOverlay.setPadding(paddingLeft, paddingTop, 0,0);

        ScannedPinPlusBluetoothDevice scannedDevice = mStep.getScannedDevice();
        // Takes the last three characters, so the device name must be at least three characters
        // long. For example, a name "Reader123" yields the label "##123".
        String suffix = scannedDevice.getName().substring(scannedDevice.getName().length() - 3, scannedDevice.getName().length());
        mOverlay.setText(PREFIX_OVERLAY + suffix);

        mPinPlusBackView = (ImageView) result.findViewById(R.id.iv_pinplus_back);
        mPinPlusBackContainer = result.findViewById(R.id.container_pinplus_back);
        mPinPlusFrontView = (ImageView) result.findViewById(R.id.iv_pinplus_front);

        mPinPlusBackView.setImageResource(mStep.getReaderType() == ReaderType.PINPLUS_AIR
                ? R.drawable.pp_setup_scan_result_back_air
                : R.drawable.pp_setup_scan_result_back_gmx);


        // On front-first pages the back is hidden at first, and the scheduled flip brings it in.
        if(mStep.isShowFront()){
            mPinPlusBackContainer.setAlpha(0);
            // An Air reader advertising the Air Lite service UUID gets its own front picture; all
            // other readers share the default one.
            if (mStep.getReaderType() == ReaderType.PINPLUS_AIR && mStep.getScannedDevice().getServiceUUID().equals(BtSmartAirTransport.AIR_LITE_SERVICE_UUID)) {
                 mPinPlusFrontView.setImageResource(R.drawable.pp_setup_scan_result_front_air_lite);
            } else {
                mPinPlusFrontView.setImageResource(R.drawable.pp_setup_scan_result_front);
            }

            // The delayed post is not tied to the view's lifetime, so flip checks the activity
            // before animating.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    flip();
                }
            }, 500);
        }
        return result;
    }

    /**
     * Rotates the back container in and the front picture out at the same time. It does nothing if
     * the activity is gone or finishing, which can happen when the delayed call fires after the
     * user has left.
     */
    public void flip() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            Animator first = AnimatorInflater.loadAnimator(getActivity(), R.animator.card_flip_right_in);
            first.setTarget(mPinPlusBackContainer);
            Animator second = AnimatorInflater.loadAnimator(getActivity(), R.animator.card_flip_right_out);
            second.setTarget(mPinPlusFrontView);
            AnimatorSet flipAnimatorSet = new AnimatorSet();
            flipAnimatorSet.playTogether(first, second);
            flipAnimatorSet.start();
        }
    }
}
