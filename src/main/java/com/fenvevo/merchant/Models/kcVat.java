/*
 * Represents a VAT rate with a description, storing the rate in JSON as a fraction string with
 * five decimals in US format. Three shared NumberFormats render that rate: one for the backend,
 * and two that show it as a percentage in the default locale. configChanged rebuilds all three,
 * and it runs in the static initialiser before sNoVat is created.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

public class kcVat extends kcEntity
{
	/**
	 * NumberFormat for vat-rate, with 5 fractional digits(decimal places)
	 */
	protected static NumberFormat sNF_vatFormat_backend;

	/**
	 * Shows 1 to 3 decimals, e.g. 19.0.
	 */
	protected static NumberFormat sNF_vatFormat_display;
	/**
	 * Always shows 3 decimals, e.g. 19.000.
	 */
	protected static NumberFormat sNF_vatFormat_editorDisplay;

	private static final String TAG = "kcVat";

	/**
	 *
	 * @param type one of kFmt_XXX flags
	 */
	public static NumberFormat getNF(int type)
	{
		switch (type)
		{
			case kFmt_condensedDisplay:
				return sNF_vatFormat_display;
			case kFmt_editorDisplay:
				return sNF_vatFormat_editorDisplay;
			// Any unknown type falls through to the backend format.
			default:
			case kFmt_backend:
				return sNF_vatFormat_backend;
		}
	}

	public static void configChanged()
	{
		sNF_vatFormat_backend = NumberFormat.getInstance(Locale.US);
		sNF_vatFormat_backend.setMinimumFractionDigits(5);
		sNF_vatFormat_backend.setMaximumFractionDigits(5);

		// Takes the default locale at creation time, so after a locale change these formats stay
		// stale until configChanged runs again.
		sNF_vatFormat_display = NumberFormat.getInstance();
		sNF_vatFormat_display.setMinimumFractionDigits(1);
		sNF_vatFormat_display.setMaximumFractionDigits(3);

		sNF_vatFormat_editorDisplay = NumberFormat.getInstance();
		sNF_vatFormat_editorDisplay.setMinimumFractionDigits(3);
		sNF_vatFormat_editorDisplay.setMaximumFractionDigits(3);
	}

	public static final int kVatFractions = 3;

	public static final int kFmt_backend = 1;
	public static final int kFmt_condensedDisplay = 2;
	public static final int kFmt_editorDisplay = 3;

	// no-vat
	public final static kcVat sNoVat;

	static
	{
		configChanged();
		sNoVat = new kcVat();
	}

	public kcVat(String label, String tax)
	{
		// Builds a fresh JSON object directly instead of going through fromJson. The tax string is
		// parsed with asDouble and then reformatted by setTax.
		initEmpty();
		setLabel(label);
		setTax(BackendMoneyFormatUtils.asDouble(tax));
	}

	private void initEmpty()
	{
		mJson = new JSONObject();
	}

	public kcVat(JSONObject o)
	{
		fromJson(o);
	}
	public kcVat()
	{
		this(new JSONObject());
	}

	/**
	 * string for display-to-user
	 */
	public String getAsDisplayString()
	{
		String s = getRate(kcVat.kFmt_condensedDisplay);
		s += "%";
		return s;
	}

	public String getDescription()
	{
		String s = jsonUtil.getString(mJson, "description", "");
		return s;
	}

	public String getRate(int fmt_mode)
	{
		// A missing rate reads as "0". For rate "0.19", condensed display gives 19.0 (separator
		// per locale), editor display 19.000, and backend 0.19000.
		double v = BackendMoneyFormatUtils.asDouble(jsonUtil.getString(mJson, "rate", "0"));
		String s;
		switch (fmt_mode)
		{
			case kFmt_condensedDisplay:
				v *= 100.0;
				s = kcVat.getNF(kcVat.kFmt_condensedDisplay).format(v);
				break;

			case kFmt_editorDisplay:
				s = kcVat.getNF(kcVat.kFmt_editorDisplay).format(v * 100.0);
				break;

			default:
			case kFmt_backend:
				s = kcVat.getNF(kcVat.kFmt_backend).format(v);
				break;
		}

		return s;
	}

	public double getRateValue()
	{
		// Round-trips through the backend string, so the value is rounded to five decimals.
		return BackendMoneyFormatUtils.asDouble(getRate(kcVat.kFmt_backend));
	}

	public boolean setLabel(String s)
	{
		boolean status = true;
		// Returns true only when the description actually changes, and writes only in that case.
		if (!s.equals(getDescription()))
		{
			status = true;
		}
		else
		{
			status = false;
		}

		if (status)
		{
			jsonUtil.setString(mJson, "description", s);
		}
		return status;
	}

	public void setTax(double v)
	{
		// Stored as a string, e.g. 0.075 becomes "0.07500".
		String s = kcVat.getNF(kcVat.kFmt_backend).format(v);
		jsonUtil.setString(mJson, "rate", s);
	}
}
