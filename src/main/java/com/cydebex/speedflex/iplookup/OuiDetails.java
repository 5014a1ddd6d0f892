package com.cydebex.speedflex.iplookup;

/**
 * An OUI with its vendor, and the address of the nearby host it was found for.
 */
public class OuiDetails {

	private String	oui;
	private String	vendor;
	private String	ipAddress;

	public String getOui() {
		return oui;
	}

	public void setOui(String oui) {
		this.oui = oui;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
}
