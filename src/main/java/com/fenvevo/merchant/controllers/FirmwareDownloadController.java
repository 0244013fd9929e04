/*
 * Asks the server through an RPC call whether a card reader has a firmware update, and downloads
 * firmware images with optional signature files on an AsyncTask. Both outcomes are reported
 * through callback interfaces. getFirmwareUpdateInfo posts the request, and
 * FirmwareInfoResponseHandler turns the reply into "update found" or "no update".
 * startFirmwareDownload runs DownloadFirmwareTask, whose result or cancellation reaches
 * OnFirmwareDownloadResult on the main thread.
 */
package com.fenvevo.merchant.controllers;

import android.os.AsyncTask;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.FirmwareBytes;
import com.fenvevo.merchant.Models.FirmwareFile;
import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.Network.NetworkUtils;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetFirmwareUpdateInfo;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetFirmwareUpdateInfo;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.helpers.EndpointResolver;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.util.InputStreamUtil;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FirmwareDownloadController {
    /**
     * Only the most recently started task is kept, so cancelFirmwareDownload reaches that one and
     * not earlier ones.
     */
    private DownloadFirmwareTask mDownloadFirmwareAsyncTask;

    public interface OnFirmwareInfoResult {
        void onFirmwareUpdateFound(FirmwareInfo firmwareResponseData);

        void onNoFirmwareUpdateFound();
    }

    /**
     * Starts a new task on every call without checking for one already running; the list is
     * iterated later on the background thread.
     */
    public void startFirmwareDownload(OnFirmwareDownloadResult progressCallback, List<FirmwareFile> firmwareFiles) {
        mDownloadFirmwareAsyncTask = new DownloadFirmwareTask(progressCallback);
        mDownloadFirmwareAsyncTask.execute(firmwareFiles);
    }

    /**
     * cancel(false) does not interrupt a download in progress. Once doInBackground returns,
     * AsyncTask calls onCancelled instead of onPostExecute. Before the first start this does
     * nothing.
     */
    public void cancelFirmwareDownload() {
        if (mDownloadFirmwareAsyncTask != null) {
            mDownloadFirmwareAsyncTask.cancel(false);
        }
    }

    public interface OnFirmwareDownloadResult {
        void onFirmwareDownloadSucceeded(List<FirmwareBytes> firmwares);

        void onFirmwareDownloadFailed();
    }

    private static class DownloadFirmwareTask extends AsyncTask<List<FirmwareFile>, Void, List<FirmwareBytes>> {
        private OnFirmwareDownloadResult mCallback;

        public DownloadFirmwareTask(OnFirmwareDownloadResult callback) {
            mCallback = callback;
        }

        @Override
        protected List<FirmwareBytes> doInBackground(List<FirmwareFile>... params) {
            try {
                List<FirmwareBytes> firmwares = new ArrayList<>();
                for (FirmwareFile firmwareFile : params[0]) {
                    new StringBuilder("Downloading ").append(firmwareFile);
                    InputStream firmwareFileInput = NetworkUtils.downloadFile(firmwareFile.getFirmwareUrl()).body().byteStream();
                    byte[] encodedBytes = InputStreamUtil.getBytesFromInputStream(firmwareFileInput);

                    String signatureUrlToDownload = firmwareFile.getSignatureUrl();
                    if (signatureUrlToDownload == null) {
                        firmwares.add(new FirmwareBytes(null, encodedBytes));
                    } else {
                        InputStream signatureFileInput = NetworkUtils.downloadFile(signatureUrlToDownload).body().byteStream();
                        byte[] encodedSignaturedBytes = InputStreamUtil.getBytesFromInputStream(signatureFileInput);
                        firmwares.add(new FirmwareBytes(encodedSignaturedBytes, encodedBytes));
                    }
                }
                return firmwares;
            } catch (IOException e) {
                Log.e("Error downloading firmware: ", e);
                return null;
            }
        }

        @Override
        protected void onCancelled() {
            mCallback.onFirmwareDownloadFailed();
        }

        @Override
        protected void onPostExecute(List<FirmwareBytes> result) {
            new StringBuilder("onPostExecute(): ").append(result);
            // Null comes only from the IOException path in doInBackground.
            if (result == null) {
                Log.e("Firmware download failed.");
                mCallback.onFirmwareDownloadFailed();
            } else {
                mCallback.onFirmwareDownloadSucceeded(result);
            }
        }
    }

    /**
     * The action's URL is set from the TXGW_READER_FW directive before posting; the reply arrives
     * asynchronously at FirmwareInfoResponseHandler.
     */
    public void getFirmwareUpdateInfo(OnFirmwareInfoResult callback, CardReaderDeviceInfo cardReaderDeviceInfo) {
        rpcActionGetFirmwareUpdateInfo getFirmwareUpdateInfo = new rpcActionGetFirmwareUpdateInfo(cardReaderDeviceInfo);
        EndpointResolver.setActionUrlForApi(getFirmwareUpdateInfo, Directive.Api.TXGW_READER_FW);
        rpcManager.Instance().postAction(getFirmwareUpdateInfo, new FirmwareInfoResponseHandler(callback));
    }

    static class FirmwareInfoResponseHandler extends RpcEventProgressHelper.ResponseHandler {
        private final OnFirmwareInfoResult mCallback;

        public FirmwareInfoResponseHandler(OnFirmwareInfoResult progress) {
            mCallback = progress;
        }

        @Override
        public void showErrorMessage(rpcEvent event) {

        }

        @Override
        public void onError(rpcEvent event) {
            mCallback.onNoFirmwareUpdateFound();
        }

        @Override
        public void onSuccess(rpcEvent event) {
            rpcEventGetFirmwareUpdateInfo updateInfoEvent = (rpcEventGetFirmwareUpdateInfo) event;
            if (updateInfoEvent.getFirmwareInfo().isUpToDate()) {
                mCallback.onNoFirmwareUpdateFound();
            } else {
                FirmwareInfo firmwareInfo = updateInfoEvent.getFirmwareInfo();
                mCallback.onFirmwareUpdateFound(firmwareInfo);
            }
        }
    }
}
