/*
 * Reads messages from a Bluetooth input stream on its own thread and passes each one to the
 * MessageHandler. While checkTransportNow holds, it polls available() every pollInterval ms. After
 * the first message is read, or after 5000 idle ms, it switches to blocking reads for good. A
 * parse error, an I/O error, close, or BtConnection reporting off ends the loop, after which it
 * tells the handler and closes the stream.
 */
package com.adyen.transport;

import android.util.Log;

import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.real.BtConnection;
import com.adyen.transport.message.AbstractMessage;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

public class MessageReceiverThread implements Runnable {
    private boolean running;
    // flag to prevent close event be called twice when receivedThread
    // and senderThread generate exception (both call close()).
    private boolean closed;
    private Thread thread;
    private volatile InputStream input;
    private MessageHandler handler;
	private static final String logTag = "adyen-lib-" + MessageReceiverThread.class.getSimpleName();
    /**
     * Poll step in milliseconds. idleMillis grows by this amount on each empty check, so the
     * seconds log fires every 100 polls and the switch to blocking reads happens after 500.
     */
    private static int pollInterval = 10;

    /**
     * Reset to 0 after each read. getIdleMillis reads it from other threads.
     */
    long idleMillis = 0;

    protected MessageReceiverThread(final MessageHandler handler, final InputStream in) {
        super();
        this.handler = handler;
        this.input = in;

    }

    protected void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void close() {
        if (!closed) {
        	closed = true;
        	running = false;
        	// The interrupt wakes the poll sleep. Closing the stream makes a read that is in
        	// progress fail.
        	if (thread != null && thread.isAlive()) {
        		thread.interrupt();
        	}
        	InputStream in = input;
        	if (in != null) {
        		try {
        			in.close();
        		} catch (IOException e) {
        			Log.w(logTag, "Closing of the inputstream failed", e);
        		}
        		input = null;
        	}
        }
    }

    @Override
    public void run() {
        AbstractMessage message = null;
        boolean checkTransportNow = true;
        try {
            while (running && BtConnection.isOn()) {
                // poll for available data; after 5 idle seconds, or once a message was read, switch to blocking reads
                if (checkTransportNow && (input == null || input.available() <= 0)) {
                	if (idleMillis != 0 && idleMillis % 1000L == 0 && AdyenBuildConfig.debug) Log.d(logTag, String.format("Bluetooth: nothing to read in %s seconds",idleMillis/1000L));
                    // checkTransportNow is never set back to true, so once this branch runs, every
                    // later read blocks in readMessage.
                    if(idleMillis != 0 && idleMillis % 5000L == 0 ) {
                        if (AdyenBuildConfig.debug) Log.d(logTag,"forcing a data read");
                        checkTransportNow = false;
                    }                  
                    idleMillis += pollInterval;
                	try {
                		Thread.sleep(pollInterval);
                	} catch (InterruptedException e) {
                		// Someone was messing with us, let's just continue.
                	}
                } else {
                	if (!closed && input != null) {
                		message = AbstractMessage.readMessage(input);
                        if(message != null){
                            checkTransportNow = false;
                        }
                	    handler.handleMessage(message);
                		idleMillis = 0;
                	}
                }
            }
        } catch (ParseException e) {
        	handler.onParseError(e);
        	Log.w(logTag, "Invalid message received", e);
        } catch (IOException e) {
        	// An I/O error after close comes from the stream this class closed itself, so it is
        	// not logged.
        	if (!closed) {
        		Log.w(logTag, "Communication problem ", e);
        	}
        }
        // The handler's close calls back into this close. The closed flag makes the repeat call,
        // and the one after it, no-ops.
        handler.onReceiverThreadDied();
        running = false;
        close();
    }

    public boolean isRunning() {
        return running;
    }

    public long getIdleMillis() {
	    return idleMillis;
    }
}
