/*
 * Records one reader command exchange as a quality indicator. startRecordingEvent starts a builder
 * from the outgoing message, finishRecordingEvents adds the response details and builds the
 * indicator, and sendEvent posts it to the Otto bus on the main thread. Only one event is held at
 * a time: starting again replaces the builder and the protected flag, and finishing uses whatever
 * start set up.
 */
package com.fenvevo.readerlib.pinplus;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.squareup.otto.Bus;
import com.fenvevo.readerlib.pinplus.ReaderQualityIndicator.Builder;
import com.fenvevo.readerlib.pinplus.model.BaseMessage;
import com.fenvevo.readerlib.pinplus.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.Date;

public class ReaderQualityIndicatorCollector {

	private Bus mBus;

	private Builder mCurrentEventBuilder;

	private boolean mIsProtectedMessage;

	public ReaderQualityIndicatorCollector(Bus bus) {
		mBus = bus;
	}

	public void startRecordingEvent(BaseMessage baseMessage) {

		new StringBuilder("startRecordingEvent(): ").append(baseMessage);

		mCurrentEventBuilder = new Builder().setCmdLength(baseMessage.getLengthWithoutFrame()).setSeqNo(HexUtils.intToHexString(baseMessage.getSequenceNumber())).setTimeStamp(new Date());

		// Protected messages record the server random value, and other messages record the command
		// and module IDs.
		mIsProtectedMessage = baseMessage.isProtectedMessage();
		if (mIsProtectedMessage) {
			mCurrentEventBuilder.setRandomServerValue(HexUtils.intToHexString(baseMessage.getRandomServerNumber()));
		}
		else {
			mCurrentEventBuilder.setCommandId(HexUtils.intToHexString(baseMessage.getCommandId())).setModuleId(HexUtils.intToHexString(baseMessage.getModuleId()));
		}
	}

	public ReaderQualityIndicator finishRecordingEvents(@Nullable byte[] response) {
		if (response != null) {
			// The response length is taken after the frame is removed.
			byte[] responseWithoutFrame = Utils.removeFrame(response);

			mCurrentEventBuilder.setRspLength(responseWithoutFrame.length);

			if (mIsProtectedMessage) {
				// The PED random value is read from byte 4 of the framed response, not from the
				// unframed copy.
				int randomPEDNumber = Utils.unsignedByte(response[4]);

				mCurrentEventBuilder.setRandomPEDValue(HexUtils.intToHexString(randomPEDNumber));
			}
		}

		// A null response still produces an indicator, just without the response length or the PED
		// value.
		return mCurrentEventBuilder.setDuration().create();
	}

	public void sendEvent(final ReaderQualityIndicator indicator, @Nullable final byte response[]) {
		// Posting through a main-looper Handler delivers the bus event on the main thread; if no
		// bus was given, the event is dropped.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (mBus != null) {
					ReaderQualityIndicatorEvent readerQualityIndicatorEvent = new ReaderQualityIndicatorEvent(indicator, response);

					readerQualityIndicatorEvent.toString();

					mBus.post(readerQualityIndicatorEvent);
				}
			}
		});
	}

	public Builder getCurrentEventBuilder() {
		return mCurrentEventBuilder;
	}
}
