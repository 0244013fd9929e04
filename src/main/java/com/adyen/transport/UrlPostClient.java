/*
 * Carries an HTTP POST from this side through a MessageHandler link to the peer that performs it,
 * and answers whether a URL or the network is reachable. requestStream sends a setup message and
 * then blocks on this object's monitor. Meanwhile received(), driven by the handler, sends the
 * body out in 1024-byte chunks, one per acknowledgement, and writes each response chunk into the
 * caller's stream. The callbacks set the shared flags done, error and dataReady and call notify;
 * the waiting loop reads those flags to decide when to stop and what to throw. The static helpers
 * checkUrl and isNetworkAvailable share no state with a request.
 */
package com.adyen.transport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.adyen.adyenpos.transactionapi.emv.processing.DefaultTrustManager;
import com.adyen.adyenpos.transactionapi.emv.processing.IgnoreHostNameVerifier;
import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.ServerMode;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.transport.message.AbstractMessage;
import com.adyen.transport.message.MessageType;
import com.adyen.transport.message.UrlPostData;
import com.adyen.transport.message.UrlPostDataAck;
import com.adyen.transport.message.UrlPostFailed;
import com.adyen.transport.message.UrlPostFailedAck;
import com.adyen.transport.message.UrlPostSetup;
import com.adyen.transport.message.UrlPostSetupAck;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * One instance handles one request: the callbacks set done, error and dataReady, and nothing here
 * clears them, so each instance serves a single requestStream call.
 */
public class UrlPostClient implements MessageReceived {
    private static final String logTag = "adyen-lib-" + UrlPostClient.class.getSimpleName();

    /**
     * These are volatile because the caller's thread sets them before the setup is sent, while
     * received() reads input and writes output when messages arrive.
     */
    private volatile InputStream input;
    private volatile OutputStream output;
    /**
     * A callback sets this on failure. requestStream rethrows it after the wait even when done is
     * also set, as happens for a Failed or Offline setup reply.
     */
    private IOException error;
    private boolean done;
    /**
     * This is set whenever response bytes are written; the wait loop clears it and restarts its
     * timeout.
     */
    private boolean dataReady;

