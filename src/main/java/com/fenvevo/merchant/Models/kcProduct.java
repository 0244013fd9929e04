/*
 * Models a sellable product backed by a JSON object, with its price list held as kcPrice objects
 * next to that JSON. fromJson and undo_transaction rebuild the list from the JSON "prices" array,
 * and toJson writes the list back before the superclass serialises. Transactions snapshot the
 * list's hash code so that isDirty also reports price changes. A VAT change is applied to every
 * price by updatePriceAttributes, which compares the VAT id from the undo JSON, or a manual
 * override, with the current one. Colour ids are stored as indexes into a fixed RGB table, where 0
 * means no colour.
 */
package com.fenvevo.merchant.Models;

import android.graphics.Color;
import android.text.TextUtils;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class kcProduct extends kcEntity
{
	/**
	 * Fetched once, at construction, from the shared CoreState registry; it supplies the
	 * VAT-including server setting, price conversions and the shelves lookup.
	 */
	private UserModel mUserModel = CoreState.Instance().get(UserModel.class);

	/**
	 * Hash of mPrices taken at the last begin or end of a transaction; isDirty compares it with
	 * the current hash.
	 */
	private int mPricesHashcode;
	private List<kcPrice> mPrices;
	/**
	 * Null means no override, so getVatId(true) falls back to the undo JSON.
	 */
	private Integer mOldVatIdOverride;

	@Override
	public final void undo_transaction()
	{
		// The superclass runs first so that loadPricesFromJson rebuilds the list from the JSON it
		// leaves behind; otherwise the price list would keep its edits.
		super.undo_transaction();
		loadPricesFromJson();
	}

	/**
	 * overrides the vat id returned by getVatId(true) until the next transaction begins or ends
	 */
	public final void overrideOldVatId(int vat_id)
	{
		mOldVatIdOverride = vat_id;
	}

	@Override
	public final void begin_transaction()
	{
		super.begin_transaction();
		// The override is cleared on both begin and end, so it lasts for at most one transaction
		// boundary.
		mOldVatIdOverride = null;
		mPricesHashcode = mPrices.hashCode();
	}

	@Override
	public final void end_transaction()
	{
		super.end_transaction();
		mOldVatIdOverride = null;
		mPricesHashcode = mPrices.hashCode();
	}

	@Override
	public final boolean isDirty()
	{
		return
				mPricesHashcode != mPrices.hashCode()
				||
				super.isDirty();
	}

	/**
	 * Does nothing unless getUndoJsonObject() is non-null. A null argument means "read it from the
	 * product": the old id comes from the override or undo JSON, the new one from the current
	 * JSON.
	 */
	public final void updatePriceAttributes(Integer old_vat_id, Integer new_vat_id)
	{
		if (getUndoJsonObject() != null)
		{
			if (old_vat_id == null)
				old_vat_id = getVatId(true);

			if (new_vat_id == null)
				new_vat_id = getVatId();

			// check if there is a vat change, update prices if so
			if (new_vat_id.intValue() != old_vat_id.intValue())
			{
				// take original price, not current price
				//
				boolean vat_including = mUserModel.getServerSetting_IncludingVat();
				for (kcPrice p : getPrices())
				{
					// Starts from the stored net converted under the old VAT, so an earlier edit
					// of the net within the transaction does not compound.
					double price = kcPrice.calculateDisplayPrice(p.getNetAmount(), old_vat_id, mUserModel);
					// When prices include VAT and the new id is non-zero, the net is recomputed
					// under the new VAT so the display price stays the same. When switching to no
					// VAT, the old display value itself becomes the net.
					if (old_vat_id == 0 /* no vat */)
					{
						if (vat_including)
						{
							// we need to switch to vat price
							//
							price = kcPrice.calculateNetPrice(price, new_vat_id, mUserModel);
						}
					}
					else if (new_vat_id == 0)
					{
						// we switch to no vat
						//
						// do nothing...
					}
					else /* both old_vat_id and new_vat_id are != 0 */
					{
						if (vat_including)
						{
							price = kcPrice.calculateNetPrice(price, new_vat_id, mUserModel);
						}
					}

					// Written back at high precision, so repeated VAT switches lose as little as
					// possible to rounding.
					p.setNet(BackendMoneyFormatUtils.formatAmountToHighPrecision(price));
				}
			}
		}
	}

	private boolean mIsCustomItem;
	public final void setIsCustomItem(boolean yes)
	{
		mIsCustomItem = yes;
	}
	public final boolean isCustomItem() { return mIsCustomItem; }

	/**
	 * Indexed by color_id modulo the table length (13). Entry 0 is 0, which pairs with color_id 0
	 * meaning no colour.
	 */
	protected final static int[] sRgbColors =
			{
					0,
					Color.rgb(0xe4, 0x00, 0x66),
					Color.rgb(0x89, 0x00, 0x39),
					Color.rgb(0xb5, 0x00, 0x17),
					Color.rgb(0xf2, 0x80, 0x19),
					Color.rgb(0xd0, 0xdc, 0x1b),
					Color.rgb(0x7b, 0xbd, 0x31),
					Color.rgb(0x0b, 0x57, 0x2a),
					Color.rgb(0x14, 0x9a, 0x8a),
					Color.rgb(0x22, 0x1f, 0x7f),
					Color.rgb(0x52, 0x19, 0x7e),
					Color.rgb(0x66, 0x66, 0x66),
					Color.rgb(0xa3, 0xa3, 0xa3)
			};

	public static int getTotalColors() { return sRgbColors.length; }

	public kcProduct(JSONObject o)
	{
		fromJson(o);
	}
	public kcProduct()
	{
		this(new JSONObject());
	}

	public static kcProduct newProduct(int vat_id)
	{
		kcProduct p = new kcProduct();
		// Sets a fresh id from getUniqueObjectId(); whether the product counts as new still
		// depends only on isNewProduct's id <= 0 test.
		p.setId(getUniqueObjectId());
		p.setVatId(vat_id);

		return p;
	}

	@Override
	public final void fromJson(JSONObject o)
	{
		super.fromJson(o);
		loadPricesFromJson();
	}

	private void loadPricesFromJson()
	{
		// Replaces the list object instead of clearing it, so any list a caller got earlier from
		// getPrices() is left unchanged.
		mPrices = new ArrayList<kcPrice>();
		JSONArray raw_prices = jsonUtil.getArrayObject(mJson, "prices");
		for (int i=0, end=raw_prices.length(); i<end; ++i)
		{
			JSONObject price = (JSONObject)jsonUtil.getObjectFrom(raw_prices, i);
			mPrices.add(new kcPrice(price));
		}

		// Sorted with sortObjects, which sets the order that index-based lookups such as
		// getPriceFrom and getPriceLabels see.
		sortObjects(mPrices);
	}

	/**
	 *
	 * @return true if new product, i.e. not a persisted product
	 */
	public final boolean isNewProduct()
	{
		return getId() <= 0;
	}

	public final String[] getPriceLabels()
	{
		List<kcPrice> prices = getPrices();
		String[] names = new String[prices.size()];
		Iterator<kcPrice> iterator = prices.iterator();
		int i = 0;
		while (iterator.hasNext())
		{
			names[i] = iterator.next().getPriceLabel(false, getVatId());
			++i;
		}

		return names;
	}

	/**
	 * Always returns true, whether or not the price was in the list.
	 */
	public final boolean removePrice(kcPrice price)
	{
		boolean status = false;
		mPrices.remove(price);
		status = true;

		return status;
	}
	/**
	 * Returns false only for null. A price already in the list by equals is not added twice, but
	 * still returns true.
	 */
	public final boolean addPrice(kcPrice price)
	{
		boolean status = false;
		if (price == null)
		{
			status = false;
		}
		else
		{
			if (mPrices.contains(price) == false)
			{
				mPrices.add(price);
			}

			status = true;
		}

		return status;
	}

	public final boolean hasSingleItem()
	{
		return getPrices() != null && getPrices().size() == 1;
	}

	public final boolean hasMultipleItems()
	{
		return getPrices() != null && getPrices().size() > 1;
	}

	public final kcShelf getShelf()
	{
		return mUserModel.getShelvesModel().getShelf(getShelfId());
	}

	public final String getTitle()
	{
		String s = jsonUtil.getString(mJson, "title");
		// Missing titles become "" and present ones are trimmed; the subtitle below is not
		// trimmed.
		if (s == null) s = "";
		else s = s.trim();

		return s;
	}

	public final String getSubtitle()
	{
		String s = jsonUtil.getString(mJson, "subtitle");
		if (s == null) s = "";

		return s;
	}

	public final String getImageUrl()
	{
		String s = jsonUtil.getString(mJson, "image_url");
		// An empty URL is reported as null, so callers need only a null check.
		if (TextUtils.isEmpty(s))
			s = null;
		return s;
	}

	public final int getColor()
	{
		return jsonUtil.getInt(mJson, "color_id");
	}

	public static int translateRgbColor(int color)
	{
		// Negative ids are folded too, e.g. -15 gives abs 15, 15 % 13 = 2, and so sRgbColors[2].
		int idx = Math.abs(color);
		idx = idx % getTotalColors();
		color = sRgbColors[idx];
		return color;
	}

	public final boolean hasColor() { return getColor() != 0; }

	public final int getRgbColor()
	{
		// Custom items, products with id <= 0 and colour 0 all yield 0, the same value as table
		// entry 0.
		if (isCustomItem() ||
				isNewProduct() ||
				getColor() == 0)
			return 0;

		return translateRgbColor(getColor());
	}

	public final int getVatId()
	{
		return getVatId(false);
	}

	public final int getVatId(boolean old)
	{
		// With old set, the override takes precedence over the undo JSON.
		if (old && mOldVatIdOverride != null)
		{
			return mOldVatIdOverride.intValue();
		}

		JSONObject o = mJson;
		if (old) o = getUndoJsonObject();

		return jsonUtil.getInt(o, "vat_id").intValue();
	}

	public final int getShelfId()
	{
		return jsonUtil.getInt(mJson, "shelf_id");
	}

	public final boolean hasPrice()
	{
		return !getPrices().isEmpty();
	}

	public final List<kcPrice> getPrices()
	{
		return mPrices;
	}

	/**
	 * may return null
	 */
	public final kcPrice getPrice(int id)
	{
		kcPrice found = null;
		for (kcPrice p : getPrices())
		{
			if (p.getId() == id)
			{
				found = p;
				break;
			}
		}

		return found;
	}

	public final int getPriceIdFrom(int index)
	{
		kcPrice p = getPriceFrom(index);
		return p != null ? p.getId() : 0;
	}

	public final kcPrice getPriceFrom(int index)
	{
		kcPrice p = null;
		List<kcPrice> prices = getPrices();

		// Out-of-range indexes, including negatives, yield null rather than throwing; the
		// index-based getters below turn that into 0 or "".
		if (index >= 0 && index < prices.size())
		{
			p = prices.get(index);
		}

		return p;
	}

	public final String getPriceLabel(int index, boolean double_line)
	{
		kcPrice p = getPriceFrom(index);
		return p != null ? p.getPriceLabel(double_line, getVatId()) : "";
	}
	public final String getPriceLabelOnly(int index)
	{
		kcPrice p = getPriceFrom(index);
		return p != null ? p.getDescription() : "";
	}

	public final double getNetBalance(int index)
	{
		kcPrice p = getPriceFrom(index);
		return p != null ? BackendMoneyFormatUtils.asDouble(p.getNet()) : 0;
	}

	public final kcProduct setTitle(String s)
	{
		jsonUtil.setString(mJson, "title", s);
		return this;
	}

	public final kcProduct setSubtitle(String s)
	{
		jsonUtil.setString(mJson, "subtitle", s);
		return this;
	}

	public final kcProduct setImageUrl(String s)
	{
		jsonUtil.setString(mJson, "image_url", s);
		return this;
	}

	public final kcProduct setVatId(int vat_id)
	{
		jsonUtil.setInt(mJson, "vat_id", vat_id);
		return this;
	}

	public final kcProduct setShelfId(int shelf_id)
	{
		jsonUtil.setInt(mJson, "shelf_id", shelf_id);
		return this;
	}

	public final kcProduct setColor(int color_id)
	{
		int color = color_id;
		color = Math.abs(color);
		// Stores the normalised index, e.g. 14 becomes 1 and -13 becomes 0 (no colour), so
		// getColor always reads a value within the table range.
		color = color % getTotalColors();
		jsonUtil.setInt(mJson, "color_id", color);

		return this;
	}

	@Override
	public final JSONObject toJson(JSONObject o)
	{
		// serialize prices
		//
		JSONArray json_prices = new JSONArray();
		for (kcPrice p : mPrices)
		{
			// Zero prices are left out of the JSON, so they disappear on the next fromJson or
			// undo_transaction rebuild.
			if (p.isZero() == false)
			{
				json_prices.put(p.toJson());
			}
		}
		// Written into this product's own mJson, not into o, before toJson(o, null) serialises
		// that JSON.
		jsonUtil.setObject(mJson, "prices", json_prices);

		return toJson(o, null);
	}
}
