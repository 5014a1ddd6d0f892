/*
 * Plain bean holding the fields shared by the result of one direction and of a whole run, with a
 * getter and setter for each; nothing is checked or computed.
 */
package com.cydebex.speedflex.helpers;

/**
 * Fields shared by a single link result and a combined uplink/downlink result of one run.
 */
public class BaseResultDTO {

	private String	name;
	private String	sourceIP;
	private String	destinationIP;
	private String	function;
	private String	protocol;
	private String	scanTime;
	/**
	 * The test helpers set test_time in milliseconds.
	 */
	private long	test_time;
	/**
	 * The test helpers give both directions of one run the same testID.
	 */
	private int		testID;
	/**
	 * Stays false until set.
	 */
	private boolean	selected;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSourceIP() {
		return sourceIP;
	}

	public void setSourceIP(String sourceIP) {
		this.sourceIP = sourceIP;
	}

	public String getDestinationIP() {
		return destinationIP;
	}

	public void setDestinationIP(String destinationIP) {
		this.destinationIP = destinationIP;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getScanTime() {
		return scanTime;
	}

	public void setScanTime(String scanTime) {
		this.scanTime = scanTime;
	}

	public long getTest_time() {
		return test_time;
	}

	public void setTest_time(long test_time) {
		this.test_time = test_time;
	}

	public int getTestID() {
		return testID;
	}

	public void setTestID(int testID) {
		this.testID = testID;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
