package com.fenvevo.merchant.Models;

import android.app.Dialog;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCreateShelf;
import com.fenvevo.merchant.Network.rpcActions.rpcActionDeleteProduct;
import com.fenvevo.merchant.Network.rpcActions.rpcActionDeleteShelf;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCreateShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventDeleteProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventDeleteShelf;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetShelfDetails;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateShelf;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper.RpcEventHandler;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.legacyEvents.EventDispatcher;
import com.fenvevo.merchant.legacyEvents.kcEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

/**
 * Keeps the local list of shelves and mirrors shelf changes to the server. It listens only for
 * rpcEventGetShelfDetails and passes it on to its own listeners as kcEventShelvesLoaded.
 */
public final class ProductShelvesModel extends EventDispatcher<kcEvent> implements EventDispatcher.kcEventListener {
	// Class constants
	private static final String TAG = ProductShelvesModel.class.getSimpleName();

	// Instance variables
	protected ArrayList<kcShelf> mShelves;
	private final String mEventListenerKey;
	private boolean mShelvesLoaded;

	public ProductShelvesModel() {
		// A fresh random key per instance, so unRegisterListeners removes only this model's
		// registration from rpcManager.
		mEventListenerKey = UUID.randomUUID().toString();
		mShelves = new ArrayList<kcShelf>();
	}

	//////////////////////////////////////////////////////////////////////////////
	// Public functions

	/**
	 * Returns the number of shelves this user has (local cached data)
	 *
	 * @return
	 */
	public final int getShelfCount() {
		return mShelves.size();
	}

	/**
	 * Returns true if the shelve details have been loaded
	 *
	 * @return
	 */
	public final boolean areShelvesLoaded() {
		return mShelvesLoaded;
	}

	/**
	 * Returns true if the specified vat is assigned to any product in this inventory
	 *
	 * @param aVat
	 * @return
	 */
	public final boolean isVatInUse(kcVat aVat) {
		boolean rc = (aVat != null);
		if (rc) {
			ProductsModel pm = ProductsModel.Instance();
			rc = (pm != null && pm.isVatInUse(aVat));
		}
		return rc;
	}

	/**
	 * Creates a new shelf with the specified name
	 *
	 * @param aShelfName
	 * @param aHandler
	 * @return
	 */
	public final boolean action_createShelf(String aShelfName, RpcEventHandler aHandler) {
		// A null or empty name sends no request. The handler is still finished with a null event
		// so its progress UI closes, and false is returned.
		final boolean valid = ((aShelfName != null) && (!aShelfName.isEmpty()));
		if (valid) {
			// Send the command
			rpcManager.Instance().postAction(new rpcActionCreateShelf(aShelfName),
					/* startAction: */ true, /* errorHandler: */ null, new CreateShelfHandler(aHandler));
		} else {
			RpcEventProgressHelper.finish(aHandler, null);
		}
		return valid;
	}

	/**
	 * Remove the specified shelf_id
	 *
	 * @param aShelfId
	 * @param aHandler
	 * @return
	 */
	public final boolean action_deleteShelf(int aShelfId, RpcEventHandler aHandler) {
		// Id 0 is treated as "no shelf": nothing is sent and the handler is finished at once.
		final boolean valid = (aShelfId != 0);
		if (valid) {
			// Send the command
			rpcManager.Instance().postAction(new rpcActionDeleteShelf(aShelfId),
					/* startAction: */ true, /* errorHandler: */ null, new DeleteShelfHandler(aShelfId, aHandler));
		} else {
			RpcEventProgressHelper.finish(aHandler, null);
		}
		return valid;
	}

	/**
	 * Rename the specified shelf locally and on the server
	 *
	 * @param aShelfId
	 * @param aNewName
	 * @return
	 */
	public final boolean action_renameShelf(int aShelfId, String aNewName, RpcEventHandler aHandler) {
		// Fails without a request when the id is 0, the name is null or empty, or the id is not in
		// the local list.
		boolean valid = aShelfId != 0 && aNewName != null && !aNewName.isEmpty();
		if (valid) {
			// Update the object
			kcShelf s = getShelf(aShelfId);
			valid = (s != null);
			if (valid) {
				// Save the old name before we replace it
				String oldName = s.getName();

				// Update the name in the object
				s.setName(aNewName);
				// Send the command
				rpcManager.Instance().postAction(new rpcActionUpdateShelf(s),
						/* startAction: */ true, /* errorHandler: */ null, new RenameShelfHandler(aShelfId, oldName, aHandler));
			}
		}
		// One exit covers both failed checks, so the handler is finished exactly once when nothing
		// is posted.
		if (!valid) {
			RpcEventProgressHelper.finish(aHandler, null);
		}
		return valid;
	}

