/*
 * Event reporting a user action during an EMV flow: cancel, selection or signature.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;

public class EmvUserActionEvent {
    private final Directive mDirective;
    private final UserAction mUserAction;
    private Params mParams;

    /**
     * Each constructor sets at most one payload. This one keeps params with no directive, the
     * directive constructor leaves params null, and the bare constructor leaves both null.
     * Subscribers therefore need to check which payload is present.
     */
    public EmvUserActionEvent(UserAction userAction, Params params) {
        mUserAction = userAction;
        mParams = params;
        mDirective = null;
    }

    public EmvUserActionEvent(UserAction userAction, Directive directive) {
        mUserAction = userAction;
        mDirective = directive;
    }

    public EmvUserActionEvent(UserAction userAction) {
        mUserAction = userAction;
        mDirective = null;
    }

    public UserAction getUserAction() {
        return mUserAction;
    }

    public Directive getDirective() {
        return mDirective;
    }

    public Params getParams() { return mParams; }

    public enum UserAction {
        CANCEL, SELECTION, SIGNATURE
    }
}
