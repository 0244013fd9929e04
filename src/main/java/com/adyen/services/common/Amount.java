/*
 * Holds a money amount as a count of minor units with a currency code, and renders it as text by
 * looking up how many decimal places the currency uses. toString, formatValue and
 * formatValueOptions all end in formatValueLocalized, which resolves the digit count and passes it
 * to the static formatMinorUnits. Equality, hashing and ordering treat all zero amounts as equal
 * whatever their currency; other amounts match only when value and currency both match.
 */
package com.adyen.services.common;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import javax.xml.bind.annotation.XmlElement;

import org.adyen.mvesoap.annotations.Restriction;

@XStreamAlias("Amount")
public class Amount implements Comparable
{
	@XStreamAsAttribute
	@XmlElement(nillable=false)
	private long value;
	@XStreamAsAttribute
	@XmlElement(nillable=false)
	@Restriction(minLength=3,maxLength=3)
	private String currency;

	public int compareTo(Object other)
	{
		return compareValues((Amount)other);
	}
	
	public Amount()
	{
	}

	public Amount(long value, String currency)
	{
		this.value = value;
		this.currency = currency;
	}
	
	public String getCurrency()
	{
		return currency;
	}
	
	public long getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return formatValue(true);
	}

	public String formatValue(final boolean withCurrency)
	{
		return formatValueOptions(withCurrency, false);
	}
	
	public String formatValueOptions(final boolean withCurrency, final boolean negative)
	{
		return formatValueLocalized(withCurrency, negative, null);
	}
	
	public String formatValueLocalized(final boolean withCurrency, final boolean negative, final Locale locale)
	{
		final int digits = getCurrencyDigits(currency);
		long val = value;
		// Setting this flag drops the sign, so -500 in a two-digit currency prints as 5.00.
		if (negative)
			val = Math.abs(val);
		
		String result = formatMinorUnits(val, digits, locale);
		
		if (withCurrency)
			result = new StringBuilder(String.valueOf(currency)).append(" ").append(result).toString();
		
		return result;
	}
	
	public static String formatMinorUnits(final long value, final int minorUnits, final Locale locale)
	{
		// Splits the absolute value by 10^minorUnits: -12345 with 2 digits gives div 100 and
		// "-123.45", and the zero-padded fraction keeps 5 as "0.05".
		if (minorUnits > 0)
		{
			final String neg = value < 0 ? "-" : "";
			final long minVal = Math.abs(value);
			long div = 1;
			for (int i = 0 ; i < minorUnits ; i++)
			{
				div *= 10;
			}
			
			if (locale != null)
			{
				final DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance(locale);
				final NumberFormat nf = NumberFormat.getInstance(locale);
				// The integer part goes through the locale's NumberFormat, which may add grouping,
				// and the decimal separator comes from the same locale.
				return String.format(
						new StringBuilder("%s%s%s%0").append(minorUnits).append("d").toString()
						, neg
						, nf.format(minVal/div)
						, sym.getDecimalSeparator()
						, minVal%div);
			}
			else
			{
				return String.format(
						new StringBuilder("%s%d.%0").append(minorUnits).append("d").toString()
						, neg
						, minVal/div
						, minVal%div);
			}
		}
		else
		{
			return locale != null ? NumberFormat.getInstance(locale).format(value) : String.valueOf(value);
		}
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (value ^ (value >>> 32));
		
		// Currency counts only for non-zero values, which matches equals.
		if (value != 0)
			result = prime * result + ((currency == null) ? 0 : currency.hashCode());
		
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Amount other = (Amount)obj;
		if (value != other.value)
			return false;
		if (value != 0)
		{
			if (currency == null)
			{
				if (other.currency != null)
					return false;
			}
			else
				if (!currency.equals(other.currency))
					return false;
		}
		
		return true;
	}

	private static int getCurrencyDigits(String currency)
	{
		int res = 0;
		// These codes take fixed digit counts ahead of the JDK Currency data.
		if ("ISK".equals(currency))
			res = 2;
		else if ("CLP".equals(currency))
			res = 2;
		else if ("MXP".equals(currency))
			res = 2;
		else if ("IDR".equals(currency))
			res = 0;
		else if ("VND".equals(currency))
			res = 0;
		else
		{
			Currency cc = null;
			try
			{
				// A null or unknown code makes getInstance throw; the exception is swallowed and 0
				// digits are used, as they are when getDefaultFractionDigits returns -1.
				cc = Currency.getInstance(currency);
			}
			catch (Exception e)
			{
			}
			if (cc != null)
			{
				int digits = cc.getDefaultFractionDigits();
				if (digits != -1)
					res = digits;
			}
		}
		
		return res;
	}
	
	public int compareValues(Amount other)
	{
		// Orders by value, then by currency with a null currency first; 100 EUR against 100 USD
		// follows "EUR".compareTo("USD").
		if (value == 0 && other.value == 0)
			return 0;
		else if (value != other.value)
			return value < other.value ? -1 : 1;
		else if (currency == null || other.currency == null)
			return currency == other.currency ? 0 : (currency == null ? -1 : 1);
		else
			return currency.compareTo(other.currency);
	}
}
