package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.Network.rpcActions.rpcActionGetVats;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateVats;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetVats;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateVats;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;
import com.fenvevo.merchant.ui.Views.SegmentedButton;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the VAT rates received from the server as a JSON object and keeps a sorted cache of them.
 */
@SuppressWarnings("JavaDoc")
public final class VatsModel extends EventDispatcher<kcEvent> implements EventDispatcher.kcEventListener {
	private static final String TAG = "kcVatsModel";

	public static final int NO_VAT_ID = -1;

	/**
	 * Random per instance, so unRegisterListeners removes only this model's registrations from
	 * rpcManager.
	 */
	private final String mEventListenerKey = UUID.randomUUID().toString();

	private kcObject mVats = null;

	/**
	 * Null means "rebuild on next getList()". Every change to the "result" array must reset it, or
	 * getList() keeps returning the old rates.
	 */
	private ArrayList<kcVat> mVatsCache = null;

	/**
	 * Creates an empty VAT result set, for use by test cases.
	 *
	 * @throws JSONException
	 */
	final void initialiseVatsObjectForTesting() throws JSONException {
		// An empty "result" array, rather than none, lets getList() return an empty list and lets
		// addVat append.
		JSONObject object = new JSONObject();
		object.put("result", new JSONArray());
		mVats = new kcObject();
		mVats.fromJson(object);
	}

	//*********************************************************************************************
	//region Public static classes
	//*********************************************************************************************
	/**
	 * Event sent when the list of VAT rates has changed.
	 */
	@SuppressWarnings("JavaDoc")
	public static class kcEventVatsUpdated extends kcModelEvent {
		public kcEventVatsUpdated(rpcEventGetVats entity) {
			super(entity);
		}
	}
	//endregion

	public final kcObject getObject() {
		return mVats;
	}
	/**
	 * Clears the cache and notifies listeners that the VAT data has changed.
	 */
	public final void notifyDataChanged() {
		// Cleared before the event is sent, so listeners that call getList() see the rebuilt list.
		mVatsCache = null;
		sendEvent(new kcEventVatsUpdated(null));
	}

	/**
	 * Returns the id of the first VAT rate after sorting by id (server ids before local ones),
	 * or 0 if there are none.
	 * @return
	 */
	public final int getDefaultVatId() {
		int vat_id;
		ArrayList<kcVat> vatRates = getList();
		if(vatRates.isEmpty()) {
			vat_id = 0;
		} else {
			// Sorted on a copy: sorting the cached list by id would reorder the rate-sorted
			// positions that getEntityFrom and addVatRatesToUI rely on.
			ArrayList<kcVat> sortedRates = new ArrayList<>(vatRates);
			kcObject.sortObjects(sortedRates);
			// Non-negative ids come first, ascending, then negative local ids. For example, ids
			// {5, 2, -2147483648} give 2.
			vat_id = sortedRates.get(0).getId();
		}
		return vat_id;
	}

	//*********************************************************************************************
	//region Asynchronous completion functions
	//*********************************************************************************************
	/**
	 * Loads the VAT rates from a server response, sets the tax value of each rate and notifies
	 * listeners. Error responses are ignored.
	 *
	 * param event
	 */
	@SuppressWarnings("JavaDoc")
	public final void recover(rpcEventGetVats event) {
		// Cleared even for a null or error event. mVats is then unchanged, so the next read
		// rebuilds the same list.
		mVatsCache = null;

		if((event != null) && (!event.isError())) {
			mVats = new kcObject();
			mVats.fromJson(event.jsonObject());
			JSONArray taxes = jsonUtil.getArrayObject(getObject().getJsonObject(), "result");
			if(taxes != null) {
				JSONArray result = new JSONArray();
				// Walks the response from last to first, so the rewritten array holds the rates in
				// reverse order. getList() re-sorts by rate anyway, but action_updateVats sends
				// this order.
				for(int t=taxes.length()-1;t>=0;t--) {
					JSONObject jTax = (JSONObject) jsonUtil.getObjectFrom(taxes, t);
					if(jTax != null) {
						kcVat tax = new kcVat(jTax);
						tax.setTax(BackendMoneyFormatUtils.asDouble(tax.getRate(1)));
						result.put(tax.getJsonObject());
					}
				}
				// Replaces "result" with the rebuilt array, so entries that are not JSON objects
				// are dropped.
				jsonUtil.setObject(getObject().getJsonObject(), "result", result);
			}

			// Sent only for a non-null, non-error event.
			sendEvent(new kcEventVatsUpdated(event));
		}
	}
	//endregion

