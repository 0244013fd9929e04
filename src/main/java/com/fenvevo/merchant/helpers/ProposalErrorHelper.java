/*
 * Acts on a server-sent error proposal. It either asks the user first in a confirmation dialog or
 * runs the proposal's directive straight away. The only supported directive opens a static screen
 * registered in FlowState as an activity; fragment screens and any other action throw
 * IllegalArgumentException.
 */
package com.fenvevo.merchant.helpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Confirmation;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.StaticScreenEntry;
import com.fenvevo.merchant.ui.Activities.DashboardActivity;

public class ProposalErrorHelper {

    public static void handleProposal(final Activity activity, final com.fenvevo.merchant.serverdriven.model.Error.Proposal proposal) {
        Confirmation confirmation = proposal.getConfirmation();
        // With confirmation on, the directive runs only from the positive button. The negative
        // button does nothing unless the host is the API loading activity, which then sends an
        // affiliate response with code 2 and the text "User aborted prompt".
        if (confirmation.isShow()) {
            new AlertDialog.Builder(activity)
                    .setMessage(confirmation.getNotification().getMessage())
                    .setTitle(confirmation.getNotification().getTitle())
                    .setPositiveButton(confirmation.getOkText(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            executeDirective(activity, proposal.getDirective());
                        }
                    })
                    .setNegativeButton(confirmation.getCancelText(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (activity instanceof LoadSumUpPaymentsActivity) {
                                LoadSumUpPaymentsActivity.sendAffiliateResponse(activity, 2,
                                        "User aborted prompt", false);
                            }
                        }
                    })
                    .create().show();
        } else {
            executeDirective(activity, proposal.getDirective());
        }
    }

    /**
     * Looks up the screen entry by the directive's screen reference. The dashboard is opened
     * through its own openForResult helper; any other activity is started with a plain intent
     * carrying the directive parameters as extras.
     */
    private static void executeDirective(Activity activity, Directive directive) {
        if (directive.getAction() == Directive.Action.OPEN_STATIC_SCREEN) {
            StaticScreenEntry screenEntry = FlowState.getStaticScreenForRef(directive.getScreenRef());
            // Only activity screens can be launched here, so fragment entries are rejected.
            if (screenEntry.isFragment()) {
                throw new IllegalArgumentException("Unsupported screen type " + screenEntry);
            }

            if (screenEntry.getActivityClass() == DashboardActivity.class) {
                DashboardActivity.openForResult(activity, directive.getParamsAsBundle());
            } else {
                Intent intent = new Intent(activity, screenEntry.getActivityClass());
                intent.putExtras(directive.getParamsAsBundle());
                activity.startActivity(intent);
            }
        } else {
            // On the dialog path this exception is raised inside the positive button's click
            // listener, not in handleProposal.
            throw new IllegalArgumentException("Unsupported directive " + directive.getAction());
        }
    }
}
