/*
 * Turns a result array of VAT entries into kcVat objects, parsed on first access and cached for
 * later calls.
 */
package com.fenvevo.merchant.Network.rpcEvents;

import com.fenvevo.merchant.Models.kcVat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class rpcEventGetVats extends rpcEvent {

    private static final String TAG = "rpcEventGetVats";
    protected ArrayList<kcVat> mContainer = null;

    public rpcEventGetVats(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * A missing result array or non-object elements are skipped, so the list may be empty; later
     * calls reuse the first list.
     */
    public ArrayList<kcVat> getContainer() {
        if (mContainer == null) {
            mContainer = new ArrayList<kcVat>();
            // Parse every VAT entry of the result array once and cache it
            JSONArray jar = jsonObject().optJSONArray("result");
            if (jar != null) {
                int l = jar.length();
                for (int i = 0; i < l; ++i) {
                    JSONObject jo = jar.optJSONObject(i);
                    if (jo != null) {
                        mContainer.add(new kcVat(jo));
                    }
                }
            }
        }
        return mContainer;
    }

    public int getCount() {
        return getContainer().size();
    }

    public kcVat getEntity(int position) {
        // Out-of-range positions give null, e.g. position 3 in a two-entry list, or -1.
        return ((position < 0) || (getContainer().size() <= position)) ? null : (getContainer().get(position));
    }
}
