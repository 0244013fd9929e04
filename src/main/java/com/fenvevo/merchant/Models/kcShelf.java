/*
 * Represents a named, ordered shelf stored in JSON, together with a separate list of the ids of
 * the products on it. loadProducts builds a kcProduct from each JSON entry, registers it with the
 * ProductsModel singleton and records its id. toJson emits only id, name and order, so the
 * product-id list is never serialised.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class kcShelf extends kcEntity
{
	private static final String TAG = kcShelf.class.getSimpleName();

	protected List<Integer> mProductIds;

	public final boolean removeProduct(kcProduct entry)
	{
		boolean status = false;
		int key = entry.getId();
		// The id is boxed for indexOf, and the removal uses the int index; removing by the boxed
		// value would work only through the Object overload.
		int idx = mProductIds.indexOf(key);
		status = idx >= 0;
		if (status)
		{
			mProductIds.remove(idx);
		}

		// log message is built but not emitted
		new StringBuilder("removeFromCache ").append(status ? "OK" : "Failed").append(", ").append(entry.getTitle())
				.append(", shelf: ").append(getName());

		return status;
	}

	public final void addProduct(kcProduct p)
	{
		if (p != null)
		{
			// No duplicate check, so adding the same product twice records its id twice.
			mProductIds.add(p.getId());
		}
	}

	public kcShelf(JSONObject o)
	{
		// Created before fromJson so the list exists whatever fromJson does.
		mProductIds = new ArrayList<Integer>();
		fromJson(o);
	}

	public kcShelf()
	{
		this(new JSONObject());
	}

	@Override
	public final JSONObject toJson(JSONObject o)
	{
		jsonUtil.setInt(o, "id", getId());
		jsonUtil.setString(o, "name", getName());
		jsonUtil.setInt(o, "order", getOrder());

		return o;
	}

	public final void loadProducts(JSONArray products)
	{
		// Replaces the previous id list entirely; null entries in the array are skipped.
		mProductIds = new ArrayList<Integer>();
		if (products != null)
		{
			for (int i=0, end=products.length(); i<end; ++i)
			{
				JSONObject o = (JSONObject)jsonUtil.getObjectFrom(products, i);
				if (o != null)
				{
					kcProduct p = new kcProduct(o);
					ProductsModel.Instance().addEntity(p);
					int id = p.getId();
					mProductIds.add(id);
				}
			}
		}
	}

	@Override
	public final String toString()
	{
		return getName();
	}

	public final String getName()
	{
		return jsonUtil.getString(mJson, "name", "");
	}

	public final int getOrder()
	{
		return jsonUtil.getInt(mJson, "order");
	}

	public final List<Integer> getProductIds()
	{
		return mProductIds;
	}

	public final void setName(String s)
	{
		jsonUtil.setString(mJson, "name", s);
	}

	public final void setOrder(int rank)
	{
		jsonUtil.setInt(mJson, "order", rank);
	}
}
