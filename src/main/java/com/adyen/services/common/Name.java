/*
 * Holds a person's name parts and a gender, compares and hashes instances by all four fields, and
 * renders them as a bracketed label list.
 */
package com.adyen.services.common;

public class Name
{
	/**
	 * Each constant carries a one-letter code passed to its constructor.
	 */
	public enum Gender
	{
		MALE("M"),
		FEMALE("F"),
		UNKNOWN("U");
		
		private String code;
		
		Gender(String c)
		{
			code = c;
		}
	}
	
	private String firstName;
	private String infix;
	private String lastName;
	private Gender gender;
	
	@Override
	public String toString()
	{
		StringBuilder res = new StringBuilder();
		res.append("[first name=");
		res.append(firstName);
		res.append(", infix=");
		res.append(infix);
		res.append(", last name=");
		res.append(lastName);
		res.append(", gender=");
		// A null gender prints as the text "null", the same as the null string fields appended
		// above.
		if (gender != null)
			res.append(gender.name());
		else
			res.append("null");
		res.append("]");
		
		return res.toString();
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
		// Enum hash codes are identity-based, which is consistent with equals comparing gender by
		// reference.
		result = prime * result + ((gender == null) ? 0 : gender.hashCode());
		result = prime * result + ((infix == null) ? 0 : infix.hashCode());
		result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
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
		Name other = (Name) obj;
		if (firstName == null)
		{
			if (other.firstName != null)
				return false;
		}
		else if (!firstName.equals(other.firstName))
			return false;
		// Enum constants are singletons, so == is enough here.
		if (gender != other.gender)
			return false;
		if (infix == null)
		{
			if (other.infix != null)
				return false;
		}
		else if (!infix.equals(other.infix))
			return false;
		if (lastName == null)
		{
			if (other.lastName != null)
				return false;
		}
		else if (!lastName.equals(other.lastName))
			return false;
		return true;
	}
}
