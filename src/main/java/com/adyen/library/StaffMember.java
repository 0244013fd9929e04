/*
 * Holds one staff member's details as a mutable bean that Android can pass between components as a
 * Parcelable. writeToParcel and the Parcel constructor must keep the same field order, and CREATOR
 * uses that constructor to rebuild instances. equals and hashCode depend only on staffNumber and
 * timestamp, so two members with those equal count as the same.
 */
package com.adyen.library;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class that contains info from a staff member.
 */
public class StaffMember implements Parcelable {

	private int staffNumber;
	private long timestamp;
	private String name;
	private byte[] photoData;
	private int roleCode;
	private int storeNumber;
	private int accessLevel;
	private int shiftNumber;

	public StaffMember() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; photoData is not in the parcel,
	 * so a rebuilt copy has null photoData.
	 */
	public StaffMember(Parcel in) {
		staffNumber = in.readInt();
		timestamp = in.readLong();
		name = in.readString();
		roleCode = in.readInt();
		storeNumber = in.readInt();
		accessLevel = in.readInt();
		shiftNumber = in.readInt();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit timestamp into an int by XOR of its high and low halves; with
		// staffNumber 7 and timestamp 0 the result is 31*31 + 7 = 968.
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		result = prime * result + staffNumber;
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison means a subclass instance never equals a StaffMember, which keeps
		// equals symmetric.
		if (getClass() != obj.getClass()) {
			return false;
		}
		StaffMember other = (StaffMember) obj;
		if (staffNumber != other.getStaffNumber()) {
			return false;
		}
		if (timestamp != other.getTimestamp()) {
			return false;
		}
		return true;
	}

	public int describeContents() {
		return 0;
	}


	/**
	 * This field order is the parcel layout; any change must be mirrored in the Parcel
	 * constructor.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(staffNumber);
		out.writeLong(timestamp);
		out.writeString(name);
		out.writeInt(roleCode);
		out.writeInt(storeNumber);
		out.writeInt(accessLevel);
		out.writeInt(shiftNumber);
	}

	/**
	 * Android looks up this static field to rebuild parcelled instances and to allocate typed
	 * arrays.
	 */
	public static final Parcelable.Creator<com.adyen.library.StaffMember> CREATOR = new Parcelable.Creator<com.adyen.library.StaffMember>() {
		public com.adyen.library.StaffMember createFromParcel(Parcel in) {
			return new com.adyen.library.StaffMember(in);
		}

		public com.adyen.library.StaffMember[] newArray(int size) {
			return new com.adyen.library.StaffMember[size];
		}
	};

	public int getStaffNumber() {
		return staffNumber;
	}

	public void setStaffNumber(int staffNumber) {
		this.staffNumber = staffNumber;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getPhotoData() {
		return photoData;
	}

	public void setPhotoData(byte[] photoData) {
		this.photoData = photoData;
	}

	public int getRoleCode() {
		return roleCode;
	}

	public void setRoleCode(int roleCode) {
		this.roleCode = roleCode;
	}

	public int getStoreNumber() {
		return storeNumber;
	}

	public void setStoreNumber(int storeNumber) {
		this.storeNumber = storeNumber;
	}

	public int getAccessLevel() {
		return accessLevel;
	}

	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
	}

	public int getShiftNumber() {
		return shiftNumber;
	}

	public void setShiftNumber(int shiftNumber) {
		this.shiftNumber = shiftNumber;
	}

	@Override
	public String toString() {
		// A null name is appended as the text "null".
		return new StringBuffer().append(name).toString();
	}
}
