/*
 * Writes messages to the output stream on its own thread. It takes each one from the handler's
 * outgoing queue, then serializes, writes and flushes it. A write failure or an interrupt ends the
 * loop and calls onSenderThreadDied, which closes the whole connection.
 */
package com.adyen.transport;

import android.util.Log;

import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.util.Util;
import com.adyen.transport.message.AbstractMessage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The Class MessageSenderThread.
 */
public class MessageSenderThread implements Runnable {

	private boolean running;
	private Thread thread;
	private MessageHandler handler;
	private volatile OutputStream output;
	private boolean closed = false;
	
	private static final String logTag = "adyen-lib-" + MessageSenderThread.class.getSimpleName();

	protected MessageSenderThread(final MessageHandler handler, final OutputStream out) {
		super();
		this.handler = handler;
		this.output = out;
	}

	protected void start() {
		running = true;
		thread = new Thread(this);
		thread.start();
	}

    public void close() {
    	if (thread != null && thread.isAlive()) {
    		// closed is set only while the thread is alive. It marks the coming interrupt as
    		// expected, so run does not log it.
    		closed = true;
    		thread.interrupt();
    	}
    }

	@Override
	public void run() {
		try {
			while (running) {
				AbstractMessage message = handler.takeMessage();
				byte[] serializedMessage = message.serialize();
				if (AdyenBuildConfig.debug) Log.d(logTag, "writing " + message.getMessageType().name() + " " + Util.truncateForLog(new String(serializedMessage)) + " size:" + serializedMessage.length);
				output.write(serializedMessage);
				output.flush();
			}
		} catch (IOException e) {
			Log.w(logTag, "Sending failed", e);
		} catch (InterruptedException e) {
			if (!closed) {
				Log.w(logTag, "Interrupted", e);
			}
		}

		// running is cleared before the handler callback, which goes on to close the receiver, the
		// socket and all pending callbacks.
		running = false;
		handler.onSenderThreadDied();
	}
}
