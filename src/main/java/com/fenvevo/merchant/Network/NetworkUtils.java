/*
 * Fetches a URL synchronously with OkHttp and offers the same fetch to UI code through an
 * AsyncTask. The String overload builds a GET request and hands it to the Request overload, which
 * creates a fresh client on each call and returns only successful responses. DownloadTask runs the
 * fetch in the background and reports the body, or null for failure, to its Callback on the main
 * thread.
 */
package com.fenvevo.merchant.Network;

import android.os.AsyncTask;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

public class NetworkUtils {
    private NetworkUtils() {
    }

    public static Response downloadFile(String url) throws IOException {
        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();

        return downloadFile(request);
    }

    public static Response downloadFile(Request request) throws IOException {
        String.format("Downloading data from %s", request.uri());

        OkHttpClient httpClient;
        try {
            httpClient = new OkHttpClient();
        } catch (Exception e) {
            throw new RuntimeException("Error initializing Http client");
        }
        // In proxy mode every call goes through an HTTP proxy whose port is read through
        // StringUtils.getAltString and parsed by Utils.asInt.
        if (CoreState.isProxyMode()) {
            String port = StringUtils.getAltString("", "8888");
            int portNum = Utils.asInt(port);
            httpClient.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("", portNum)));
        }

        Response response = httpClient.newCall(request).execute();
        // On a non-2xx status the body is closed before throwing so the connection is released; on
        // success the open body belongs to the caller.
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Unexpected code " + response);
        }
        return response;
    }

    public static class DownloadTask extends AsyncTask<String, Void, String> {

        public interface Callback {
            void onCancelled();

            void onError();

            void onSuccess(String result);
        }

        Callback mCallback;

        public DownloadTask(Callback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... strings) {

            // Stays null when downloadFile throws IOException, including for a non-2xx status, and
            // onPostExecute turns that null into onError.
            String result = null;
            try {
                Response response = downloadFile(strings[0]);
                if (response != null) {
                    result = response.body().string();
                }
            } catch (IOException e) {
                Log.e("Error during download: ", e);
            }

            return result;
        }

        /**
         * AsyncTask calls this on the main thread instead of onPostExecute once the task has been
         * cancelled.
         */
        @Override
        protected void onCancelled() {
            mCallback.onCancelled();
        }

        @Override
        protected void onPostExecute(String s) {

            if (s == null) {
                mCallback.onError();
            } else {
                mCallback.onSuccess(s);
            }

        }
    }
}
