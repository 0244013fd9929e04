/*
 * Holds one payment device's identity and live state, and carries part of it across Android
 * process boundaries as a Parcelable. writeToParcel and the Parcel constructor must handle the
 * same fields in the same order. connected, type, terminalId, deviceStatus, batteryPercentage,
 * updateAvailable and configurationVersion are not in that sequence, so they come back at their
 * defaults after a round trip. Equality and hashing rest only on deviceId and connectionType, and
 * deviceId also serves as the host in the URLs built by getJsonUrl and getServiceUrl.
 */
package com.adyen.library;

import android.os.Parcel;
import android.os.Parcelable;

/**
 *	A device usually includes the following properties:
 *   <li><b>deviceId</b> the technical id of the device
 *   <li><b>friendlyName</b> the name of the device
 *   <li><b>connectionType</b> the type of connection used
 *
 */
public class DeviceInfo implements Parcelable {

	private String deviceId;
	private String friendlyName;
	private String apiVersion;
	private String osVersion;
	
	/**
	 * Stored as a short but written to the parcel as an int and cast back on reading, which loses
	 * nothing because every short fits in an int.
	 */
	private short connectionType;
	
	private boolean registered;
	private boolean paired;
	/** if the device is currently connected */
	private boolean connected;
	
	private String type;
    private int extraFlags;
	
	private boolean synced;
	private int timeoutSeconds;

	private String terminalId;
	/** 1 when the terminal can take a signature on its own screen. */
	private int deviceStatus;
	private int batteryPercentage;
	private boolean updateAvailable;
	private int configurationVersion;
	
	public DeviceInfo() {}

    public DeviceInfo(Parcel in) {
        deviceId = in.readString();
        friendlyName = in.readString();
        apiVersion = in.readString();
        osVersion = in.readString();
        connectionType = (short)in.readInt();
        // The parcel stores these booleans inverted, 0 for true and 1 for false, to match
        // writeToParcel; changing one side without the other flips the value.
        registered = in.readInt() == 0;
        paired = in.readInt() == 0;
        // read the remaining values written by writeToParcel so the parcel stays aligned
        extraFlags = in.readInt();
        // synced travels as the text true or false, and Boolean.parseBoolean turns any other
        // string, or null, into false.
        synced = Boolean.parseBoolean(in.readString());
        timeoutSeconds = in.readInt();
    }
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Mixes in only the fields that equals compares, so equal objects share a hash; a null
		// deviceId contributes 0.
		result = prime * result + ((deviceId == null) ? 0 : deviceId.hashCode());
		result = prime * result + connectionType;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because this uses getClass rather than instanceof, a subclass instance never equals a
		// plain DeviceInfo.
		if (getClass() != obj.getClass())
			return false;
		DeviceInfo other = (DeviceInfo) obj;
		if (deviceId == null) {
			if (other.getDeviceId() != null)
				return false;
		} else if (!deviceId.equals(other.deviceId))
			return false;
		if (connectionType != other.connectionType)
			return false;
		return true;
	}

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(friendlyName);
        dest.writeString(apiVersion);
        dest.writeString(osVersion);
        dest.writeInt(connectionType);
        // Inverted encoding: true is written as 0 and false as 1, as the Parcel constructor
        // expects.
        dest.writeInt(registered ? 0 : 1);
        dest.writeInt(paired ? 0 : 1);
        dest.writeInt(extraFlags);
        // Appending an empty string turns the boolean into the text true or false.
        dest.writeString(synced + "");
        dest.writeInt(timeoutSeconds);
    }
    
    /**
     * Android looks up this static field by name to rebuild instances from a parcel;
     * createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<DeviceInfo> CREATOR =
            new Parcelable.Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public short getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(short connectionType) {
        this.connectionType = connectionType;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    /** A known (boarded) device is a registered one. */
    public void setKnown(boolean known) {
        // Writes the same field as setRegistered, so isRegistered reflects whichever of the two
        // was called last.
        this.registered = known;
    }

    public boolean isPaired() {
        return paired;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setExtraFlags(int extraFlags) {
        this.extraFlags = extraFlags;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }
    
    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setBatteryPercentage(int batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public void setConfigurationVersion(int configurationVersion) {
        this.configurationVersion = configurationVersion;
    }

    public String getJsonUrl(String protocolVersion) {
        // deviceId is used as the host on port 8443, with protocolVersion as the path segment
        // after json.
        return String.format("https://%s:8443/json/%s/posreg/", deviceId, protocolVersion);
    }

    public String getServiceUrl(String serviceName) {
        // Uses the same host and port as getJsonUrl; serviceName becomes the last path segment.
        return String.format("https://%s:8443/posregister/services/PosRegister/%s", deviceId, serviceName);
    }

    @Override
    public String toString() {
        // Leaves out extraFlags, synced and timeoutSeconds.
        return new StringBuffer("DeviceInfo [")
                .append("deviceId=").append(deviceId)
                .append(", friendlyName=").append(friendlyName)
                .append(", connectionType=").append(connectionType)
                .append(", apiVersion=").append(apiVersion)
                .append(", osVersion=").append(osVersion)
                .append(", type=").append(type)
                .append(", registered=").append(registered)
                .append(", connected=").append(connected)
                .append(", paired=").append(paired)
                .append(", terminalId=").append(terminalId)
                .append(", deviceStatus=").append(deviceStatus)
                .append(", batteryPercentage=").append(batteryPercentage)
                .append(", updateAvailable=").append(updateAvailable)
                .append(", configurationVersion=").append(configurationVersion)
                .append("]").toString();
    }
}
