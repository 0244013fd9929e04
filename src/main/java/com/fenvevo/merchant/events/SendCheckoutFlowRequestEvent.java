/*
 * Pairs a progress handler with the Activity that started a checkout flow request, so whoever
 * receives the event can reach both and close the progress dialog when it is done.
 */
package com.fenvevo.merchant.events;

import android.app.Activity;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

public class SendCheckoutFlowRequestEvent {
    private final RpcEventProgressHelper.ResponseProgressHandler mHandler;
    private final Activity mActivity;

    public SendCheckoutFlowRequestEvent(RpcEventProgressHelper.ResponseProgressHandler handler, Activity activity) {
        mHandler = handler;
        mActivity = activity;
    }

    public RpcEventProgressHelper.ResponseProgressHandler getHandler() {
        return mHandler;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Throws a NullPointerException if the event was built with a null handler.
     */
    public void cancelProgressDialog() {
        mHandler.getProgressIndicator().dismiss();
    }
}
