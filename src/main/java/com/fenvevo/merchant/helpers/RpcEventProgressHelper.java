/*
 * Connects finished RPC events to the UI. An RpcEventHandler receives each event through onEvent.
 * The two abstract handlers route it to onError or onSuccess and show a default toast before
 * onError. ResponseProgressHandler also dismisses a progress dialog first and afterwards notifies
 * an optional completion handler once. SimpleActionHandler builds on it to show a message for
 * either outcome, and finish gives the same dismiss-or-forward step for an untyped object.
 */
package com.fenvevo.merchant.helpers;

import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.util.Utils;

public class RpcEventProgressHelper {

    /**
     * Extends the raw ResponseProgressHandler, so onSuccess receives a plain rpcEvent. A zero
     * msgId shows nothing on success. A null title gives toasts, and a title gives a message
     * dialog through Utils.
     */
    public static class SimpleActionHandler extends ResponseProgressHandler {

        private final String mDialogTitle;
        private final int mMsgId;
        private final Context mContext;

        /**
         * The context may be null, and then no message is shown for either outcome.
         */
        public SimpleActionHandler(Dialog progress, Context context, int msgId, String dialogTitle) {
            super(progress);
            mDialogTitle = dialogTitle;
            mMsgId = msgId;
            mContext = context;
        }

        public SimpleActionHandler(Dialog progress, Context context, int msgId) {
            this(progress, context, msgId, null);
        }

        @Override
        public void onError(rpcEvent event) {
            // Shows the error text taken from jsonUtil; a null or empty text shows nothing.
            if (mContext != null) {
                showMessage(jsonUtil.getEventError(event));
            }
        }

        @Override
        public void onSuccess(rpcEvent event) {
            if (mContext != null) {
                showMessage(mMsgId != 0 ? mContext.getString(mMsgId): null);
            }
        }

        private void showMessage(String msg) {
            if (msg != null && !msg.isEmpty()) {
                if (mDialogTitle != null) {
                    Utils.showMessage(mContext, msg, mDialogTitle);
                } else {
                    Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Uses the application context from CoreState, so no activity is needed, but the result can
     * only be a long toast.
     */
    public static void displayErrorMessage(rpcEvent event) {
        Toast.makeText(CoreState.Instance().getContext(), jsonUtil.getEventError(event), Toast.LENGTH_LONG).show();
    }

    /**
     * A Dialog is dismissed and an RpcEventHandler receives the event; null and any other object
     * are ignored. Dismissing a dialog whose window is already gone throws
     * IllegalArgumentException, which is logged instead of propagated.
     */
    public static void finish(Object o, rpcEvent event) {
        if (o != null) {
            if (o instanceof Dialog) {
                try {
                    ((Dialog)o).dismiss();
                } catch (IllegalArgumentException ignored) {
                    Log.e("IllegalArgumentException: View not attached to window manager");
                }
            } else if (o instanceof RpcEventHandler) {
                ((RpcEventHandler)o).onEvent(event);
            }
        }
    }

    public interface RpcEventHandler {
        void onEvent( rpcEvent event );
    }

    public interface RpcEventResultHandler<T extends rpcEvent> {
        void onError(rpcEvent event);
        void onSuccess(T event);
    }

    /**
     * Holds either a progress dialog or a completion handler, depending on which constructor was
     * used.
     */
    public static abstract class ResponseProgressHandler<T extends rpcEvent> implements RpcEventHandler, RpcEventResultHandler<T> {
        private Dialog mProgressIndicator;
        private RpcEventHandler mOnCompleteHandler;

        public ResponseProgressHandler(Dialog progressIndicator) {
            this.mProgressIndicator = progressIndicator;
        }

        public ResponseProgressHandler(RpcEventHandler onCompleteHandler) {
            this.mOnCompleteHandler = onCompleteHandler;
        }

        /**
         * The dialog reference is cleared in finally even if dismiss throws, so a later event
         * never touches it. The completion handler runs after the success or error callback and is
         * then cleared, so it fires at most once.
         */
        public final void onEvent( rpcEvent event ) {
            try {
                if (mProgressIndicator != null && mProgressIndicator.isShowing()) {
                    mProgressIndicator.dismiss();
                }
            } catch (IllegalArgumentException exc) {
                exc.getMessage();
            } finally {
                mProgressIndicator = null;
            }
            if (event.isError()) {
                showErrorMessage(event);
                onError( event );
            } else {
                onSuccess( (T) event);
            }
            if (mOnCompleteHandler != null) {
                mOnCompleteHandler.onEvent(event);
                mOnCompleteHandler = null;
            }
        }

        /**
         * Runs before onError; subclasses override it to suppress or replace the default toast.
         */
        public void showErrorMessage(rpcEvent event) {
            RpcEventProgressHelper.displayErrorMessage(event);
        }

        public Dialog getProgressIndicator() {
            return mProgressIndicator;
        }

        public RpcEventHandler getOnCompleteHandler() {
            return mOnCompleteHandler;
        }

        @Override
        public abstract void onError(rpcEvent event);
        @Override
        public abstract void onSuccess(T event);
    }

    /**
     * Same error and success routing, without a progress dialog or a completion handler.
     */
    public static abstract class ResponseHandler<T extends rpcEvent> implements RpcEventHandler, RpcEventResultHandler<T> {

        public final void onEvent(rpcEvent event) {
            if (event.isError()) {
                showErrorMessage(event);
                onError(event);
            } else {
                onSuccess( (T) event);
            }
        }

        public void showErrorMessage(rpcEvent event) {
            RpcEventProgressHelper.displayErrorMessage(event);
        }

        @Override
        public abstract void onError(rpcEvent event);

        @Override
        public abstract void onSuccess(T event);
    }
}
