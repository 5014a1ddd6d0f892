package com.cydebex.speedflex.iplookup;

/**
 * One entry of the kernel ARP table: the address, its MAC and the MAC's OUI ("aa:bb:cc").
 */
public class ArpInfo {

	private String	ip_address;
	private String	mac_address;
	private String	oui;

	public String getIp_address() {
		return ip_address;
	}

	public void setIp_address(String ip_address) {
		this.ip_address = ip_address;
	}

	public String getMac_address() {
		return mac_address;
	}

	public void setMac_address(String mac_address) {
		this.mac_address = mac_address;
	}

	public String getOui() {
		return oui;
	}

	public void setOui(String oui) {
		this.oui = oui;
	}
}
