/*
 * Base class for checkout screens. Subclasses supply a title that onResume applies to the activity
 * and may override the back-press and activity pause or resume hooks. It keeps at most one dialog,
 * dismissing the previous one when a new one is shown and the current one on stop, and shows the
 * order total bar unless a subclass opts out. Helpers load screen images, clear the order and
 * finish, and send affiliate responses.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.util.BitmapUtils;

import java.util.Map;

public abstract class CheckoutFragment extends SumUpBaseFragment {

    /**
     * Holds the last dialog passed to showDialog; showDialog and onStop dismiss it.
     */
    private Dialog mDialog;

    public abstract String getTitle();

    // Sub classes can override this method in order to handle the hardware or software back press
    // event.
    // If the back press should be disabled return true, if not return false.
    public boolean handleOnBackPressed() {
        return false;
    }

    // Sub classes can override this method in order to handle the activity's onPause method
    public void handleActivityOnPause() {
    }

    // Sub classes can override this method in order to handle the activity's onResume method
    public void handleActivityOnResume() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null title leaves the activity title unchanged.
        if (getTitle() != null) {
            getActivity().setTitle(getTitle());
        }
    }

    @Override
    public void onStop() {
        // The dialog is dismissed before the superclass stop runs.
        dismissDialog();
        super.onStop();
    }

    protected void setUpImageView(Screen screenData, ImageLoader imageLoader, ImageView imageView,
                                  String imageName) {
        // Expects supp info "images" to map each image name to data that BitmapUtils turns into a
        // URL; a missing map, a missing entry or a URL not starting with "http" leaves the image
        // view untouched. Since the check is a prefix test, both http and https URLs pass.
        Map suppInfo = screenData.getSuppInfo("images", Map.class);
        if (suppInfo == null) {
            return;
        }
        String url = null;
        Map imageData = (Map) suppInfo.get(imageName);
        if (imageData != null) {
            url = BitmapUtils.getImageUrlForScreenConfiguration(getActivity(), imageData);
        }
        if (url != null && url.startsWith("http")) {
            imageLoader.displayImage(url, imageView);
        }
    }

    protected void cleanOrderTransactionDataAndFinish() {
        // The order pad is cleared before the activity finishes.
        OrderModel.Instance().clearOrderPad();
        getActivity().finish();
    }

    public void showConfirmCancelPayment(DialogInterface.OnClickListener yesListener,
                                         DialogInterface.OnClickListener noListener) {
        String title = getString(R.string.L10N_PaymentConfirmation_title_PaymentPending);
        String message = getString(R.string.L10N_PaymentConfirmation_CancelCheckoutQuestion);

        AlertDialog confirmDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.L10N_Yes, yesListener)
                .setNegativeButton(R.string.L10N_No, noListener).create();

        showDialog(confirmDialog);
    }

    public void showDialog(Dialog dialog) {
        // Any earlier dialog is dismissed first, so only one is showing from this fragment.
        dismissDialog();
        mDialog = dialog;
        mDialog.show();
    }

    private void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the activity exists, since the total bar is looked up in the activity's
        // layout.
        if (shouldShowTotalBar()) {
            showTotalBar();
        }
    }

    private void showTotalBar() {
        View totalBar = getActivity().findViewById(R.id.order_total_bar);
        // Layouts without the bar are skipped without error.
        if (totalBar != null) {
            totalBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Subclasses return false to keep the total bar as it is.
     */
    protected boolean shouldShowTotalBar() {
        return true;
    }

    protected void sendAffiliateResponseFailed() {
        // Failure sends 2 and both success variants send 1; the final flag is true only in the
        // with-receipt variant.
        LoadSumUpPaymentsActivity.sendAffiliateResponse(getActivity(),
                                                        2,
                                                        "Transaction failed.",
                                                        false);
    }

    protected void sendAffiliateResponseSuccessWithReceipt() {
        LoadSumUpPaymentsActivity.sendAffiliateResponse(getActivity(),
                                                        1,
                                                        "Transaction successful.",
                                                        true);
    }

    protected void sendAffiliateResponseSuccessWithoutReceipt() {
        LoadSumUpPaymentsActivity.sendAffiliateResponse(getActivity(),
                                                        1,
                                                        "Transaction successful.",
                                                        false);
    }
}
