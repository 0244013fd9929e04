/*
 * Holds five strings describing the phone and the app. Only setters and toString are shown, so
 * these values are read back only as text.
 */
package com.adyen.library;

/**
 * Describes the phone and app that registered with the library.
 */
public class AppInfo {

	private String deviceModel;
	private String osVersion;
	private String osName;
	private String appName;
	private String libraryVersion;

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setLibraryVersion(String libraryVersion) {
		this.libraryVersion = libraryVersion;
	}

	/**
	 * Any field never set prints as null, since none has a default.
	 */
	@Override
	public String toString() {
		return "AppInfo [deviceModel=" + deviceModel + ", osName=" + osName + ", osVersion=" + osVersion
				+ ", appName=" + appName + ", libraryVersion=" + libraryVersion + "]";
	}
}