	/**
	 * Remove the passed product from its shelf.
	 *
	 * @param aProduct
	 * @param aDialog
	 * @return
	 */
	public final boolean action_removeProduct(kcProduct aProduct, Dialog aDialog) {
		// Sanity check the data
		boolean rc = (aProduct != null && aProduct.getShelf() != null);
		if (rc) {
			// Send the command
			rpcManager.Instance().postAction(new rpcActionDeleteProduct(aProduct),
					/* startAction: */ true, /* errorHandler: */ null, new RemoveProductHandler(aProduct, aDialog));
		} else {
			// The dialog is finished with a null event when the product is null or has no shelf.
			RpcEventProgressHelper.finish(aDialog, null);
		}

		return rc;
	}

	/**
	 * Returns the full list of shelf objects
	 *
	 * @return
	 */
	public final ArrayList<kcShelf> getEntities() {
		// Returns the live list, not a copy. A loaded rpcEventGetShelfDetails replaces the list,
		// so a reference held from before points to the old list.
		return mShelves;
	}

	/**
	 * Return the shelf entity in the specified index.
	 *
	 * @param aIndex
	 * @return
	 */
	public final kcShelf getEntity(int aIndex) {
		// Sanity check
		if (aIndex < 0 || aIndex >= mShelves.size())
			return null;
		return mShelves.get(aIndex);
	}

	/**
	 * Returns a String[] with each of the shelf names in the same order as mShelves
	 *
	 * @return String[], empty if no shelves exist
	 */
	public final String[] getTitles() {
		return getTitles(null);
	}

	/**
	 * Returns a String[] with the passed item in pos 0 (if not empty) and all shelf names in the
	 * same order as mShelves
	 *
	 * @param aExtraItem
	 * @return String[]
	 */
	public final String[] getTitles(String aExtraItem) {
		// Get the number of shelves
		boolean includeExtra = (aExtraItem != null && !aExtraItem.isEmpty());
		int nShelves = mShelves.size();

		// Create an array of the appropriate size to accommodate all the possible items
		String[] result = new String[(includeExtra ? 1 : 0) + nShelves];

		int idx = 0;
		if (includeExtra) {
			result[idx++] = aExtraItem;
		}
		for (kcShelf entity : mShelves) {
			if (entity != null) {
				result[idx++] = entity.getName();
			}
		}
		return result;
	}

	/**
	 * Returns the position of the shelf that matches the passed id or -1 if it doesn't exist.
	 *
	 * @param aShelfId
	 * @return
	 */
	public final int getPosFromId(int aShelfId) {
		int pos = -1;
		int i = mShelves.size();
		// Scans from the end and stops at the first hit, so with duplicate ids the last one wins.
		// Returns -1 for a missing id or an empty list.
		while (pos < 0 && --i >= 0) {
			kcShelf shelf = mShelves.get(i);
			if (shelf != null && shelf.getId() == aShelfId) {
				pos = i;
			}
		}
		return pos;
	}

	/**
	 * Gets a shelf by id.
	 *
	 * @param aShelfId
	 * @return
	 */
	public final kcShelf getShelf(int aShelfId) {
		int pos = getPosFromId(aShelfId);
		return (pos >= 0 ? mShelves.get(pos) : null);
	}

	//////////////////////////////////////////////////////////////////////////////
	// Private functions

