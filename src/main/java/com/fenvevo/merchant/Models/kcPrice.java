package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;

import org.json.JSONObject;

/**
 * A price made of a description and a net amount, with helpers to apply or remove VAT.
 */
@SuppressWarnings("JavaDoc")
public final class kcPrice extends kcEntity {

	static double getVatRate(int vat_id, UserModel userModel) {
		kcVat vat_rate = userModel.getVatsModel().getEntity(vat_id);
		// VatsModel.getEntity returns kcVat.sNoVat for an unknown id, so the rate then comes from
		// that object.
		return (vat_rate == null) ? 0d : vat_rate.getRateValue();
	}

	/**
	 * @param net_amount
	 * @param vat_id
	 * @return
	 */
	public static double calculateDisplayPrice(double net_amount, int vat_id, UserModel userModel) {
		return calculateDisplayPrice(net_amount, getVatRate(vat_id, userModel), userModel);
	}

	/**
	 * Returns the amount to display: the gross price if the user's settings include VAT,
	 * otherwise the net amount.
	 *
	 * @param net_amount The net amount of the product.
	 * @param vatRate    The VAT rate as a fraction.
	 * @param userModel  UserModel object used to read the VAT display setting.
	 * @return
	 */
	static double calculateDisplayPrice(double net_amount, double vatRate, UserModel userModel) {
		return calculateDisplayPrice(net_amount, vatRate, userModel.getServerSetting_IncludingVat());
	}
	static double calculateDisplayPrice(double net_amount, double vatRate, boolean include_vat) {
		return include_vat ? calculateGrossPrice(net_amount, vatRate) : net_amount;
	}

	static double calculateGrossPrice(double net_amount, double vatRate) {
		// Example: net 10.00 at 0.19 gives 11.90.
		return net_amount * (1d + vatRate); // vatRate is a fraction, not a percentage.
	}

	/**
	 * @param net_amount The gross amount.
	 * @param vat_id
	 * @param userModel  UserModel object used to obtain the VAT from the VatsModel object.
	 * @return The un-rounded net amount.
	 */
	public static double calculateNetPrice(double net_amount, int vat_id, UserModel userModel) {
		// The net_amount argument is handled as the gross amount and divided down.
		return calculateNetPrice(net_amount, getVatRate(vat_id, userModel));
	}

	/** This function takes the gross price and divides it by 1 plus the VAT rate. It doesn't round the result. */
	static double calculateNetPrice(double gross_amount, double vatRate) {
		// Example: 11.90 at 0.19 gives 10.00, subject to double rounding. No rounding is done
		// here.
		return (gross_amount / (1d + vatRate));
	}

	private UserModel mUserModel;

	//*********************************************************************************************
	//region CLASS LIFECYCLE
	//*********************************************************************************************
	/**
	 * Constructor for use with Json Object.
	 *
	 * @param data
	 */
	@SuppressWarnings("JavaDoc")
	public kcPrice(JSONObject data) {
		super();
		fromJson(data);
	}

	/**
	 * @param description
	 * @param net_amount
	 */
	public kcPrice(String description, String net_amount) {
		super();

		JSONObject data = new JSONObject();

		// Negative local id, so sortObjects places new prices after those with server ids.
		jsonUtil.setInt(data, "id", getUniqueObjectId());
		jsonUtil.setString(data, "net", net_amount);
		jsonUtil.setString(data, "description", description);

		fromJson(data);
	}

	public static kcPrice newPrice() {
		return new kcPrice("", "");
	}

	/**
	 * Constructor.
	 */
	public kcPrice() {
		super();
		fromJson(new JSONObject());
	}

	@Override
    public final void fromJson(JSONObject json) {
		super.fromJson(json);

		// Every construction path goes through fromJson, so mUserModel is always set there.
		// getPriceLabel dereferences it without a check.
		mUserModel = CoreState.Instance().get(UserModel.class);
	}
	//endregion

	//*********************************************************************************************
	//region Public Methods
	//*********************************************************************************************
	final String getPriceLabel(boolean nameOnly, int vat_id) {
		return getPriceLabel(nameOnly, 0, vat_id);
	}

	/**
	 * This label supports a fixed VAT method in which a selected VAT rate is identified by vat_id
	 *
	 * @param nameOnly If true, only the price is returned.
	 * @param quantity The number of items. The price is calculated and shown for this many items;
	 *                 values below 1 count as 1.
	 * @param vat_id   The ID of the vat rate.
	 *
	 * @return The formatted price, prefixed with the description unless nameOnly is set or the
	 * description is empty.
	 */
	@SuppressWarnings("ConstantConditions")
	public final String getPriceLabel(boolean nameOnly, int quantity, int vat_id) {
		// Zero or negative counts become 1. The two-argument getPriceLabel passes 0, i.e. a single
		// item.
		quantity = (quantity > 0) ? quantity : 1;

		// VAT is applied to the line total. For example, 3 × 2.50 = 7.50 net, then gross if the
		// setting includes VAT.
		String value = LocalMoneyFormatUtils.formatAmount(calculateDisplayPrice(getNetAmount() * quantity, vat_id, mUserModel), mUserModel.getServerCurrencyCode());
		// The description is joined to the amount with ", ".
		String label = nameOnly ? value : (getDescription().isEmpty() ? value : getDescription() + ", " + value);

		return label;
	}

	public final String getDescription() { return jsonUtil.getString(mJson, "description", ""); }
	public final String getNet() { return jsonUtil.getString(mJson, "net", ""); }
	public final double getNetAmount() { return BackendMoneyFormatUtils.asDouble(getNet()); }
	public final boolean isZero() { return Double.compare(getNetAmount(), 0) == 0; }
	public final kcPrice setDescription(String description) { jsonUtil.setString(mJson, "description", description); return this; }
	public final kcPrice setNet(String net) { jsonUtil.setString(mJson, "net", net); return this; }
	//endregion

	@Override
	public final boolean equals(Object other) {
		boolean isEqual = false;
		if (other == this)
			isEqual = true;
		else if ((other != null) && (other.getClass() == this.getClass())) {
			kcPrice opponent = (kcPrice) other;
			isEqual = getDescription().equals(opponent.getDescription()) &&
					  (Double.compare(getNetAmount(), opponent.getNetAmount()) == 0);
		}
		return isEqual;
	}

	@Override
	public final int hashCode() {
		final int _MAGIC_NUMBER = 31;
		int hash = 17;
		hash = _MAGIC_NUMBER * hash + getDescription().hashCode();
		long lv_netAmount = Double.doubleToLongBits(getNetAmount());
		// Folds the 64-bit pattern of the net amount into an int, the same way Double.hashCode
		// does.
		return _MAGIC_NUMBER * hash + (int) (lv_netAmount ^ (lv_netAmount >>> 32));
	}
}
// eof
