/*
 * Uploads a list of firmware images to a PinPlus reader in fixed-size blocks, posting progress on
 * the bus and reporting the outcome to a listener. setFirmwareBytes fixes the total byte count
 * used for progress. uploadNextFile sends an image's signature, and uploadBinary sends its first
 * block. Each acknowledged block then enters onFileBlockLoaded, which sends the next block until
 * the image is done and then reports SUCCESS. Progress and start time add up across images until
 * resetProgress, and stream read errors report FAILURE.
 */
package com.fenvevo.merchant.controllers;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.FirmwareBytes;
import com.fenvevo.merchant.events.FirmwareFileLoadUpdateEvent;
import com.fenvevo.merchant.events.PinPlusResultEvent;
import com.fenvevo.merchant.util.InputStreamUtil;
import com.fenvevo.readerlib.Devices.PinPlusReaderDevice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class PinPlusFirmwareFileLoadController {

    /**
     * The default block size; setLoadFileBlockSize changes it for the next uploadBinary.
     */
    private static final int DEFAULT_LOAD_FILE_BLOCK_SIZE_IN_BYTES = 512;

    private FirmwareFileLoadResultListener mFirmwareFileLoadResultListener;
    private PinPlusReaderDevice mPinPlusReaderDevice;
    private InputStream mBinaryFileInputStream;

    /**
     * Number of full blocks in the current image; a 1300-byte image with 512-byte blocks gives 2.
     */
    private int mBlockCount;
    private int mCurrentBlockIndex;
    private int mLoadFileBlockSizeInBytes = DEFAULT_LOAD_FILE_BLOCK_SIZE_IN_BYTES;
    /**
     * Size of the block in flight; it is added to the loaded count when acknowledged, then zeroed.
     */
    private int mSentBlockSizeInBytes;

    /**
     * Set only while no bytes have been loaded, so it spans every image until resetProgress.
     */
    private long mFileLoadStartTimeMs;

    private int mNumOfBytesLoaded;

    /**
     * Sum of all binary sizes from setFirmwareBytes, used as the progress denominator.
     */
    private int mTotalByteSize;

    private List<FirmwareBytes> mFirmwareBytes;

    public PinPlusFirmwareFileLoadController(FirmwareFileLoadResultListener firmwareFileLoadResultListener) {
        mFirmwareFileLoadResultListener = firmwareFileLoadResultListener;
    }

    public void uploadNextFile(int index) {
        uploadSignature(index);
    }

    public void uploadSignature(int index) {
        byte[] sigBlockBytes = mFirmwareBytes.get(index).getSignatureBytes();
        mPinPlusReaderDevice.prepareFileLoad(sigBlockBytes);
    }

    public void uploadBinary(int index) {
        try {

            byte[] binaryBytes = mFirmwareBytes.get(index).getBinaryBytes();

            int fileSize = binaryBytes.length;
            // Integer division drops the remainder, which goes out as the last block in
            // onFileBlockLoaded.
            mBlockCount = fileSize / mLoadFileBlockSizeInBytes;

            mBinaryFileInputStream = new ByteArrayInputStream(binaryBytes);
            // The first block is always sent with lastFile false, even when the image fits in one
            // block.
            byte[] nextBlock = InputStreamUtil.getBytesFromInputStream(mBinaryFileInputStream, mLoadFileBlockSizeInBytes);
            mCurrentBlockIndex = 0;

            if (mNumOfBytesLoaded == 0) {
                mFileLoadStartTimeMs = System.currentTimeMillis();
            }

            mSentBlockSizeInBytes = nextBlock.length;
            mPinPlusReaderDevice.loadFile(nextBlock, false);

        } catch (IOException e) {
            Log.e("IOException during reading bin resource");
            mFirmwareFileLoadResultListener.onFileLoadResult(PinPlusResultEvent.Result.FAILURE);
        }
    }

    /**
     * Called once per acknowledged block. Progress counts acknowledged bytes over all files until
     * resetProgress. For example, 1000 ms at 25 % gives 1000 / 0.25 × 0.75 = 3000 ms remaining.
     */
    public void onFileBlockLoaded() {
        mCurrentBlockIndex++;

        mNumOfBytesLoaded += mSentBlockSizeInBytes;
        mSentBlockSizeInBytes = 0;

        // Example: 256 of 1024 bytes loaded gives 0.25, posted as 25.
        float loadProgress = (float) mNumOfBytesLoaded / mTotalByteSize;
        long estimatedTimeRemainingMs = (long) (((System.currentTimeMillis() - mFileLoadStartTimeMs) / loadProgress) * (1.0f - loadProgress));
        CoreState.getBus().post(new FirmwareFileLoadUpdateEvent(estimatedTimeRemainingMs, (int) (loadProgress * 100)));

        try {
            boolean lastFile = false;
            // Trace for 1300 bytes: the first ack gives index 1 and sends the next 512 bytes; the
            // second gives index 2, which equals the count, so the remaining 276 bytes go out with
            // lastFile true; the third gives index 3 and reports SUCCESS.
            if (mCurrentBlockIndex <= mBlockCount) {
                byte[] nextBlock;
                if (mCurrentBlockIndex == mBlockCount) {
                    lastFile = true;

                    // Read the remainder of the file:
                    nextBlock = InputStreamUtil.getBytesFromInputStream(mBinaryFileInputStream);
                } else {
                    String.format("Sending block %s to reader", mCurrentBlockIndex);
                    nextBlock = InputStreamUtil.getBytesFromInputStream(mBinaryFileInputStream, mLoadFileBlockSizeInBytes);
                }
                mSentBlockSizeInBytes = nextBlock.length;
                mPinPlusReaderDevice.loadFile(nextBlock, lastFile);
            } else {
                onResult(PinPlusResultEvent.Result.SUCCESS);
            }

        } catch (IOException exception) {
            Log.e("IOException during uploading bin file:", exception);
            mFirmwareFileLoadResultListener.onFileLoadResult(PinPlusResultEvent.Result.FAILURE);
        }
    }

    private void onResult(PinPlusResultEvent.Result result) {
        mFirmwareFileLoadResultListener.onFileLoadResult(result);
    }

    public void setPinPlusReaderDevice(PinPlusReaderDevice pinPlusReaderDevice) {
        mPinPlusReaderDevice = pinPlusReaderDevice;
    }

    /**
     * Closing failures are only logged.
     */
    private void closeFirmwareFileInputStream() {
        if (mBinaryFileInputStream != null) {
            try {
                mBinaryFileInputStream.close();
            } catch (IOException exception) {
                Log.e("IOException during closing stream", exception);
            }
        }
    }

    public void setLoadFileBlockSize(int numOfBytes) {
        mLoadFileBlockSizeInBytes = numOfBytes;
    }

    /**
     * Only closes the stream; the progress counters stay as they are.
     */
    public void cleanup() {
        closeFirmwareFileInputStream();
    }

    /**
     * Must be called before uploading, since uploads index this list and progress divides by the
     * total set here.
     */
    public void setFirmwareBytes(List<FirmwareBytes> firmwareBytes) {
        mFirmwareBytes = firmwareBytes;

        int binarySizeSum = 0;
        // add up file byte sizes
        for (FirmwareBytes bytes : firmwareBytes) {
            binarySizeSum += bytes.getBinaryBytes().length;
        }
        mTotalByteSize = binarySizeSum;
    }

    /**
     * Only clears the byte count; the start time is then refreshed by the next uploadBinary.
     */
    public void resetProgress() {
        mNumOfBytesLoaded = 0;
    }

    public interface FirmwareFileLoadResultListener {

        void onFileLoadResult(PinPlusResultEvent.Result result);
    }

}
