package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.Network.rpcProtocol;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class kcObject implements rpcProtocol, Serializable {
	private static final String TAG = "kcObject";

	/**
	 * Shared by all subclasses, so local ids are unique across types. Ids count up from the
	 * smallest int: the first call returns -2147483648, the next -2147483647. They stay negative
	 * for 2^31 calls.
	 */
	private static int sUniqueObjectId = Integer.MIN_VALUE;

	public static final String sZeroValue = "0";

	protected JSONObject mJson = null;
	private JSONObject mJsonCopy = null;

	//*********************************************************************************************
	/**
	 * Returns a negative identifier for locally created objects, which will not clash with the
	 * positive identifiers assigned by the server.
	 *
	 * @return
	 */
	protected static int getUniqueObjectId() {
		return sUniqueObjectId ++;
	}

	/**
	 * Sorts by id, with server ids (non-negative) before local ids (negative).
	 */
	public static <T extends kcObject> void sortObjects(List<T> entities) {
		Collections.sort(entities, new Comparator<T>() {
			@Override
			public final int compare(T lhs, T rhs) {
				int lhsId = lhs.getId();
				int rhsId = rhs.getId();

				final boolean lhsIsLocal = (lhsId < 0);
				final boolean rhsIsLocal = (rhsId < 0);

				// The subtraction runs only when both ids have the same sign, so it cannot
				// overflow. For example, 3 vs 7 gives -4, and -5 vs 2 puts -5 after 2.
				return (lhsIsLocal == rhsIsLocal) ? (lhsId - rhsId) : (lhsIsLocal ? 1 : -1);
			}
		});
	}

	public boolean getTransactionPending() {
		return mJsonCopy != null;
	}

	public void begin_transaction() {
		JSONObject jsonCopy;

		if(mJson != null) {
			JSONObject object;

			try {
				// The string round trip gives a deep snapshot, so later edits to mJson leave it
				// untouched. If parsing fails, the snapshot is an empty object.
				object = new JSONObject(mJson.toString());
			} catch (JSONException jse) {
				object = new JSONObject();
			}

			jsonCopy = object;
		} else
			jsonCopy = null;

		mJsonCopy = jsonCopy;
	}

	public void end_transaction() {
		mJsonCopy = null;
	}

	protected JSONObject getUndoJsonObject() {
		return mJsonCopy;
	}

	public void undo_transaction() {
		if(mJsonCopy != null) {
			// Restores the snapshot and ends the transaction. Without a pending transaction this
			// does nothing.
			mJson = mJsonCopy;
			mJsonCopy = null;
		}
	}

	//*********************************************************************************************
	private static boolean isComplexDirty(Object junkA, Object junkB) {
		// Starts dirty, so a JSONObject compared with a JSONArray, or a complex value compared
		// with a plain one, counts as changed.
		boolean isDirty = true;

		final boolean objectIsComplexA = (junkA instanceof JSONObject) || (junkA instanceof JSONArray);
		final boolean objectIsComplexB = (junkB instanceof JSONObject) || (junkB instanceof JSONArray);

		if(objectIsComplexA || objectIsComplexB) {
			if(((junkA instanceof JSONObject) == (junkB instanceof JSONObject))
					&& ((junkA instanceof JSONArray) == (junkB instanceof JSONArray))) {
				if(junkA instanceof JSONObject) {
					JSONObject lhsComplexJson = (JSONObject) junkA;
					JSONObject rhsComplexJson = (JSONObject) junkB;

					isDirty = kcObject.isDirty(lhsComplexJson, rhsComplexJson);
				} else {
					JSONArray lhsComplexJson = (JSONArray) junkA;
					JSONArray rhsComplexJson = (JSONArray) junkB;

					if(lhsComplexJson.length() == rhsComplexJson.length()) {
						isDirty = false;
						// Compares from the last element down and stops at the first difference.
						for (int a = lhsComplexJson.length(); !isDirty && a-- > 0; )
							isDirty = isComplexDirty(jsonUtil.getObjectFrom(lhsComplexJson, a), jsonUtil.getObjectFrom(rhsComplexJson, a));
					}
				}
			}
		} else
			isDirty = !junkA.equals(junkB);

		return isDirty;
	}
	//*********************************************************************************************
	/**
	 * Compares the JSON representations of two kcObject / kcEntity objects.
	 * @param jso1 The object whose keys are checked.
	 * @param jso2 The object compared against.
	 *
	 * @return True if a key of jso1 is missing from jso2 or has a different value; false if the
	 * values match or either object is null.
	 */
	@SuppressWarnings("ConstantConditions")
	private static boolean isDirty(JSONObject jso1, JSONObject jso2) {
		// Both null, or exactly one null, gives false (not dirty).
		boolean isdirty = (jso1 != null) == (jso2 != null);
		isdirty = isdirty && (jso1 != null);

		if(isdirty) {
			Iterator<String> keys = jso1.keys();

			isdirty = false;
			String next;
			while(!isdirty && keys.hasNext()) {
				next = keys.next();

				if(next != null) {
					if(jso2.has(next)) {
						Object val1 = jsonUtil.getRawObject(jso1, next);
						Object val2 = jsonUtil.getRawObject(jso2, next);
						isdirty = isComplexDirty(val1, val2);
					} else
						isdirty = true;
				}
			}
		} /* ELSE at least one of the objects is null, so false is returned. */
		return isdirty;
	}

	public boolean isDirty() {
		// Checked both ways because isDirty(a, b) only visits a's keys. A key present only in the
		// snapshot is caught by the second call. With no transaction the result is false.
		return kcObject.isDirty(mJson, mJsonCopy) || kcObject.isDirty(mJsonCopy, mJson);
	}

	//*********************************************************************************************
	/**
	 * Creates a new JSONObject and copies the representation of this object into it using toJson.
	 *
	 * @return A JSONObject containing the JSON representation of the object.
	 */
	public final JSONObject toJson() { return toJson(new JSONObject()); }

	/**
	 * @param jObj
	 */
	public void fromJson(JSONObject jObj) {
		mJson = jObj;
	}

	public JSONObject toJson(JSONObject jObj) { return toJson(jObj, null); }

	/**
	 * Copies the non-null fields of this object, except the excluded ones, into jObj.
	 *
	 * @param jObj
	 * @return jObj
	 */
	protected JSONObject toJson(JSONObject jObj, Set<String> excludedFields) {
		if(mJson != null) {
			JSONObject object = mJson;

			Iterator<String> keys = object.keys();
			while(keys.hasNext()) {
				String key = keys.next();

				if((excludedFields != null) && excludedFields.contains(key))
					continue;

				Object value = jsonUtil.getRawObject(object, key);
				// Null values are skipped, so jObj keeps whatever it already held for that key.
				if(value != null)
					jsonUtil.setObject(jObj, key, value);
			}
		}
		return jObj;
	}

	//*********************************************************************************************
	public int getId() {
		// A missing object or missing "id" reads as 0.
		return (mJson != null) ? jsonUtil.getInt(mJson, "id", 0) : 0;
	}

	public final kcObject setId(int id) {
		if(mJson == null)
			mJson = new JSONObject();

		jsonUtil.setInt(mJson, "id", id);

		return this;
	}

	public final JSONObject getJsonObject() { return mJson; }

	public static final String validate(String name, String alt) {
		// Null or empty names fall back to alt.
		return (name != null) && !name.isEmpty() ? name : alt;
	}
}
// eof
