package com.fenvevo.merchant.Models;

import android.graphics.Bitmap;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Network.rpcActions.rpcActionAddProductPicture;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCreateProduct;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventAddProductPicture;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCreateProduct;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventUpdateProduct;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper.RpcEventHandler;
import com.fenvevo.merchant.legacyEvents.kcEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Singleton cache of products keyed by product id, plus the RPC actions that keep it in step with
 * the server.
 */
public final class ProductsModel extends EntitiesContainer<kcProduct> {
	// Class constants
	private final static String TAG = "kcProductsModel";

	// Singleton variables
	protected static ProductsModel sInstance = null;

	protected ProductsModel() {
		// This model listens to no RPC events; the override below is empty.
		registerListeners();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Events

	/**
	 * Describes the kcProduct kcEventAbstract
	 */
	public static class kcEventAbstract extends kcModelEvent {
		// Instance variables
		private final int mProductId;
		private final int mShelfId;

		// --- Constructors -----------------------------------------------------------------------
		/**
		 * Constructs an event without a shelf id.
		 *
		 * @param aProductId
		 */
		public kcEventAbstract(int aProductId) {
			// Shelf id 0 means the event concerns no particular shelf.
			this(aProductId, /* aShelfId */0);
		}

		/**
		 * Constructs an event with a shelf id.
		 *
		 * @param aProductId
		 * @param aShelfId
		 */
		public kcEventAbstract(int aProductId, int aShelfId) {
			super();
			mProductId = aProductId;
			mShelfId = aShelfId;
		}

		// --- Public functions -------------------------------------------------------------------
		public int getProductId() {
			return mProductId;
		}

		public int getShelfId() {
			return mShelfId;
		}
	}

	/**
	 * A product was updated
	 */
	public static class kcEventUpdate extends kcEventAbstract {
		// --- Constructors -----------------------------------------------------------------------
		/**
		 * Constructs an event without a shelf id.
		 *
		 * @param aProductId
		 */
		public kcEventUpdate(int aProductId) {
			this(aProductId, /* aShelfId */0);
		}

		/**
		 * Constructs an event with a shelf id.
		 *
		 * @param aProductId
		 * @param aShelfId
		 */
		public kcEventUpdate(int aProductId, int aShelfId) {
			super(aProductId, aShelfId);
		}
	}

	/**
	 * A product was added
	 */
	public static class kcEventAdded extends kcEventAbstract {
		// --- Constructors -----------------------------------------------------------------------
		/**
		 * Constructs an event without a shelf id.
		 *
		 * @param aProductId
		 */
		public kcEventAdded(int aProductId) {
			this(aProductId, /* aShelfId */0);
		}

		/**
		 * Constructs an event with a shelf id.
		 *
		 * @param aProductId
		 * @param aShelfId
		 */
		public kcEventAdded(int aProductId, int aShelfId) {
			super(aProductId, aShelfId);
		}
	}

	public static class kcEventPriceAdded extends kcEventAbstract {
		public kcEventPriceAdded(final int aProductId) {
			super(aProductId);
		}
	}

	public static class kcEventPriceDeleted extends kcEventAbstract {
		public kcEventPriceDeleted(final int aProductId) {
			super(aProductId);
		}
	}

	public final boolean isVatInUse(kcVat aVat) {
		boolean rc = (aVat != null);
		if (rc) {
			HashMap<Integer, kcProduct> entities = getEntities();
			// Returns false when there is no product cache.
			rc = (mEntities != null);
			if (rc) {
				rc = false;
				int id = aVat.getId();
				Iterator<Map.Entry<Integer, kcProduct>> i = entities.entrySet().iterator();
				// Stops at the first product whose vat id matches. Null entries and null products
				// never match.
				while (!rc && i.hasNext()) {
					Map.Entry<Integer, kcProduct> e = i.next();
					rc = (e != null && e.getValue() != null && e.getValue().getVatId() == id);
				}
			}
		}
		return rc;
	}

	/**
	 * Store the price locally and notify listeners.
	 *
	 * @param aProductId
	 * @param aPrice
	 * @return
	 */
	public final boolean action_addPrice(int aProductId, kcPrice aPrice) {
		// Get the product
		kcProduct p = getEntity(aProductId);
		// Prices change only locally; no request is sent. The event fires only when the product
		// accepted the change.
		boolean rc = (p != null && aPrice != null);
		if (rc) {
			// Add the price locally
			rc = p.addPrice(aPrice);
			if (rc) {
				sendEvent(new kcEventPriceAdded(aProductId));
			}
		}
		return rc;
	}

	/**
	 * Remove the price locally and notify listeners.
	 *
	 * @param aProductId
	 * @param aPrice
	 * @return
	 */
	public final boolean action_removePrice(int aProductId, kcPrice aPrice) {
		// Get the product
		kcProduct p = getEntity(aProductId);
		boolean rc = (p != null && aPrice != null);
		if (rc) {
			// Remove the price locally
			rc = p.removePrice(aPrice);
			if (rc) {
				sendEvent(new kcEventPriceDeleted(aProductId));
			}
		}
		return rc;
	}

	/**
	 * Add an image to a product.
	 *
	 * @param aProductId [in]
	 * @param aImage [in]
	 */
	public final boolean action_addProductPicture(int aProductId, Bitmap aImage, Object aProgress) {
		// Product id 0 or a null image sends nothing. The progress is finished at once with a null
		// event.
		boolean rc = (aProductId != 0 && aImage != null);
		if (rc) {
			rpcManager.Instance().postAction(new rpcActionAddProductPicture(aProductId, aImage),
					/* startAction: */ true, /* errorHandler: */ null, new AddPictureHandler(aProductId, aProgress));
		} else {
			RpcEventProgressHelper.finish(aProgress, null);
		}
		return rc;
	}

	protected final boolean removeFromCache(kcProduct aProduct) {
		// Sanity check
		boolean rc = (aProduct != null && mEntities.containsKey(aProduct.getId()));
		if (rc) {
			// Remove the product from the local cache
			mEntities.remove(aProduct.getId());
		}
		return rc;
	}

	/**
	 * Called when a shelf has been removed (cleanup orphaned products)
	 */
	public final void shelfRemoved(int aShelfId) {
		// Find all products in the cache on the removed shelf
		ArrayList<kcProduct> toBeRemoved = new ArrayList<kcProduct>();
		// Matches are collected first and removed afterwards. Removing from the map while
		// iterating its entrySet would throw ConcurrentModificationException.
		for (Map.Entry<Integer, kcProduct> entry : mEntities.entrySet()) {
			kcProduct p = entry.getValue();
			if (p != null && p.getShelfId() == aShelfId) {
				toBeRemoved.add(p);
			}
		}
		// And remove them
		for (kcProduct p : toBeRemoved) {
			removeFromCache(p);
		}
		toBeRemoved.clear();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Update Product

	/**
	 * Update the specified product
	 *
	 * @param aProduct
	 * @param aHandler
	 * @param aOldShelfId
	 * @param aUserModel
	 * @return
	 */
	public final boolean action_updateProduct(kcProduct aProduct, RpcEventHandler aHandler, int aOldShelfId,
											  UserModel aUserModel) {
		// A null product sends nothing. Unlike the shelf actions, aHandler is not finished in that
		// case.
		boolean rc = (aProduct != null);
		if (rc) {
			// Send the command
			rpcManager.Instance().postAction(new rpcActionUpdateProduct(aProduct),
					/* startAction: */ true, /* errorHandler: */ null, new UpdateProductHandler(aProduct, aHandler, aOldShelfId, aUserModel));
		}
		return rc;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// CREATE NEW PRODUCT

	/**
	 * Create a new product on a server shelf.
	 *
	 * @param aProduct
	 * @param aShelfId
	 * @return
	 */
	public final boolean action_createProduct(kcProduct aProduct, int aShelfId, RpcEventHandler aHandler) {
		// Only products flagged as new are accepted, and only for a positive shelf id.
		boolean rc = (aProduct != null && aProduct.isNewProduct() && aShelfId > 0);
		if (rc) {
			// Send the command
			rpcManager.Instance().postAction(new rpcActionCreateProduct(aShelfId, aProduct),
					/* startAction: */ true, /* errorHandler: */ null, new CreateProductHandler(aProduct, aHandler));
		}
		return rc;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Public functions

	/**
	 * Returns the ProductsModel singleton object
	 *
	 * @return
	 */
	public static ProductsModel Instance() {
		// Created on first call. Its constructor runs the empty registerListeners.
		if (sInstance == null) {
			sInstance = new ProductsModel();
		}
		return sInstance;
	}

	public static void reset() {
		// The next Instance() builds a fresh model with an empty cache.
		sInstance = null;
	}

	//////////////////////////////////////////////////////////////////////////////
	// Overridden/Implemented functions

	/**
	 * Overridden to avoid injecting an Event Listener.
	 */
	@Override
	public final void registerListeners() {
	}

	/**
	 * Overridden to avoid removing an Event Listener.
	 */
	@Override
	public final void unRegisterListeners() {
	}

	/**
	 * This is an empty implementation - this model doesn't listen to any events.
	 */
	@Override
	public final void onEvent(kcEvent aEvent) {
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// CREATE NEW PRODUCT

	/**
	 * Class that implements a RPC event handler for creating a product in a shelf model
	 */
	protected class CreateProductHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCreateProduct> {

		private final int mProductId;

		public CreateProductHandler(kcProduct aProduct, RpcEventHandler aHandler) {
			super(aHandler);
			// The local id is kept so the placeholder entry can be found when the reply arrives.
			mProductId = aProduct.getId();
		}

		/**
		 * On failure the local placeholder is left in the cache unchanged.
		 */
		@Override
		public void onError(rpcEvent aEvent) {
		}

		@Override
		public void onSuccess(rpcEventCreateProduct aEvent) {
			kcProduct newProduct = aEvent.getSelf();
			kcProduct p = getEntity(mProductId);
			if (p != null) {
				Log.d(TAG, "product id: " + mProductId);
				// The cache is keyed by id, and fromJson may replace it with the server's id. The
				// entry is removed under the old key and re-added under the new one.
				removeEntity(p);
				p.fromJson(newProduct.toJson());
				// Add the product back in to the cache
				addEntity(p);
				p.getShelf().addProduct(p);
				sendEvent(new kcEventAdded(p.getId(), p.getShelfId()));
			}
		}
	}

	/**
	 * Class that implements a RPC event handler for updating a product in a shelf model
	 */
	protected class UpdateProductHandler extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventUpdateProduct> {

		protected final int mId;
		protected final int mOldShelfId;
		private final UserModel mUserModel;

		public UpdateProductHandler(kcProduct aProduct, RpcEventHandler aHandler, int aOldShelfId, UserModel aUserModel) {
			super(aHandler);
			mId = aProduct.getId();
			mOldShelfId = aOldShelfId;
			mUserModel = aUserModel;
		}

		@Override
		public void onError(rpcEvent aEvent) {
			kcProduct p = getEntity(mId);
			if (p != null) {
				// Reset the shelf id to the old shelf id
				if (mOldShelfId != 0) {
					p.setShelfId(mOldShelfId);
				}
			}
		}

		@Override
		public void onSuccess(rpcEventUpdateProduct aEvent) {
			kcProduct p = getEntity(mId);
			if (p != null) {
				// This may set a new shelf id. The comparison below uses it to detect a move.
				p.fromJson(aEvent.getResultObject());
				// If the shelf has changed
				if (mOldShelfId != 0 && mOldShelfId != p.getShelfId()) {

					// Remove the item from the current shelf entity
					kcShelf oldShelf = mUserModel.getShelvesModel().getShelf(mOldShelfId);
					if (oldShelf != null) {
						oldShelf.removeProduct(p);
					}
					// Add a reference in the new shelf entity and set ownership
					p.getShelf().addProduct(p);
					Log.d(TAG, "Moved the product to shelf: " + p.getShelf().getName());
				}
			}
			// Fire an update event so the UIs can update themselves
			sendEvent(new kcEventUpdate(mId, mOldShelfId));
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// PICTURE

	/**
	 * Received a reply from the Add Picture request.
	 *
	 */
	protected class AddPictureHandler extends RpcEventProgressHelper.ResponseHandler {
		/**
		 * This handler finishes the progress itself on both paths instead of relying on a progress
		 * base class.
		 */
		protected int mProductId;
		protected Object mProgress;

		// --- Constructors -----------------------------------------------------------------------

		public AddPictureHandler(int aProductId, Object aProgress) {
			super();
			mProductId = aProductId;
			mProgress = aProgress;
		}

		@Override
		public void onError(rpcEvent aEvent) {
			RpcEventProgressHelper.finish(mProgress, aEvent);
		}

		@Override
		public void onSuccess(rpcEvent aEvent) {
			// The progress is closed before the model is updated.
			RpcEventProgressHelper.finish(mProgress, aEvent);

			rpcEventAddProductPicture rpcEvent = (rpcEventAddProductPicture) aEvent;
			kcProduct prod = ProductsModel.Instance().getEntity(mProductId);
			if (prod != null) {
				prod.setImageUrl(rpcEvent.getSelf().getImageUrl());
			}

			sendEvent(new kcEventUpdate(mProductId));
		}
	}
}
