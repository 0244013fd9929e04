/*
 * Lets Executor-based code run its work on the Android main thread.
 */
package com.fenvevo.adyen;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs each command on the main thread.
 */
class MainThreadExecutor implements Executor {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        // Queues the command and returns at once; it never runs inline.
        mHandler.post(command);
    }
}