	/**
	 * Convenience count method.
	 *
	 * @return
	 */
	public final int getCount() {
		return getList().size();
	}

	/**
	 * Returns the cached list of VAT rates, building it from the JSON result set if needed.
	 * The list is sorted by rate, highest first.
	 *
	 * @return
	 */
	public final ArrayList<kcVat> atomic_get() {
		ArrayList<kcVat> result;
		// Returns the cache itself, not a copy. Changes a caller makes to it stay visible until
		// the cache is next cleared.
		if(mVatsCache != null)
			result = mVatsCache;
		else {
			// The cache is set before the null checks, so a missing object or missing "result"
			// still caches an empty list. This method never returns null.
			mVatsCache = new ArrayList<>();
			if(getObject() == null)
				result = mVatsCache;
			else {
				JSONArray jResults = getObject().getJsonObject().optJSONArray("result");

				if(jResults == null)
					result = mVatsCache;
				else {
					int nEntities = jResults.length();
					for (int i = 0; i < nEntities; i++) {
						JSONObject jProduct = jResults.optJSONObject(i);

						if (jProduct != null)
							mVatsCache.add(new kcVat(jProduct));
					}

					Collections.sort(mVatsCache, new Comparator<kcVat>() {
						@Override
						public int compare(kcVat lhs, kcVat rhs) {
							return Double.compare(rhs.getRateValue(), lhs.getRateValue());
							// Sort from high to low. This makes 0% sort last. If reversed, 0% will always sort first.
						}
					});

					result = mVatsCache;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the list of VAT rates from the cache.
	 *
	 * @return The list of VAT rates, sorted by rate, highest first.
	 */
	public final ArrayList<kcVat> getList() {
		return atomic_get();
	}

	public final kcVat getEntity(int vatId) {
		// An unknown id yields kcVat.sNoVat, never null.
		kcVat result = kcVat.sNoVat;
		for(kcVat vatRate : getList()) {
			if(vatRate.getId() == vatId) {
				result = vatRate;
				break;
			}
		}
		return result;
	}

	public final kcVat getEntityFrom(int location) {
		ArrayList<kcVat> entities = getList();
		// Positions follow the rate-sorted order of getList(), highest rate first. An out-of-range
		// position gives null.
		return ((location < 0) || (location >= entities.size())) ? null : getList().get(location);
	}

	//*********************************************************************************************
	//region Action methods. Updates the backend.
	//*********************************************************************************************
	/**
	 * Sends the current VAT rates to the server.
	 *
	 * @param message
	 * @return True if there were VAT rates to send.
	 */
	public final boolean action_updateVats(Object message) {
		JSONArray taxes;

		if(getObject() != null)
			taxes = getObject().getJsonObject().optJSONArray("result");
		else
			taxes = null;

		// False when nothing is loaded or there is no "result" array. Otherwise the whole array is
		// sent, not only the changed rates.
		boolean result = taxes != null;

		if(result)
			rpcManager.Instance().postAction(new rpcActionUpdateVats(taxes), true, null, message);

		return result;
	}

	/**
	 * Adds a VAT rate to the result set, clears the cache and notifies listeners.
	 *
	 * @return True if the VAT rate was added.
	 */
	public final boolean addVat(kcVat entity) {
		boolean result = false;
		kcObject theVats = getObject();

		if((entity != null) && (theVats != null)) {
			JSONArray jUnits = getObject().getJsonObject().optJSONArray("result");

			if(jUnits != null) {
				// Appends to the live JSON array. The cache must be reset afterwards so the new
				// rate shows up in getList().
				jUnits.put(entity.getJsonObject());
				mVatsCache = null;
				sendEvent(new kcEventVatsUpdated(null));
				result = true;
			}
		}

		return result;
	}


	public final boolean action_deleteItem(kcVat entity) {
		boolean result = false;

		if(entity != null) {
			int jEntityId = entity.getId();

			// An entity with id 0 is never deleted.
			if(jEntityId != 0) {
				// This iterates the list held when the loop started. Clearing mVatsCache below
				// does not change that list, so iteration continues over it.
				for(kcVat units : getList()) {
					if(units.getId() == jEntityId) {
						// VAT rates still used by products are not deleted.
						if(!ProductsModel.Instance().isVatInUse(entity)) {
							JSONArray theUnits = jsonUtil.getArrayObject(getObject().getJsonObject(), "result");
							JSONArray tmpUnits = new JSONArray();

							// Copies the survivors from last to first, so their order in "result"
							// is reversed.
							for (int u = theUnits.length() - 1; u >= 0; u--) {
								JSONObject unit = (JSONObject) jsonUtil.getObjectFrom(theUnits, u);
								if (unit != null) {
									if (jsonUtil.getInt(unit, "id").intValue() != jEntityId)
										tmpUnits.put((JSONObject) jsonUtil.getObjectFrom(theUnits, u));
									else
										result = true;
								}
							}
							jsonUtil.setObject(getObject().getJsonObject(), "result", tmpUnits);
							if(result)
								mVatsCache = null;
							// Sent even when no entry matched the id.
							sendEvent(new kcEventVatsUpdated(null));
						}
					}
				}
			}
		}

		return result;
	}
	//endregion

	//*********************************************************************************************
	/**
	 * Requests the VAT rates from the server if refresh is set or nothing is cached.
	 *
	 * @param message
	 */
	@SuppressWarnings("JavaDoc")
	@Deprecated
	final void action_getVats(String message, boolean refresh) {
		if(refresh || (getObject() == null)) rpcManager.Instance().postAction(new rpcActionGetVats());
	}

	//*********************************************************************************************
	//region PUBLIC UTILITY FUNCTIONS DESIGNED TO MAKE YOUR LIFE EASIER.
	//*********************************************************************************************

	/**
	 * Replaces the segments of the segmented button with the VAT rates (if any) and checks the
	 * default VAT rate.
	 *
	 * @param list The segmented button to fill.
	 * @return The id of the checked VAT rate, or 0 if none.
	 */
	@SuppressWarnings("JavaDoc")
	public final int addVatRatesToUI(SegmentedButton list) {
		int vat_id;

		if(list != null) {
			list.removeAll();

			// Segments are added highest rate first, but the checked one is chosen by id order
			// (getDefaultVatId), so it need not be the first segment.
			for(int i=0;i<getCount();i++) {
				kcVat vat = getEntityFrom(i);
				list.addSegment(vat.getId(), vat.getAsDisplayString());
			}

			if(getCount() > 0) {
				vat_id = getDefaultVatId();
				list.check(vat_id);
			} else
				vat_id = 0;
		} else
			vat_id = 0;

		return vat_id;
	}

	/**
	 * Handles VAT responses from the server by loading them into this model.
	 *
	 * @param event
	 */
	@Override
	public final void onEvent(kcEvent event) {
		switch(event.getType()) {
			case kEventType_network: {
				rpcEvent rpcEvent = (rpcEvent) event;

				if((rpcEvent instanceof rpcEventGetVats) || (rpcEvent instanceof rpcEventUpdateVats) ) {
					rpcEventGetVats resultEvent = (rpcEventGetVats) event;

					recover(resultEvent);
				}
				break;
			}
		}
	}
	//endregion

	@SuppressWarnings("JavaDoc")
	@Override
	public final void registerListeners() {
		rpcManager manager = rpcManager.Instance();

		manager.addListener(mEventListenerKey, this, rpcEventGetVats.class);
		manager.addListener(mEventListenerKey, this, rpcEventUpdateVats.class);
	}

	@SuppressWarnings("JavaDoc")
	@Override
	public final void unRegisterListeners() {
		rpcManager manager = rpcManager.Instance();

		// Null-checked here, unlike registerListeners.
		if(manager != null)
			manager.rmvListener(mEventListenerKey);
	}
}
// eof
