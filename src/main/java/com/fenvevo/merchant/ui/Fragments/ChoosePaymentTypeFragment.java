/*
 * Shows a server-supplied list of payment-type buttons. Tapping one posts a
 * ShowCheckoutScreenEvent with that button's directive on the shared bus, which moves the checkout
 * on. A tap only goes ahead when a location fix is available; otherwise it asks for location
 * updates and shows an error. A button with a valid confirmation first opens a dialog that cannot
 * be dismissed; its agree action posts the directive, and its cancel action posts the cancel
 * directive when the button has one. mScreenData comes from the arguments through the builder and
 * is also saved and restored with Icepick.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.ShowCheckoutScreenEvent;
import com.fenvevo.merchant.location.LocationUtils;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Confirmation;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.ui.Adapters.PaymentTypeAdapter;
import com.fenvevo.merchant.util.Utils;

import icepick.Icepick;
import icepick.State;

import java.util.Map;

public class ChoosePaymentTypeFragment extends CheckoutFragment {
    /**
     * Supplementary-info key whose text, when non-empty, is shown in the info label above the
     * list.
     */
    private static final String SUPP_INFO_KEY = "disabled_text";

    @State
    Screen mScreenData;

    public static ChoosePaymentTypeFragment newInstance(Screen screen) {
        return ChoosePaymentTypeFragmentBuilder.newChoosePaymentTypeFragment(screen);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        // Runs after the Icepick restore, so the arguments' screen is what ends up in the field;
        // it throws IllegalStateException if the fragment was created without the builder.
        ChoosePaymentTypeFragmentBuilder.injectArguments(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_payment_type, container, false);
        initAdapter(view);
        return view;
    }

    /**
     * With null or empty text the label keeps its layout's default visibility; it is only made
     * visible when there is text.
     */
    public void fillSuppInfo(TextView info, String text) {
        if (!TextUtils.isEmpty(text)) {
            info.setText(text);
            info.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("unchecked")
    private void initAdapter(View view) {
        ListView listView = (ListView) view.findViewById(R.id.list_payment_types);
        TextView info = (TextView) view.findViewById(R.id.info_label);
        fillSuppInfo(info, mScreenData.getSuppInfo(SUPP_INFO_KEY, String.class));
        // Unchecked cast: the "images" entry is assumed to map image names to their data.
        Map<String, Object> images = mScreenData.getSuppInfo("images", Map.class);
        // The adapter and the click handler index the same getButtons() list, so row position p
        // always maps to button p.
        listView.setAdapter(new PaymentTypeAdapter(getActivity(), mScreenData.getButtons(), images));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                final ButtonData buttonData = mScreenData.getButtons().get(position);
                // Every selection is gated on a location fix; without one, nothing is posted.
                if (LocationUtils.isLocationAvailable()) {
                    // When a confirmation dialog was shown, the post happens later from its
                    // buttons, so nothing is posted here.
                    if (!confirmationRequired(buttonData)) {
                        postEventToChangeScreen(buttonData.getDirective());
                    }
                } else {
                    // Starts location updates so that a later tap can pass the check above.
                    LocationUtils.requestLocationUpdates();
                    String msg = getString(R.string.Err_NoRecentGeoLocationReceived);
                    String title = getString(R.string.sumup_geolocation_unavailable_title);
                    Utils.showMessage(getActivity(), msg, title);
                }
            }
        });
    }

    /**
     * Returns true only when a dialog was shown, telling the caller not to post the directive
     * itself.
     */
    private boolean confirmationRequired(final ButtonData buttonData) {
        boolean required = false;
        if (buttonData.hasValidConfirmation()) {
            Runnable runOnAgree = new Runnable() {
                @Override
                public void run() {
                    postEventToChangeScreen(buttonData.getDirective());
                }
            };
            // Without a cancel directive the runnable is null and the negative button only closes
            // the dialog.
            Runnable runOnCancel = buttonData.hasCancelDirective() ? new Runnable() {
                @Override
                public void run() {
                    postEventToChangeScreen(buttonData.getCancelDirective());
                }
            } : null;
            showConfirmationDialog(buttonData.getConfirmation(), runOnAgree, runOnCancel);
            required = true;
        }
        return required;
    }

    private void showConfirmationDialog(final Confirmation confirmation, final Runnable runOnAgree,
                                        final Runnable runOnCancel) {
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        // A null listener still shows the negative button; pressing it just dismisses the dialog.
        DialogInterface.OnClickListener cancelListener = null;
        if (runOnCancel != null) {
            cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    runOnCancel.run();
                }
            };
        }
        // Not cancelable, so back or an outside touch cannot close it; the user must press one of
        // the buttons.
        ad.setCancelable(false)
                .setMessage(confirmation.getNotification().getMessage())
                .setTitle(confirmation.getNotification().getTitle())
                .setPositiveButton(confirmation.getOkText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnAgree.run();
                    }
                })
                .setNegativeButton(confirmation.getCancelText(), cancelListener);
        ad.create().show();
    }

    private void postEventToChangeScreen(Directive buttonDirective) {
        // The checkout screen changes only through a subscriber of this bus event; this fragment
        // does not swap screens itself.
        CoreState.getBus().post(new ShowCheckoutScreenEvent(buttonDirective));
    }

    @Override
    public String getTitle() {
        // Returns null while mScreenData has not been set.
        return mScreenData!=null ? mScreenData.getTitle() : null;
    }

}
