/*
 * Serves one url-post connection id on the receiving side. A request from the MessageHandler goes
 * either to a local consumer registered for the URL, through a UrlPostContainer and a pair of
 * pipes, or to the real URL as an HTTP POST. received() writes request chunks into output, while a
 * worker thread started per request (run) waits on lock until the body is complete or closed is
 * set, then reads the reply into responseQueue. received() hands queued reply messages to the
 * handler one per client acknowledgement, so the reply never runs ahead of the client. A failure
 * in the worker is queued at the front of responseQueue as a server-failed message.
 */
package com.adyen.transport;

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

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class UrlPostServer implements MessageReceived, Runnable {
    private static final String logTag = "adyen-lib-" + UrlPostServer.class.getSimpleName();

    public UrlPostServer(Byte theConnectionId) {
        connectionId = theConnectionId;
    }

    /**
     * This is non-null only when a local consumer queue existed for the URL; run() uses it to
     * choose between pumpContainer and postDirect.
     */
    private UrlPostContainer container;

    private final Byte connectionId;

    private InputStream input;
    /**
     * It is volatile because postDirect sets it on the worker thread while received() polls for
     * it. A non-null output is the signal that the request can be accepted.
     */
    private volatile OutputStream output;
    private String url;
    private Map<String, String> headers;
    /**
     * Bytes of body still expected, taken from the setup's content length. Reaching exactly 0
     * completes the request even without a FinData message.
     */
    private int pendingBytes;
    /**
     * While this is true, every setup is answered Offline without creating anything.
     */
    private boolean offline = false;

    /**
     * Handles each message for this connection id and replies through theHandler.enqueue. Two
     * branches block the calling thread: the setup branch while the worker connects, and the
     * final-chunk branch until the first reply message is queued.
     */
    @Override
    public void received(MessageHandler theHandler, AbstractMessage theMessage) {
        if (AdyenBuildConfig.debug) {
            Log.d(logTag, "received " + theMessage.getMessageType().name() + " from " + connectionId);
        }

        switch (theMessage.getMessageType()) {
            case urlPostSetup:
                if (offline) {
                    theHandler.enqueue(new UrlPostSetupAck(theMessage.getConnectionId(), UrlPostSetupAck.Status.Offline));
                    break;
                }
                UrlPostSetup setupMsg = (UrlPostSetup) theMessage;
                // A non-null result means a local consumer takes this URL, so no network request
                // is made.
                java.util.concurrent.BlockingDeque<UrlPostContainer> queue = theHandler.getUrlPostQueue(setupMsg.getUrl(), false);
                if (AdyenBuildConfig.debug) {
                    Log.d(logTag, String.format("Received request for url:%s type:%s length:%s", setupMsg.getUrl(), setupMsg.getMessageType().name(), setupMsg.getContentLength()));
                }
                this.url = setupMsg.getUrl();
                this.headers = setupMsg.getHeaders();
                this.pendingBytes = setupMsg.getContentLength();
                if (queue != null) {
                    container = new UrlPostContainer(setupMsg.getUrl(), setupMsg.getHeaders(), setupMsg.getContentLength());
                    try {
                        // There are two pipes. Bytes written to this.output come out of the
                        // container's input as the request body, and what the consumer writes to
                        // the container's output comes out of this.input as the reply.
                        PipedInputStream containerInput = new PipedInputStream();
                        this.input = new PipedInputStream();
                        PipedOutputStream containeroutput = new PipedOutputStream((PipedInputStream) this.input);

                        this.output = new PipedOutputStream(containerInput);
                        container.setInput(containerInput);
                        container.setOutput(containeroutput);
                        try {
                            queue.putLast(container);
                        } catch (InterruptedException e) {
                            LogDiagnose.logException(logTag, "", e, true);
                        }
                    } catch (IOException e) {
                        Log.w(logTag, "Failed to create UrlPostContainer", e);
                        theHandler.enqueue(new UrlPostSetupAck(theMessage.getConnectionId(), UrlPostSetupAck.Status.Failed));
                        break;
                    }
                }
                // The worker starts in both cases. With a container, output is already set, so the
                // wait below ends at once.
                new Thread(this).start();

                // Polls every 100 ms until postDirect has opened the request body stream or the
                // worker has failed and set closed. This loop has no time limit of its own.
                while (output == null && closed == false) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        LogDiagnose.logException(logTag, "", e, true);
                    }
                }
                // If output is still null, the worker failed first, so the client gets Failed
                // instead of Online_Url_Accepted.
                if (output == null) {
                    theHandler.enqueue(new UrlPostSetupAck(theMessage.getConnectionId(), UrlPostSetupAck.Status.Failed));
                } else {
                    theHandler.enqueue(new UrlPostSetupAck(theMessage.getConnectionId(), UrlPostSetupAck.Status.Online_Url_Accepted));
                }
                break;
            case urlPostRequestData:
            case urlPostRequestFinData:
                // Before the body is complete, the only message the worker can have queued is its
                // failure. It is sent in place of an ack, so the client stops on its next chunk.
                if (responseQueue.isEmpty() == false) {
                    try {
                        theHandler.enqueue(responseQueue.takeFirst());
                    } catch (InterruptedException e) {
                        LogDiagnose.logException(logTag, "", e, true);
                    }
                    break;
                }
                MessageType ack;
                if (theMessage.getMessageType() == MessageType.urlPostRequestData) {
                    ack = MessageType.urlPostRequestDataAck;
                } else {
                    ack = MessageType.urlPostRequestFinDataAck;
                }
                try {
                    if (output != null) {
                        output.write(((UrlPostData) theMessage).getData());

                        // Example: a content length of 2500 sent as 1024, 1024 and 452 leaves
                        // 1476, then 452, then 0, and the third chunk completes the request. With
                        // a length of -1, pendingBytes only goes further below zero, and only
                        // FinData completes the request.
                        pendingBytes -= ((UrlPostData) theMessage).getData().length;

                        if (AdyenBuildConfig.debug) {
                            Log.d(logTag, "pending bytes: " + pendingBytes);
                        }
                        // The order is: flush the bytes, wake the worker so it starts reading the
                        // reply, ack Final, then block until the worker queues the first reply
                        // message and send it.
                        if (theMessage.getMessageType() == MessageType.urlPostRequestFinData || pendingBytes == 0) {
                            output.flush();
                            synchronized (lock) {
                                requestDone = true;
                                lock.notify();
                            }
                            theHandler.enqueue(new UrlPostDataAck(ack, theMessage.getConnectionId(), UrlPostDataAck.Status.Final));
                            try {
                                theHandler.enqueue(responseQueue.takeFirst());
                            } catch (InterruptedException e) {
                                LogDiagnose.logException(logTag, "", e, true);
                            }
                        } else if (closed) {
                            // After a client failure or a lost link the ack is Final. The client's
                            // ack handling acts only on Ok, so it sends no more chunks.
                            theHandler.enqueue(new UrlPostDataAck(ack, theMessage.getConnectionId(), UrlPostDataAck.Status.Final));
                        } else {
                            theHandler.enqueue(new UrlPostDataAck(ack, theMessage.getConnectionId(), UrlPostDataAck.Status.Ok));
                        }
                    } else {
                        // Closed tells the client the body cannot be delivered, either because no
                        // stream was opened or because the write failed.
                        theHandler.enqueue(new UrlPostDataAck(ack, theMessage.getConnectionId(), UrlPostDataAck.Status.Closed));
                    }
                } catch (IOException e) {
                    Log.w("Failed", "", e);
                    theHandler.enqueue(new UrlPostDataAck(ack, theMessage.getConnectionId(), UrlPostDataAck.Status.Closed));
                }
                break;
            case urlPostServerFailedAck:
            // These acks, for the last reply message or for a server failure, are the last
            // messages of an exchange, so the id is passed to removeRemoteNotify.
            case urlPostResponseFinDataAck:
                theHandler.removeRemoteNotify(connectionId);
                break;
            case urlPostResponseDataAck:
                // Each reply-chunk ack releases the next queued reply message; takeFirst blocks
                // until the worker has read it.
                try {
                    theHandler.enqueue(responseQueue.takeFirst());
                } catch (InterruptedException e) {
                    LogDiagnose.logException(logTag, "", e, true);
                }
                break;
            case urlPostClientFailed:
                // The client gave up. Setting closed wakes the worker's wait, the worker then
                // skips reading the reply, and the failure is acknowledged.
                closed = true;
                synchronized (lock) {
                    lock.notify();
                }
                theHandler.enqueue(new UrlPostFailedAck(MessageType.urlPostClientFailedAck, theMessage.getConnectionId(), UrlPostFailedAck.Status.Ok));
                break;
            default:
                Log.w(logTag, "Not for me " + output + input);
        }
    }

    /**
     * The worker fills this queue, adding reply chunks at the end and a failure at the front.
     * received() drains it, one message per client ack.
     */
    private BlockingDeque<AbstractMessage> responseQueue = new LinkedBlockingDeque<AbstractMessage>();

    /**
     * Guards requestDone; the worker waits on it, and received() or connectionClosed notify it.
     */
    private Object lock = new Object();
    private volatile boolean closed = false;
    /**
     * This is set once the full body has been written to output, and the worker then reads the
     * reply.
     */
    private boolean requestDone = false;

    /**
     * Wakes a waiting worker and closes the reply stream that readResponse is reading, if there is
     * one. Any exception this causes in readResponse ends up in run's failure handling.
     */
    @Override
    public void connectionClosed(String reason) {
        closed = true;
        synchronized (lock) {
            lock.notify();
        }
        if (responseStream != null) {
            try {
                responseStream.close();
            } catch (IOException e) {
                LogDiagnose.logException(logTag, "", e, true);
            }
        }
    }

    /**
     * Worker thread body, started once per setup. Any Throwable, including an HTTP failure, sets
     * closed and puts a server-failed message at the front of responseQueue, so received() sends
     * it next, ahead of any reply chunk.
     */
    @Override
    public void run() {
        try {
            if (container != null) {
                pumpContainer();
            } else {
                postDirect();
            }
        } catch (Throwable e) {
            Log.w(logTag, "Failed", e);
            closed = true;
            responseQueue.addFirst(new UrlPostFailed(MessageType.urlPostServerFailed, connectionId, e.getMessage()));
        }
    }

    private void pumpContainer() throws Throwable {
        // Once the body is complete, closing output gives the local consumer end of stream on the
        // container's input. The reply is then read from the pipe the consumer writes into.
        try {
            synchronized (lock) {
                try {
                    while (!requestDone && !closed) {
                        lock.wait();
                    }
                } catch (Exception e) {
                    LogDiagnose.logException(logTag, "", e, true);
                }
            }
            output.close();
            // If a client failure or a lost link set closed, the reply is not read and nothing is
            // queued.
            if (closed == false) {
                readResponse(input);
            }
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                Log.w(logTag, "handleInternal failed", e);
            }
        }
    }

    /**
     * Sends the request to the URL itself with HttpURLConnection, using the setup's headers as
     * given. The body is streamed from received() through output, and the reply is read into
     * responseQueue. The connection is disconnected at the end on every path.
     */
    private void postDirect() throws Throwable {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) (new URL(url)).openConnection();

            // Only in DEV mode does an https connection get DefaultTrustManager and
            // IgnoreHostNameVerifier; otherwise the platform defaults apply.
            if (LibraryReal.getLib().getServerMode() == ServerMode.DEV && urlConnection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) urlConnection;
                httpsConnection.setHostnameVerifier(new IgnoreHostNameVerifier());
                SSLContext sc;
                if (Build.VERSION.SDK_INT < 11) {
                    sc = SSLContext.getInstance("TLS");
                } else {
                    sc = SSLContext.getInstance("SSL");
                }

                sc.init(new KeyManager[0], new TrustManager[]{new DefaultTrustManager()}, new SecureRandom());
                httpsConnection.setSSLSocketFactory(sc.getSocketFactory());
            }

            urlConnection.setConnectTimeout(60000); //one minute

            //default url should be get, update with post
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            //update all the headers
            for (Map.Entry<String, String> header : headers.entrySet()) {
                urlConnection.setRequestProperty(header.getKey(), header.getValue());
            }

            // A known positive length lets the body stream out with a fixed length; with 0 or -1
            // the connection's default mode applies.
            if (pendingBytes > 0) {
                urlConnection.setFixedLengthStreamingMode(pendingBytes);
            }
            // getOutputStream connects, so output becomes non-null only after the connection is
            // open, and that is what lets received() answer the setup.
            output = new BufferedOutputStream(urlConnection.getOutputStream());
            synchronized (lock) {
                try {
                    while (!requestDone && !closed) {
                        lock.wait();
                    }
                } catch (Exception e) {
                    LogDiagnose.logException(logTag, "", e, true);
                }
            }
            if (closed == false) {
                if (AdyenBuildConfig.debug) {
                    Log.d(logTag, "Server returned " + urlConnection.getResponseCode());
                }
                // The error stream is read whenever the server sent one, so the client also gets
                // the body of error replies.
                if (urlConnection.getErrorStream() != null) {
                    readResponse(urlConnection.getErrorStream());
                } else {
                    readResponse(urlConnection.getInputStream());
                }
            }

        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

    }

    private InputStream responseStream = null;

    /**
     * Splits the reply into 1024-byte messages. A full read becomes urlPostResponseData, a short
     * read becomes urlPostResponseFinData, and if the stream ends without a short read an empty
     * FinData is added. Example: 2500 bytes read as 1024, 1024 and 452 give Data, Data, FinData;
     * 2048 bytes give Data, Data and an empty FinData.
     */
    private void readResponse(InputStream responseStream) throws IOException, InterruptedException {
        // The stream is kept in a field so that connectionClosed can close it from another thread.
        this.responseStream = responseStream;
        ByteArrayOutputStream debugOutput = null;
        // In debug builds the whole reply is also copied so it can be logged in one line at the
        // end.
        if (AdyenBuildConfig.debug) {
            debugOutput = new ByteArrayOutputStream();
        }
        boolean finalChunkSend = false;
        byte[] buffer = new byte[1024];
        int bytesRead = -1;
        while ((bytesRead = SocketUtil.readInto(responseStream, buffer, 0, buffer.length)) != -1) {
            if (debugOutput != null) {
                debugOutput.write(buffer, 0, bytesRead);
            }
            if (bytesRead == buffer.length) {
                responseQueue.putLast(new UrlPostData(MessageType.urlPostResponseData, connectionId, buffer));
            } else {
                finalChunkSend = true;
                byte[] finbuffer = new byte[bytesRead];
                System.arraycopy(buffer, 0, finbuffer, 0, bytesRead);
                responseQueue.putLast(new UrlPostData(MessageType.urlPostResponseFinData, connectionId, finbuffer));
            }
        }
        if (!finalChunkSend) {
            responseQueue.putLast(new UrlPostData(MessageType.urlPostResponseFinData, connectionId, new byte[]{}));
        }
        if (debugOutput != null && AdyenBuildConfig.debug) {
            Log.d(logTag, "Read: " + Util.truncateForLog(new String(debugOutput.toByteArray(), "ASCII")));
        }
    }


}
