/* Stand-in for the location SDK class of this name, which no package registry serves; it holds only the members the app calls. */
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	String coorType = "gcj02";
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/**
	 * Ignored here; the SDK requests addresses with it.
	 */
	public void setAddrType(String addrType) {
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void disableCache(boolean disable) {
	}
}
