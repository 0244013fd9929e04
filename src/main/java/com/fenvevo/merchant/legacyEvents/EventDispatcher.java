/*
 * Routes events to listeners registered by tag under an exact event class name, kept in a map of
 * class name to a map of tag to listener. addListener and the two rmvListener forms maintain that
 * map, and sendEvent looks up the event's runtime class name, so a listener registered for a
 * superclass does not receive subclass events. The exception is rpcEvent error events, which also
 * go to the listeners registered for rpcEvent itself. sendEventOnMainThread posts the same
 * dispatch to the main looper.
 */
package com.fenvevo.merchant.legacyEvents;

import android.os.Handler;
import android.os.Looper;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class EventDispatcher<CLASS_EVENT extends kcEvent> {
    private final String TAG = "kcEventDispatcher";
    /**
     * The no-argument Handler constructor binds to the looper of the thread that first loads this
     * class.
     */
    private static Handler sHandler = new Handler();

    public static Handler getHandler()
    {
        return sHandler;
    }

    public interface kcEventListener {
        public void onEvent(kcEvent event);

        public void registerListeners();

        public void unRegisterListeners();
    }

    // --------------------------------------------------------
    // members
    // --------------------------------------------------------
    protected ConcurrentHashMap<String, ConcurrentHashMap<String, kcEventListener>> mListeners;

    // --------------------------------------------------------
    // constructor
    // --------------------------------------------------------
    public EventDispatcher() {
        mListeners = new ConcurrentHashMap<String, ConcurrentHashMap<String, kcEventListener>>();
    }

    /**
     * Delivery happens later, on the main thread, whatever thread calls this, so listeners that
     * touch the UI are not called off the main thread.
     */
    protected void sendEventOnMainThread(final CLASS_EVENT event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sendEvent(event);
            }
        });
    }

    public void sendEvent(CLASS_EVENT event) {
        new StringBuilder("sendEvent() ").append(event);
        if (event != null) {
            // error events are also delivered to the generic rpcEvent listeners
            int iterations = (event instanceof rpcEvent && ((rpcEvent) event).isError()) ? 2 : 1;

            // For an error event, iterations starts at 2, so the first pass (iterations 1)
            // notifies the generic rpcEvent listeners and the second pass (iterations 0) notifies
            // the listeners for the event's own class. Any other event makes a single pass.
            while (--iterations >= 0) {
                String strClassEventClassNameFirst = (iterations == 0) ? event.getClass().getName() : rpcEvent.class.getName();

                ConcurrentHashMap<String, kcEventListener> listenersMap = mListeners.get(strClassEventClassNameFirst);

                if (listenersMap != null) {
                    Set<Map.Entry<String, kcEventListener>> entrySet = listenersMap.entrySet();
                    // ConcurrentHashMap iteration is weakly consistent, so a listener may add or
                    // remove listeners inside onEvent without a ConcurrentModificationException.
                    for (Map.Entry<String, kcEventListener> entry : entrySet) {
                        kcEventListener listener = entry.getValue();
                        if (listener != null) {
                            listener.onEvent(event);
                        }

                    }
                }
            }
        }
    }

    public void addListener(String strListenerTag, kcEventListener listener, Class class_event) {

        String strClassEventClassName = class_event.getName();

        // putIfAbsent keeps two concurrent callers from replacing each other's inner map, since
        // the containsKey check alone can race.
        if (!mListeners.containsKey(strClassEventClassName)) {
            mListeners.putIfAbsent(strClassEventClassName, new ConcurrentHashMap<String, kcEventListener>());
        }

        ConcurrentHashMap<String, kcEventListener> listenersMap = mListeners.get(strClassEventClassName);
        // Registering the same tag again for the same class replaces the earlier listener. A null
        // tag or listener throws NullPointerException, because ConcurrentHashMap rejects nulls.
        listenersMap.put(strListenerTag, listener);
    }

    public void rmvListener(String strListenerTag, Class class_event) {

        String strClassEventClassName = class_event.getName();

        if (mListeners.containsKey(strClassEventClassName)) {
            ConcurrentHashMap<String, kcEventListener> listenersMap = mListeners.get(strClassEventClassName);
            listenersMap.remove(strListenerTag);

        }
    }

    /**
     * Removes the tag from every event class it was registered under. The outer map keeps its
     * now-empty inner maps.
     */
    public void rmvListener(String strListenerTag) {
        Set<Map.Entry<String, ConcurrentHashMap<String, kcEventListener>>> entrySet = mListeners
                .entrySet();

        for (Map.Entry<String, ConcurrentHashMap<String, kcEventListener>> entry : entrySet) {
            ConcurrentHashMap<String, kcEventListener> listenersMap = entry.getValue();
            if (listenersMap != null && listenersMap.containsKey(strListenerTag)) {
                listenersMap.remove(strListenerTag);

                new StringBuilder("Removing ").append(strListenerTag).append("...");
            }
        }

    }

    public void clearListeners() {
        mListeners.clear();
    }

}
