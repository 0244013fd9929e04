/*
 * Runs JSON-RPC actions away from the main thread and delivers their results as events on the
 * thread that built the manager, which is the main thread when it is built through Instance().
 * postAction stores the action's transaction id with its completion block and queues the action on
 * RpcThread. RpcThread starts one worker thread per action and allows at most
 * MAX_CONCURRENT_REQUESTS at a time. Each worker posts the raw response to mHandler, and
 * processEvent matches it back by id, builds the typed event by reflection, dispatches it and then
 * finishes the completion block.
 */
package com.fenvevo.merchant.Network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Pair;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.jsonRpcUtilities.JsonRpcClient;
import com.fenvevo.merchant.jsonRpcUtilities.JsonRpcHttpClient;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.ui.Activities.LoginActivity;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public class rpcManager extends EventDispatcher<rpcEvent> implements Log.Logger {
    private static final int MAX_CONCURRENT_REQUESTS = 2;

    private static rpcManager sInstance;

    private final RpcThread mThread = new RpcThread();

    @VisibleForTesting
    protected final Map<String, Pair<rpcAction, Object>> mResponseListeners = new HashMap<>();


    public static rpcManager Instance() {
        if (sInstance == null) {
            // mHandler binds to the looper of the thread that creates the manager, so creating it
            // here on any other thread would handle responses off the main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalThreadStateException("Must be created from the main thread!");
            }

            sInstance = CoreState.Instance().get(rpcManager.class);
            if (sInstance == null) {
                sInstance = new rpcManager();
            }
        }
        return sInstance;
    }

    /**
     * Interrupting RpcThread makes its blocking take or acquire throw, which ends the loop;
     * workers that have already started still finish and post to the old handler.
     */
    public static void reset() {
        if (sInstance != null) {
            sInstance.mThread.interrupt();
        }
        sInstance = null;
    }

    protected rpcManager() {
        mThread.setName("RpcThread");
        mThread.start();
    }


    public void postAction(rpcAction action) {
        postAction(action, false, null);
    }

    public void postAction(rpcAction action, Object completionBlock) {
        postAction(action, false, null, completionBlock);
    }

    public void postAction(rpcAction action, boolean priorityAction, Object data) {
        postAction(action, priorityAction, data, null);
    }

    /**
     * A priority action goes to the head of the queue, so it runs before actions that are already
     * waiting.
     */
    public void postAction(rpcAction action, boolean priorityAction, Object data, Object completionBlock) {
        // processEvent looks up the listener by the response's id field, so a completion block is
        // only reached when that id equals this one.
        String transactionId = getTransactionIdForAction(action);
        mResponseListeners.put(transactionId, new Pair<>(action, completionBlock));

        mThread.sendAction(action, priorityAction);
    }

    private void processEvent(Class<? extends rpcEvent> cls, JSONObject response) {
        final String transactionId = jsonUtil.getString(response, "id");

        // Removed rather than read so each id completes at most once; an unknown id still
        // dispatches the event, only with a null completion block.
        final Pair<rpcAction, Object> actionAndBlockPair = mResponseListeners.remove(transactionId);
        final Object completionBlock = actionAndBlockPair == null ? null : actionAndBlockPair.second;

        final rpcEvent event = getEventForResponse(cls, response);
        // When the event class cannot be built from the response, the failure is only logged; the
        // listener has already been removed, so its completion block is never finished.
        if (event == null) {
            return;
        }

        if (event.isError()) {
            // Token errors end here: the token is cleared and login starts, and neither listeners
            // nor the completion block see the event.
            if (isAccessTokenInvalid(event)) {
                CoreState.Instance().get(UserModel.class).clearAccessToken();
                LoginActivity.startForExpiredAccessToken(true);
                return;
            }
            String message = "Event " + event.getClass().getSimpleName() + " - Reason: " + jsonUtil.getEventError(event);
            Log.e(message);
        }

        sendEvent(event);
        RpcEventProgressHelper.finish(completionBlock, event);
    }

    private static String getTransactionIdForAction(rpcAction action) {
        String transactionId = action.getTransactionId();
        if (TextUtils.isEmpty(transactionId)) {
            transactionId = UUID.randomUUID().toString();
            action.setTransactionId(transactionId);
        }
        return transactionId;
    }

    private static rpcEvent getEventForResponse(Class<? extends rpcEvent> eventClass, JSONObject response) {
        try {
            return eventClass.getConstructor(JSONObject.class).newInstance(response);
        } catch (Exception t) {
            // Reflection wraps exceptions thrown by the event constructor in
            // InvocationTargetException, so the cause is unwrapped to log the real failure.
            Throwable reason = t instanceof InvocationTargetException ? t.getCause() : t;
            Log.e("Failed to create event class: " + eventClass.getSimpleName() + ", response: " + response, reason);
        }
        return null;
    }

    /**
     * True only when the error data's endpoint_name equals general, ignoring case, and the code is
     * one of the three access-token codes; endpoint General with code 2 gives true, while endpoint
     * payment with code 2 gives false.
     */
    private static boolean isAccessTokenInvalid(rpcEvent event) {
        final JSONObject errors = event.getErrorAsJson();
        final int errorCode = event.getErrorCode();
        final boolean isAccessTokenError = "general".equalsIgnoreCase(jsonUtil.getString(errors, "data.endpoint_name", null))
                && (
                errorCode == rpcProtocol.ERR_USER_ACCESS_TOKEN_EXPIRED //2
                        || errorCode == rpcProtocol.ERR_USER_ACCESS_TOKEN_INVALID //1
                        || errorCode == rpcProtocol.ERR_USER_ACCESS_TOKEN_MISSING //3
        );
        return isAccessTokenError;
    }

    /**
     * Also drops pending completion blocks, so responses still in flight are dispatched without
     * one.
     */
    @Override
    public void clearListeners() {
        super.clearListeners();
        clearResponseListeners();
    }

    public void clearResponseListeners() {
        mResponseListeners.clear();
    }

    @VisibleForTesting
    protected static final class RpcResponse {
        final Class<? extends rpcEvent> eventClass;
        final JSONObject jsonResponse;

        RpcResponse(Class<? extends rpcEvent> eventClass, JSONObject jsonResponse) {
            this.eventClass = eventClass;
            this.jsonResponse = jsonResponse;
        }
    }

    @VisibleForTesting
    protected final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            final RpcResponse response = (RpcResponse) msg.obj;
            processEvent(response.eventClass, response.jsonResponse);
        }
    };

    private final class RpcThread extends Thread {

        private final BlockingDeque<rpcAction> mQueue = new LinkedBlockingDeque<>();

        JsonRpcClient mRpcClient = CoreState.Instance().get(JsonRpcHttpClient.class);
        /**
         * Holds one permit per request in flight; with 2 permits and actions A, B and C queued, C
         * is taken from the queue but waits in acquire until A or B releases.
         */
        Semaphore mRpcRequestSemaphore = new Semaphore(MAX_CONCURRENT_REQUESTS);

        final void sendAction(rpcAction action, boolean priorityAction) {
            try {
                if (priorityAction) {
                    mQueue.addFirst(action);
                } else {
                    mQueue.put(action);
                }
            } catch (InterruptedException e) {
                // An action that could not be queued never gets a response, so its listener is
                // dropped here.
                mResponseListeners.remove(action.getTransactionId());
            }
        }

        /**
         * takes the next action from the queue (or waits until an action is enqueued)
         *
         * @return the next action
         * @throws InterruptedException if the calling thread was interrupted while waiting
         */
        private rpcAction getNextAction() throws InterruptedException {
            return mQueue.take();
        }

        @Override
        public final void run() {
            while (true) {
                final rpcAction action;
                try {
                    action = getNextAction();
                } catch (InterruptedException e) {
                    break;
                }

                if (action == null) {
                    continue;
                }

                // wait until allowed to send another request
                try {
                    mRpcRequestSemaphore.acquire();
                } catch (InterruptedException e) {
                    break;
                }
                // execute the rpc request in another thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final JSONObject response = mRpcClient.callObject(action);
                        // Hands the response to mHandler, so processEvent and every event listener
                        // run on the handler's thread rather than on the worker.
                        mHandler.obtainMessage(0, new RpcResponse(action.getEventClass(), response)).sendToTarget();
                        // unlock semaphore
                        mRpcRequestSemaphore.release();
                    }
                }).start();
            }
        }
    }
}