    /**
     * Wraps data in an in-memory stream, uses its length as the content length, and returns every
     * response byte that requestStream collected. data must not be null, because its length is
     * read first.
     */
    public byte[] requestBytes(MessageHandler theHandler, String theUrl, Map<String, String> theHeaders, byte[] data, int timeout) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        requestStream(theHandler, theUrl, theHeaders, data.length, new ByteArrayInputStream(data), baos, timeout);
        // Closing a ByteArrayOutputStream has no effect, so its bytes are still readable after
        // requestStream has closed it.
        return baos.toByteArray();
    }

    /**
     * Blocks the calling thread until the exchange ends. It returns normally only when done is set
     * with no error. It throws on timeout, on an error stored by a callback, or when the
     * connection closes. A timeout of 0 means 60000 ms.
     */
    public void requestStream(MessageHandler theHandler, String theUrl, Map<String, String> theHeaders,
                              int contentLength, InputStream theInput, OutputStream theOutput, int timeout) throws IOException {
        // Fails before sending anything, so no connection id is obtained and no callback will
        // arrive.
        if (theHandler.isConnected() == false) {
            throw new IOException("No connection available");
        }

        if (timeout == 0) {
            timeout = 60000;
        }
        long startTime = System.currentTimeMillis();

        // The streams must be in place before sendMessage, because received() starts reading input
        // as soon as the setup reply comes back.
        this.input = theInput;
        this.output = theOutput;
        Byte connectionId = theHandler.sendMessage(new UrlPostSetup(theUrl, theHeaders, contentLength), this);
        if (AdyenBuildConfig.debug) {
            Log.d(logTag, "ConnectionId:" + connectionId + " url:" + theUrl + " header:" + theHeaders + " size:-1");
        }

        // the timeout restarts whenever response data arrives
        while (done == false && error == null && System.currentTimeMillis() - startTime <= timeout) {
            // Example: with the default 60000 ms, a response chunk every 30 s keeps the request
            // alive indefinitely, while a 61 s silence ends it with a timeout.
            if (dataReady) {
                dataReady = false;
                startTime = System.currentTimeMillis();
            }
            synchronized (this) {
                try {
                    // Waits at most one second, so the timeout is checked at least once a second
                    // even without a notify. A notify from received or connectionClosed ends the
                    // wait early.
                    wait(1000);
                } catch (InterruptedException ignored) {

                }
            }
        }
        // This runs on every exit from the wait, including timeout and error, before the streams
        // are closed.
        theHandler.removeLocalNotify(connectionId);
        try {
            // Both streams are closed here on every outcome, and they are the caller's own streams
            // passed to requestStream, so the caller cannot keep using them.
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            Log.w(logTag, "Failed to close Input", e);
        }

        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            Log.w(logTag, "Failed to close Output", e);
        }

        // If neither done nor error is set, the loop ran out of time. The peer is told with a
        // client-failed message before the caller gets the exception.
        if (!done && error == null) {
            theHandler.enqueue(new UrlPostFailed(MessageType.urlPostClientFailed, connectionId, "Client Timeout"));
            throw new IOException("Got a timeout");
        }

        if (error != null) {
            throw error;
        }
    }

    /**
     * Runs on the callback path. A null output drops the bytes, but the write still counts as
     * activity for the timeout.
     */
    private void writeData(byte[] theBytes) throws IOException {
        if (this.output != null) {
            this.output.write(theBytes);
        }
        dataReady = true;
    }

    /**
     * Reads up to 1024 bytes from the request input. A full read is returned as is and a short
     * positive read as a trimmed copy. Zero, end of stream or a read error all give null; a read
     * error is also stored in error, so callers can tell it apart from the end of the body. Once
     * done is set this returns null without reading.
     */
    private byte[] readChunk() {
        byte[] result = null;
        if (!done) {
            byte[] chunk = new byte[1024];
            try {
                int bytesRead = SocketUtil.readInto(input, chunk, 0, chunk.length);
                if (bytesRead == chunk.length) {
                    result = chunk;
                } else if (bytesRead < chunk.length && bytesRead > 0) {
                    byte[] finChunk = new byte[bytesRead];
                    System.arraycopy(chunk, 0, finChunk, 0, finChunk.length);
                    result = finChunk;
                } else if (bytesRead > 0) {
                    dataReady = true;
                }
            } catch (IOException e) {
                LogDiagnose.logException(logTag, "", e, false);
                error = e;
            }
        }
        return result;
    }

    /**
     * The handler calls this for each message on this connection. Each branch either sends the
     * next message of the exchange or sets done or error. The finally block wakes requestStream so
     * it re-checks the flags whatever the branch did, even if the branch threw.
     */
    @Override
    public void received(MessageHandler theHandler, AbstractMessage theMessage) {
        if (AdyenBuildConfig.debug) {
            Log.d(logTag, "Received " + theMessage.getMessageType().name());
        }
        try {
            switch (theMessage.getMessageType()) {
                // This is the peer's reply to our own client-failed message. It ends the wait; any
                // error stored earlier is still thrown.
                case urlPostClientFailedAck:
                    Log.i(logTag, "Server is informed");
                    done = true;
                    break;
                case urlPostSetupAck:
                    if (theMessage instanceof UrlPostSetupAck) {
                        switch (((UrlPostSetupAck) theMessage).getStatus()) {
                            // The peer accepted the URL, so the first body chunk goes out.
                            // Example: a 2500-byte body goes as Data 1024, Data 1024, then FinData
                            // 452. A 2048-byte body goes as two Data chunks and then an empty
                            // FinData once the read yields nothing.
                            case Online_Url_Accepted:
                                if (AdyenBuildConfig.debug) {
                                    Log.d(logTag, "we are online, and remoteaddr is accepted");
                                }
                                byte[] chunk = readChunk();
                                if (error != null) {
                                    theHandler.enqueue(new UrlPostFailed(MessageType.urlPostClientFailed, theMessage.getConnectionId(), "Client Read Failed"));
                                } else if (chunk == null) {
                                    theHandler.enqueue(new UrlPostData(MessageType.urlPostRequestFinData, theMessage.getConnectionId(), new byte[]{}));
                                } else {
                                    // Only a full 1024-byte chunk can have more after it; anything
                                    // shorter is the last piece of the body.
                                    if (chunk.length == 1024) {
                                        theHandler.enqueue(new UrlPostData(MessageType.urlPostRequestData, theMessage.getConnectionId(), chunk));
                                    } else {
                                        theHandler.enqueue(new UrlPostData(MessageType.urlPostRequestFinData, theMessage.getConnectionId(), chunk));
                                    }
                                }
                                break;
                            case Failed:
                                error = new IOException("Connection failed");
                                done = true;
                                break;
                            case Offline:
                                error = new IOException("Remote system is offline");
                                done = true;
                                break;
                        }
                    } else {
                        done = true;
                    }
                    break;
                case urlPostRequestDataAck:
                case urlPostRequestFinDataAck:
                    if (AdyenBuildConfig.debug) {
                        Log.d(logTag, "UrlPostRequestDataAck: " + ((UrlPostDataAck) theMessage).getStatus().name());
                    }
                    // Only Ok continues. Any other status, such as Final or Closed, sends nothing
                    // further and leaves the wait to end by response data, a failure message, a
                    // closed link or the timeout.
                    switch (((UrlPostDataAck) theMessage).getStatus()) {
                        case Ok:
                            // After the ack for the final chunk nothing more is sent, and the
                            // request now waits for response messages.
                            if (theMessage.getMessageType() == MessageType.urlPostRequestDataAck) {
                                byte[] chunk = readChunk();
                                if (error != null) {
                                    theHandler.enqueue(new UrlPostFailed(MessageType.urlPostClientFailed, theMessage.getConnectionId(), "Client Read Failed"));
                                } else if (chunk == null) {
                                    theHandler.enqueue(new UrlPostData(MessageType.urlPostRequestFinData, theMessage.getConnectionId(), new byte[]{}));
                                } else {
                                    if (chunk.length == 1024) {
                                        theHandler.enqueue(new UrlPostData(MessageType.urlPostRequestData, theMessage.getConnectionId(), chunk));
                                    } else {
                                        theHandler.enqueue(new UrlPostData(MessageType.urlPostRequestFinData, theMessage.getConnectionId(), chunk));
                                    }
                                }
                            }
                            break;
                    }
                    break;
                // Each response chunk is written to the caller's stream and acknowledged. The peer
                // sends its next chunk only after that ack, so at most one chunk is in flight.
                case urlPostResponseData:
                    if (AdyenBuildConfig.debug) {
                        Log.d(logTag, "Received data: [" + Util.truncateForLog(new String(((UrlPostData) theMessage).getData())) + "]");
                    }
                    try {
                        writeData(((UrlPostData) theMessage).getData());
                    } catch (IOException e) {
                        Log.w(logTag, "Failed to add data", e);
                        error = e;
                        theHandler.enqueue(new UrlPostFailed(MessageType.urlPostClientFailed, theMessage.getConnectionId(), "Client Write Failed"));
                        // The break skips the ack, so no more response data is asked for, and the
                        // wait ends on the stored error.
                        break;
                    }
                    theHandler.enqueue(new UrlPostDataAck(MessageType.urlPostResponseDataAck, theMessage.getConnectionId(), UrlPostDataAck.Status.Ok));
                    break;
                case urlPostResponseFinData:
                    if (AdyenBuildConfig.debug) {
                        Log.d(logTag, "Received findata: [" + new String(((UrlPostData) theMessage).getData()) + "]");
                    }
                    try {
                        writeData(((UrlPostData) theMessage).getData());
                    } catch (IOException e) {
                        Log.w(logTag, "Failed to add data", e);
                        error = e;
                        theHandler.enqueue(new UrlPostFailed(MessageType.urlPostClientFailed, theMessage.getConnectionId(), "Client Write Failed"));
                        break;
                    }
                    // For the last response chunk, done lets requestStream return once the finally
                    // block wakes it.
                    done = true;
                    theHandler.enqueue(new UrlPostDataAck(MessageType.urlPostResponseFinDataAck, theMessage.getConnectionId(), UrlPostDataAck.Status.Ok));
                    break;
                // The peer's failure text becomes the IOException that requestStream throws.
                case urlPostServerFailed:
                    done = true;
                    error = new IOException(((UrlPostFailed) theMessage).getMessage());
                    theHandler.enqueue(new UrlPostFailedAck(MessageType.urlPostServerFailedAck, theMessage.getConnectionId(), UrlPostFailedAck.Status.Ok));
                    break;
                default:
                    Log.w(logTag, "Not for me " + theMessage.getMessageType().name());
                    break;
            }
        } finally {
            synchronized (this) {
                notify();
            }
        }
    }

    /**
     * The handler reports that the link is gone. The reason becomes the thrown IOException; done
     * is left unset because error alone ends the wait.
     */
    @Override
    public void connectionClosed(String reason) {
        error = new IOException(reason);
        synchronized (this) {
            notify();
        }
    }

    /**
     * Runs the same check with a 60000 ms connect and read timeout.
     */
    public static boolean checkUrl(String theUrl, boolean trustAnyCertificate) {
        return checkUrlWithTimeout(theUrl, 60000, trustAnyCertificate);
    }

    /**
     * Probes a URL with a HEAD request and reports whether a server answered. Any exception, such
     * as a malformed URL, a TLS failure or a timeout, gives false.
     */
    public static boolean checkUrlWithTimeout(String theUrl, int timeout, boolean trustAnyCertificate) {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) (new URL(theUrl)).openConnection();

            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);

            urlConnection.setRequestMethod("HEAD");

            if (urlConnection instanceof HttpsURLConnection) {

                HttpsURLConnection httpsConnection = (HttpsURLConnection) urlConnection;
                SSLContext sc;
                // Below API 11 the context is requested as TLS, otherwise as SSL.
                if (Build.VERSION.SDK_INT < 11) {
                    sc = SSLContext.getInstance("TLS");
                } else {
                    sc = SSLContext.getInstance("SSL");
                }

                // Unless the caller asks for it or the library runs in DEV mode, the default key
                // and trust managers apply, which is what null arguments to init select. Otherwise
                // DefaultTrustManager and IgnoreHostNameVerifier replace them.
                if (!trustAnyCertificate && LibraryReal.getLib().getServerMode() != ServerMode.DEV) {
                    sc.init(null, null, null);
                } else {
                    httpsConnection.setHostnameVerifier(new IgnoreHostNameVerifier());
                    sc.init(new KeyManager[0], new TrustManager[]{new DefaultTrustManager()}, new SecureRandom());
                }
                httpsConnection.setSSLSocketFactory(sc.getSocketFactory());
            }

            // Codes 200, 400, 401 and 500 all show that a server answered at that URL, so they
            // count as reachable; a 404, for example, is logged and returns false.
            int responseCode = urlConnection.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    return true;
            }
            Log.i(logTag, String.format("Url: %s connect response code %s",
                    theUrl, responseCode));
            return false;
        } catch (Exception e) {
            LogDiagnose.logException(logTag, "", e, false);
            return false;
        }
    }

    /**
     * Returns true on the device matched by isBlaze without asking the system. Otherwise it
     * reports whether the active network is connected; a missing connectivity service or no active
     * network gives false.
     */
    public static boolean isNetworkAvailable(Context context) {

        if (isBlaze()) {
            return true;
        }

        final ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Compares the build's device and model strings case-insensitively, and both must match.
     */
    private static boolean isBlaze() {
        return "blaze".equalsIgnoreCase(Build.DEVICE) && "Blaze".equalsIgnoreCase(Build.MODEL);
    }
}
