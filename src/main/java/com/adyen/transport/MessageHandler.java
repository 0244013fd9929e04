/*
 * Routes messages for one Bluetooth connection. start launches a receiver thread, which reads
 * messages into handleMessage, and a sender thread, which drains the shared outgoing queue through
 * takeMessage. sendMessage gives each outgoing request a one-byte connection id and stores its
 * callback in localNotifyMap, so replies carrying that id reach it. Exchanges the remote side
 * starts are routed through remoteNotifyMap, where urlPostSetup creates a UrlPostServer. When
 * either thread dies, close stops both threads, closes the socket, broadcasts a disconnected
 * status, empties the queue and tells every stored callback that the connection closed.
 */
package com.adyen.transport;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.util.LogDiagnose;
import com.adyen.transport.message.AbstractMessage;
import com.adyen.transport.message.PingResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Base handler for connection messages
 */
public class MessageHandler {

	private static final String logTag = "adyen-lib-" + MessageHandler.class.getSimpleName();
    /**
     * Holds messages from enqueue for the sender thread. The sender blocks in takeMessage until an
     * item arrives.
     */
    private final BlockingQueue<AbstractMessage> outgoingQueue = new LinkedBlockingDeque<AbstractMessage>();

    /**
     * These fields are volatile because a dying thread nulls its own field while other threads
     * read it in isConnected and close.
     */
    private volatile MessageSenderThread senderThread;
    private volatile MessageReceiverThread receiverThread;
    private BluetoothSocket bluetoothSocket;
    private Context context;
    /**
     * Source of connection ids. As a byte it wraps from 127 to -128, so ids repeat after 256
     * sends, and a repeated id replaces any callback still stored under it.
     */
    private byte nextMessageId;

    private final String handlerName;

    /**
     * Callbacks for exchanges this side started, keyed by connection id. The map also serves as
     * the lock that guards nextMessageId.
     */
    private final Map<Byte, MessageReceived> localNotifyMap = new HashMap<Byte, MessageReceived>();
    /**
     * Handlers for exchanges the remote side started, keyed by the connection id the remote chose.
     */
    private final Map<Byte, MessageReceived> remoteNotifyMap = new HashMap<Byte, MessageReceived>();

    /**
     * URL-prefix keys mapped to request queues. It is a plain HashMap, and its accessor takes no
     * lock.
     */
    private Map<String, BlockingDeque<UrlPostContainer>> urlPostQueues = new HashMap<String, BlockingDeque<UrlPostContainer>>();

    public MessageHandler(final String handlerName) {
		this.handlerName = handlerName;
		nextMessageId = 0;
    }

    /**
     * Handles a received message.
     * @param newMessage
     *            the new message
     */
    protected void handleMessage(final AbstractMessage newMessage) {

	// Messages flagged as locally initiated are logged and dropped, not routed.
	if (newMessage.isLocalInitiated()) {
	    Log.w(logTag, handlerName + ": Not for me " + newMessage.getMessageType().name());
	    return;
	}

	if (AdyenBuildConfig.debug) {
		Log.d(logTag, handlerName + ": Received " + newMessage.getMessageType().name() + " ConnectionId:" + newMessage.getConnectionId());
	}
	switch (newMessage.getMessageType()) {
	case urlPostSetup:
	    // No break follows, so after the server is registered the setup message itself falls
	    // through to notifyRemote and is delivered to that server.
	    createUrlPostServer(newMessage);
	case urlPostRequestData:
	case urlPostRequestFinData:
	case urlPostResponseDataAck:
	case urlPostResponseFinDataAck:
	case urlPostServerFailedAck:
	case urlPostClientFailed:
	    notifyRemote(newMessage);
	    break;
	// Replies to exchanges this side started go to the callback that sendMessage stored under the
	// same id.
	case urlPostSetupAck:
	case urlPostRequestDataAck:
	case urlPostRequestFinDataAck:
	case urlPostResponseData:
	case urlPostResponseFinData:
	case urlPostClientFailedAck:
	case urlPostServerFailed:
	    notifyLocal(newMessage);
	    break;

	case pingRequest:
	    // The reply reuses the ping's connection id so the remote can match it.
	    enqueue(new PingResponse(newMessage.getConnectionId()));
	    break;
	case pingResponse:
        // The callback runs first and is then removed, so each sendMessage id serves one ping. The
        // fall-through into default only breaks.
        notifyLocal(newMessage);
        removeLocalNotify(newMessage.getConnectionId());
	default:
	    break;
	}

    }

