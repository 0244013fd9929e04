/*
 * Immutable event carrying a dashboard signup URL string to its subscribers; it holds no other
 * state.
 */
package com.fenvevo.merchant.events;

public class DashboardSignupCompletionRequestEvent {
    private final String mDashboardSignupUrl;

    public DashboardSignupCompletionRequestEvent(String dashboardSignupUrl) {
        mDashboardSignupUrl = dashboardSignupUrl;
    }

    public String getDashboardSignupUrl() {
        return mDashboardSignupUrl;
    }
}