	/**
	 * Sort the shelves in order first, name, id
	 */
	private void sortShelves() {
		Collections.sort(mShelves, new Comparator<kcShelf>() {
			@Override
			public int compare(kcShelf a, kcShelf b) {
				// Ascending by order, then by name ignoring case, then by id. For example, order 1
				// "bar" sorts before order 1 "Food", and both sort before order 2.
				int rc = a.getOrder() - b.getOrder();
				if (rc == 0) {
					rc = a.getName().compareToIgnoreCase(b.getName());
					if (rc == 0) {
						rc = a.getId() - b.getId();
					}
				}
				return rc;
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////
	// Private event handlers

	private void handle_rpcEventGetShelfDetails(rpcEventGetShelfDetails aEvent) {
		// If the event was successful
		if (!aEvent.isError()) {
			// The event's list replaces the cache instead of being merged. On error the old list
			// and the loaded flag are kept.
			mShelves = aEvent.getShelves();
			mShelvesLoaded = true;
			// Sort the shelves
			sortShelves();
		}
	}


	//////////////////////////////////////////////////////////////////////////////
	// Overridden/Implemented functions

	@Override
	public final void onEvent(kcEvent aEvent) {
		// If the shelf details were received
		if (aEvent instanceof rpcEventGetShelfDetails) {
			rpcEventGetShelfDetails evt = (rpcEventGetShelfDetails) aEvent;

			// The cache is updated before the event is forwarded, so listeners already see the new
			// list. The event is forwarded even on error and carries the rpc event.
			handle_rpcEventGetShelfDetails(evt);

			// Send this event on to any listeners of our model
			sendEvent(new kcEventShelvesLoaded(evt));
		}
	}

	/**
	 * Registers for RPC event messages.
	 */
	@Override
	public final void registerListeners() {
		// Register with the relevant event changes we care about
		rpcManager.Instance().addListener(mEventListenerKey, this, rpcEventGetShelfDetails.class);
	}

	/**
	 * Unregisters from RPC event messages.
	 */
	@Override
	public final void unRegisterListeners() {
		rpcManager.Instance().rmvListener(mEventListenerKey);
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////
	// DELETE SHELF

	/**
	 * Class that implements a RPC event handler for deleting a shelf and updating the product model
	 */
	private class DeleteShelfHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventDeleteShelf> {
		protected final int mShelfId;

		public DeleteShelfHandler(int aShelfId, RpcEventHandler aHandler) {
			super(aHandler);
			mShelfId = aShelfId;
		}

		@Override
		public void onError(rpcEvent aEvent) {
			// On failure the shelf stays in the list. Listeners get the id together with the error
			// event.
			sendEvent(new kcEventShelfDeleted(mShelfId, aEvent));
		}

		@Override
		public void onSuccess(rpcEventDeleteShelf aEvent) {
			// Get the index of the shelf we are removing
			int pos = getPosFromId(mShelfId);
			// pos is -1 if the shelf was already gone locally. Only the product cache is cleaned
			// then.
			Log.d(TAG, "Removing mShelfId: " + mShelfId + " from pos: " + pos);
			if (pos >= 0) {
				mShelves.remove(pos);
			}
			// Products on the deleted shelf are dropped from the product cache, so none keeps
			// pointing at a removed shelf.
			ProductsModel.Instance().shelfRemoved(mShelfId);
			sendEvent(new kcEventShelfDeleted(mShelfId, aEvent));
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// CREATE SHELF

	/**
	 * Handles a RPC event for create a shelf and update the product model
	 */
	private class CreateShelfHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCreateShelf> {
		public CreateShelfHandler(RpcEventHandler aHandler) {
			super(aHandler);
		}

		@Override
		public void onError(rpcEvent aEvent) {
			// Don't send the id on errors
			sendEvent(new kcEventShelfCreated(0, aEvent));
		}

		@Override
		public void onSuccess(rpcEventCreateShelf aEvent) {
			kcShelf s = aEvent.getSelf();
			int id = s.getId();
			// The shelf is appended and then the whole list is re-sorted, which keeps the
			// order/name/id ordering intact.
			mShelves.add(s);
			s.loadProducts(jsonUtil.getArrayObject(aEvent.getResultObject(), "products"));
			// Sort the shelves
			sortShelves();

			sendEvent(new kcEventShelfCreated(id, aEvent));
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// RENAME SHELF

	/**
	 * Class that implements a RPC event handler for renaming a shelf and updating the product model
	 */
	private class RenameShelfHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventUpdateShelf> {
		protected final int mShelfId;
		protected final String mOldName;

		public RenameShelfHandler(int aShelfId, String aOldName, RpcEventHandler aHandler) {
			super(aHandler);
			mShelfId = aShelfId;
			mOldName = aOldName;
		}

		@Override
		public void onError(rpcEvent aEvent) {
			// Put back the old name in the shelf
			kcShelf s = getShelf(mShelfId);
			if (s != null) {
				// Undoes the optimistic rename from action_renameShelf. This is skipped if the
				// shelf was removed meanwhile.
				s.setName(mOldName);
			}
			// Update the mobile UI
			sendEvent(new kcEventShelfRenamed(mShelfId, aEvent));
		}

		@Override
		public void onSuccess(rpcEventUpdateShelf aEvent) {
			// Update the shelf in the entity list (it should be the same, but it could have changed)
			kcShelf s = getShelf(mShelfId);
			// The server's result overwrites the local shelf, so a name the server changed
			// replaces the one sent.
			if (s != null) {
				s.fromJson(aEvent.getResultObject());
			}
			// Update the mobile UI
			sendEvent(new kcEventShelfRenamed(mShelfId, aEvent));
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// REMOVE PRODUCT

	/**
	 * Class that implements a RPC event handler for removing a product from a shelf model
	 */
	private class RemoveProductHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventDeleteProduct> {
		protected final kcProduct mProduct;

		public RemoveProductHandler(kcProduct aProduct, Dialog aDialog) {
			super(aDialog);
			mProduct = aProduct;
		}

		@Override
		public void onError(rpcEvent aEvent) {
			// Failure is only logged; no event is sent and the product stays on its shelf.
			Log.e(TAG, "RemoveProductHandler.onEvent - Product remove failed " + mProduct.toJson().toString());
		}

		@Override
		public void onSuccess(rpcEventDeleteProduct aEvent) {
			// Remove the product from its shelf model
			if (mProduct.getShelf().removeProduct(mProduct)) {
				// And completely from the inventory
				ProductsModel.Instance().removeFromCache(mProduct);
				// Send an event on
				sendEvent(new kcEventRemoveProduct(aEvent));
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Inner classes for kcEvent

	/**
	 * Shelves were loaded
	 */
	public static class kcEventShelvesLoaded extends kcModelEvent {
		// --- Constructors -----------------------------------------------------------------------
		public kcEventShelvesLoaded(rpcEvent aErrorEvent) {
			super(aErrorEvent);
		}
	}

	/**
	 * An event a product has been removed from a shelf
	 */
	public static class kcEventRemoveProduct extends kcModelEvent {
		// --- Constructors -----------------------------------------------------------------------
		public kcEventRemoveProduct(rpcEvent aErrorEvent) {
			super(aErrorEvent);
		}
	}

	/**
	 * Base event for changes to a single shelf
	 */
	protected static class kcEventShelfAbstract extends kcModelEvent {
		// Instance variables
		private final int mShelfId;

		/**
		 * The id is 0 when no shelf was created. The error event is passed to kcModelEvent.
		 */
		public kcEventShelfAbstract(int aShelfId, rpcEvent aErrorEvent) {
			super(aErrorEvent);
			mShelfId = aShelfId;
		}

		public int getId() {
			return mShelfId;
		}
	}

	/**
	 * Shelf was renamed
	 */
	public static class kcEventShelfRenamed extends kcEventShelfAbstract {
		public kcEventShelfRenamed(int aShelfId, rpcEvent aErrorEvent) {
			super(aShelfId, aErrorEvent);
		}
	}

	/**
	 * Shelf was deleted
	 */
	public static class kcEventShelfDeleted extends kcEventShelfAbstract {
		public kcEventShelfDeleted(int aShelfId, rpcEvent aErrorEvent) {
			super(aShelfId, aErrorEvent);
		}
	}

	/**
	 * Shelf was created
	 */
	public static class kcEventShelfCreated extends kcEventShelfAbstract {
		public kcEventShelfCreated(int aShelfId, rpcEvent aErrorEvent) {
			super(aShelfId, aErrorEvent);
		}
	}
}