    /**
     * Add message to the message out queue.
     * 
     * @param newMessage
     *            the new message
     */
    protected void enqueue(final AbstractMessage newMessage) {
	// On a LinkedBlockingDeque with default capacity, put blocks only when Integer.MAX_VALUE items
	// are queued. If the thread is interrupted, the exception is logged and the message is not
	// queued.
	try {
	    outgoingQueue.put(newMessage);
	} catch (InterruptedException e) {
		LogDiagnose.logException(logTag, "", e, true);
	}
    }

    /**
     * Sends message and notifies response using observer object
     * 
     * @param newMessage
     *            the new message
     * @param callback
     *            the callback
     * @return the connection id
     */
    protected byte sendMessage(final AbstractMessage newMessage, final MessageReceived callback) {

	// The lock makes the id increment atomic across callers. The callback is stored before
	// enqueue, so a reply cannot arrive before its callback exists. The first call on a new
	// handler returns id 1.
	synchronized (localNotifyMap) {
	    nextMessageId++;
	    Byte messageId = new Byte(nextMessageId);

	    localNotifyMap.put(messageId, callback);
	    newMessage.setConnectionId(messageId);
	    enqueue(newMessage);
	    return messageId;
	}

    }

    /**
     * Creates a server only when none is stored for that id, so a repeated setup keeps the
     * existing server and its state.
     */
    private void createUrlPostServer(final AbstractMessage newMessage) {
	synchronized (remoteNotifyMap) {
	    MessageReceived urlPostServer = remoteNotifyMap.get(newMessage.getConnectionId());
	    if (urlPostServer == null) {
		urlPostServer = new UrlPostServer(newMessage.getConnectionId());
		remoteNotifyMap.put(newMessage.getConnectionId(), urlPostServer);
	    }
	}
    }

    /**
     * Gets the url post queue.
     * 
     * @param url
     *            the url
     * @param createIfNotStored
     *            the create if not stored
     * @return the url post queue
     */
    public BlockingDeque<UrlPostContainer> getUrlPostQueue(final String url, final boolean createIfNotStored) {
	// Returns the first stored queue whose key is a prefix of url. HashMap order decides which one
	// wins when several keys match. For example, a stored key "/a" matches url "/a/b".
	Iterator<Entry<String, BlockingDeque<UrlPostContainer>>> iterator = urlPostQueues.entrySet().iterator();
	while (iterator.hasNext()) {
	    Entry<String, BlockingDeque<UrlPostContainer>> entry = iterator.next();
	    if (url.startsWith(entry.getKey())) {
		return entry.getValue();
	    }
	}

	// A new queue is keyed by the full url, so later urls that start with it share the queue. If
	// createIfNotStored is false, a miss returns null.
	if (createIfNotStored) {
	    BlockingDeque<UrlPostContainer> result = new LinkedBlockingDeque<UrlPostContainer>();
	    urlPostQueues.put(url, result);
	    return result;
	}
	return null;
    }

    private void notifyLocal(final AbstractMessage newMessage) {
	Object observer;
	synchronized (localNotifyMap) {
	    observer = localNotifyMap.get(newMessage.getConnectionId());
	}
	// A reply whose id has no callback, such as one arriving after removeLocalNotify, is ignored
	// without logging.
	if (observer != null) {
	    if (observer instanceof MessageReceived) {
		((MessageReceived) observer).received(this, newMessage);

	    } else {
		synchronized (observer) {
		    observer.notify();
		}
	    }
	}
    }

    private void notifyRemote(final AbstractMessage newMessage) {
	MessageReceived observer;
	synchronized (remoteNotifyMap) {
	    observer = remoteNotifyMap.get(newMessage.getConnectionId());
	}
	// Unlike notifyLocal, a remote message with no registered handler is logged.
	if (observer != null) {
	    observer.received(this, newMessage);
	} else {
	    Log.w(logTag, "No remote notify for " + newMessage.getMessageType().name() + " with connectionId: " + newMessage.getConnectionId());
	}
    }

    /**
     * Removes the notify observer.
     * 
     * @param connectionId
     *            the connection id
     */
    public void removeLocalNotify(final Byte connectionId) {
	 if (AdyenBuildConfig.debug) Log.d(logTag, "Removing localNotifyMap " + connectionId);
	synchronized (localNotifyMap) {
	    localNotifyMap.remove(connectionId);
	}
    }

