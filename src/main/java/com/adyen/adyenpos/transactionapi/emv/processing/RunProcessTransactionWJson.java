package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.adyen.adyenpos.generic.StateMessageResult;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.util.JsonCommunicationCommands;
import com.adyen.adyenpos.util.JsonCommunicationEvents;
import com.adyen.adyenpos.util.JsonCommunicationUtil;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.R;
import com.adyen.library.TransactionListener;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.BtConnection;
import com.adyen.library.real.CallbackListenerHolder;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogTransaction;
import com.adyen.library.util.Util;
import com.adyen.services.posregister.ModifyStates;
import com.adyen.services.posregister.TenderStates;
import com.adyen.util.Text;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Class to control the calling process for JSON based comunication withe posemvservice
 */
public class RunProcessTransactionWJson
{

	/**
	 * log tag name
	 */
	private static final String logTag = "adyen-lib-" + RunProcessTransactionWJson.class.getSimpleName();

	/**
	 * Method calls the posemvservice with JSON based communication and this helper method create the callbacks and fetch the eventCodes for all events coming from the mobile communication library itself to check the progress and retrieve the result object.
	 *
	 * @param aLibHolder          The calling library  conatining the callback listeners and configuration for sdk library.
	 * @param data        the transaction data to transfer to the mobile library e.g. the amount to pay and the currency etc.
	 * @param context     Android context
	 * @param transactionListener A listener you can register to notify when the when the state machine has changed
	 * @return returns the state and the message of the result
	 */
	public static StateMessageResult runTransaction(final CallbackListenerHolder aLibHolder, final TransactionData data, final Context context, final TransactionListener transactionListener)
	{
		final JsonCommunicationUtil comUtil = new JsonCommunicationUtil();
		BroadcastReceiver br = new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				Util.executeTask(new AsyncTask<Void, Void, Void>()
				{

					@Override
					protected Void doInBackground(final Void... params)
					{
						if (transactionListener != null)
						{
							LogTransaction.logInfo(logTag, String.format("transactionListener.onProgress [%s, %s]", TransactionListener.ProcessStatus.CANCELLING, context.getString(R.string.transaction_state_cancelling)), data.getTenderReference());
							transactionListener.onProgress(TransactionListener.ProcessStatus.CANCELLING, context.getString(R.string.transaction_state_cancelling));
						}
						if ((data != null) && !Text.isEmpty(data.getTenderReference()))
						{
							BtConnection.cancelConnect();
							RunProcessTransactionWJson.cancelTransaction(data, context);
						}
						else
						{
							LogTransaction.logInfo(logTag, "cancel transaction resquested by tender referece is empty or null", data.getTenderReference());
						}
						return null;
					}
				});
			}
		};

		LocalBroadcastManager.getInstance(context).registerReceiver(br, new IntentFilter(JsonCommunicationEvents.CANCEL_TRANSACTION.getEventCode()));

		// StateMessageResult for the response
		StateMessageResult sMResult = new StateMessageResult(TenderStates.INITIAL, "Starting tx");

		try{
			  JSONObject  startObject = comUtil.startTransaction(data,context,transactionListener);

                // call started at all or start was not ok
            if (JsonCommunicationEvents.OK.getEventCode().equals(startObject.getString("status")))
            {
                String eventCode, eventType;
                Map<String, JsonCommunicationCommands> commands;
                String tenderReference;
                JSONObject event;
                while (true)
                {
                    event = comUtil.fetchEvent(context);
                    eventCode = event.getString("eventCode");
                    if (!event.isNull("eventType")){
                        eventType = event.getString("eventType");
                    }
                    else{
                        eventType = "";
                    }

                    // if events were returned loop to fetch possible more
                    if (!JsonCommunicationEvents.EMPTY.getEventCode().equals(eventCode))
                    {

                        tenderReference = event.getString("tenderRef");
                        data.setTenderReference(tenderReference);
                        Log.i(logTag, "Event code: "+eventCode);
                        commands = comUtil.createEventCommands(aLibHolder, data, context, transactionListener, tenderReference);
                        if (commands.get(eventCode) != null)
                        {
                            sMResult = commands.get(eventCode).command(event);
                        }
                        else if (!Text.isEmpty(eventType) && !JsonCommunicationEvents.DEBUG_EVENT.getEventCode().equals(eventType))
                        {
                            sMResult = new StateMessageResult(TenderStates.PROCESSING_TENDER, eventCode);
                            new JsonCommunicationUtil().notifyListener(transactionListener, data, context, sMResult);
                        }
                        if (JsonCommunicationEvents.END_OF_TRANSACTION.getEventCode().equals(eventCode))
                        {
                            break;
                        }

                    }
                } // loop for event fetching

            }
            else if (JsonCommunicationEvents.FAILED.getEventCode().equals(startObject.getString("status")))
            {
                //ERROR STATE START was not ok
                sMResult = new StateMessageResult(TenderStates.CANCELLED, startObject.getJSONObject("createTenderError").getString("msg"));
                new JsonCommunicationUtil().notifyListener(transactionListener, data, context, sMResult);
            }
		} catch (Exception e) {
			Log.e(logTag, e.getMessage(),e);
		} finally {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(br);
		}

		return sMResult;

	}

	/**
	 * canceling the transaction currently in progress
	 *
	 * @param data    Current transaction
	 * @param context Android context
	 */
	public static void cancelTransaction(final TransactionData data, final Context context)
	{
		LogTransaction.logInfo(logTag, "cancel transaction started", data.getTenderReference());
		boolean cancelSuccess = false;
		for (int i = 0; i < 10 && !cancelSuccess; ++i)
		{
			LogTransaction.logInfo(logTag, String.format("cancel transaction request, attempt %s", i + 1), data.getTenderReference());
			try
			{
				final AdyenLibraryInterface lib = LibraryReal.getLib();
				if (!lib.isTransactionRunning())
				{
					// nothing to cancel in this attempt
					continue;
				}
				if (!lib.isConnected())
				{
					if (!lib.isEagerConnectionEnabled())
					{
						lib.connectDevice();
					}
					else
					{
						try
						{
							Thread.sleep(3000);
						}
						catch (final InterruptedException e)
						{
							LogTransaction.logError(logTag, "", e, data.getTenderReference());
						}
					}
				}
			}
			catch (final IOException e)
			{
				LogTransaction.logError(logTag, "", e, data.getTenderReference());
			}
			catch (final NoDefaultDeviceException e)
			{
				LogTransaction.logError(logTag, "", e, data.getTenderReference());
			}
			catch (final NotYetRegisteredException e)
			{
				LogTransaction.logError(logTag, "", e, data.getTenderReference());
			}

			data.setModifyState(ModifyStates.Cancel);

			try
			{
				JSONObject canceltxPayload = new JSONObject();
				canceltxPayload.put("tenderRef", data.getTenderReference());
				String responseString = (String) RunJsonRequest.sendJsonRequest("canceltx", canceltxPayload, LibraryReal.getLib().getDefaultDeviceInfo(),
						context, false);
				JSONObject canceltxResponse = new JSONObject(responseString);

				if ("OK".equals(canceltxResponse.getString("status")))
				{
					cancelSuccess = true;


				}

			}
			catch (Exception e)
			{

				Log.e(logTag, e.getMessage(), e);

			}

		}
		LogTransaction.logInfo(logTag, "cancel transaction ended", data.getTenderReference());
	}

}
