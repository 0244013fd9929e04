/*
 * Turns a "result" array into shelf models, each with its products loaded from the entry's
 * "products" array. The list is built on the first getShelves call and cached, so getCount reports
 * 0 until that call has happened.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.kcShelf;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Event to hold the results of getting the
 * shelf details
 */
public class rpcEventGetShelfDetails extends rpcEvent {
    private static final String TAG =rpcEventGetShelfDetails.class .getSimpleName();
    protected ArrayList<kcShelf> mShelves = null;

    public rpcEventGetShelfDetails(final JSONObject jo) {
        super(jo);
    }

    public ArrayList<kcShelf> getShelves() {
        // Later calls return the same cached list without reading the JSON again.
        if (mShelves == null) {
            mShelves = new ArrayList<>();
            final JSONArray array = jsonObject().optJSONArray("result");
            // A missing or non-array result gives an empty list, and entries that aren't objects
            // are skipped, so the list can be shorter than the array.
            if (array != null)
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject shelfJo = array.optJSONObject(i);
                    if (shelfJo != null) {
                        final StringBuilder s = new StringBuilder("Loading shelf #").append(i).append(" - number of products: ").append(shelfJo.length());
                        final kcShelf self = new kcShelf(shelfJo);
                        mShelves.add(self);
                        JSONArray products = jsonUtil.getArrayObject(shelfJo, "products");
                        self.loadProducts(products);
                    }
                }
        }
        return mShelves;
    }

    public int getCount() {
        return mShelves != null ? mShelves.size() : 0;
    }
}