    /**
     * Removes the server observer.
     * 
     * @param connectionId
     *            the connection id
     */
    public void removeRemoteNotify(Byte connectionId) {
    	 if (AdyenBuildConfig.debug) Log.d(logTag, "Removing removeRemoteNotify " + connectionId);
    	synchronized (remoteNotifyMap) {
    		remoteNotifyMap.remove(connectionId);
		}
	}

    /**
     * Take message.
     * 
     * @return the abstract message
     * @throws InterruptedException
     *             the interrupted exception
     */
    public AbstractMessage takeMessage() throws InterruptedException {
	// Blocks the sender thread until a message is queued. An interrupt from close ends the wait
	// with InterruptedException.
	return outgoingQueue.take();
    }

    /**
     * Start.
     * 
     * @param in
     *            the in
     * @param out
     *            the out
     */

    public void start(final BluetoothSocket socket, final InputStream in, final OutputStream out, Context context) {
	// Socket, streams and context are stored before either thread starts, because close and
	// onParseError read them.
	bluetoothSocket = socket;
	receiverThread = new MessageReceiverThread(this, in);
	senderThread = new MessageSenderThread(this, out);
	this.context = context; 
	receiverThread.start();
	senderThread.start();
    }

    /**
     * Checks if is connected.
     * 
     * @return true, if is connected
     */
    public boolean isConnected() {
	// Returns false before start and after the receiver dies, since onReceiverThreadDied nulls the
	// field.
	return receiverThread != null ? receiverThread.isRunning() : false;
    }

    public long getIdleMillis() {
	return receiverThread != null ? receiverThread.getIdleMillis() : 0;
    }

    // called when bluetooth connection is broken
    /**
     * Close.
     */
    public void close() {
    	// Locking on this makes calls from both dying threads run one at a time. Each thread's own
    	// close also ignores a second call.
    	synchronized (this) {
    		if(senderThread != null) {
    			senderThread.close();
    		}
    		if(receiverThread != null) {
    			receiverThread.close();
        	}
    		if(bluetoothSocket != null) {
    			try {
    				bluetoothSocket.close();
    			} catch (IOException e) {
    				LogDiagnose.logException(logTag, "Got exception when closing broken socket (expected)", e, true);
    			}
    		}
    		
    		// Skipped when start was given no context. Listeners receive DISCONNECTED through a
    		// local broadcast.
    		if(context != null){
		    	Intent messageIntent = new Intent("terminalConnectionStatus");
		    	messageIntent.putExtra("terminalConnectionStatus", TerminalConnectionStatus.DISCONNECTED);
		    	LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent);
    		}
    		
    		// Queued messages are discarded, and every stored callback gets connectionClosed
    		// before its map is emptied, so no pending exchange waits for a reply that will never
    		// come.
    		outgoingQueue.clear();
    		synchronized (localNotifyMap) {
    			for(MessageReceived observer : localNotifyMap.values()) {
    				observer.connectionClosed("Connection is closed");
    			}
    			localNotifyMap.clear();
    		}
    		synchronized (remoteNotifyMap) {
    			for(MessageReceived observer : remoteNotifyMap.values()) {
    				observer.connectionClosed("Connection is closed");
    			}
    			remoteNotifyMap.clear();
    		}
    		// Wakes any thread waiting on this handler's monitor.
    		notify();
    	}
    }

    public void onSenderThreadDied() {
	Log.i(logTag, "senderThreadDied");
	// The field is cleared before close, so close does not interrupt the sender thread that is
	// already finishing, and isConnected stays accurate.
	senderThread = null;
	close();
    }
    public void onReceiverThreadDied() {
	Log.i(logTag, "receiverThreadDied");
	receiverThread = null;
	close();
    }
    /**
     * Marks the current device channel as invalid when the terminal sent
     * the unknown message type 85.
     */
    public void onParseError(final  ParseException e) {
    	try {
    		// The flag is set only for a ParseException at offset 1 whose message text contains
    		// unknown message type 85. Any other parse error just ends the receiver.
    		if (e != null && e.getErrorOffset() == 1 && e.getMessage() != null && e.getMessage().contains("Unknown messageType 85")){
    			DevicePreferences pref = new DevicePreferences(context);
    			pref.putBoolean(pref.getKeyPrefix() +"_INVALID_CHANNEL", true);
    		}
		} catch (Exception ex) {
			LogDiagnose.logException(logTag, "", ex, true);
		}
 	}

}
