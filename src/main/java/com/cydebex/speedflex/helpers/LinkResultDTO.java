/*
 * Holds the measurements of one link direction of a test run, set by callers and read back through
 * matching getters. Most readings are kept as strings, so consumers parse them as needed;
 * CombinedTestResultDTO's comparators parse avgSignalStrength as a float, and its equals compares
 * _ID.
 */
package com.cydebex.speedflex.helpers;

public class LinkResultDTO {
	/**
	 * Identity that CombinedTestResultDTO.equals compares with == on the int.
	 */
	private int			_ID;
	private String		link;
	private String		pktLoss;
	private String		wifichannel;
	private String		speed;
	private double		latitude;
	private double		longitude;
	private String		rssi;
	private String		frequency;
	private String		filePath;
	/**
	 * Defaults to "0" so a link whose strength was never set still parses, as 0.0, when results
	 * are sorted by signal strength.
	 */
	private String		avgSignalStrength	= "0";
	private int			isEdited;
	private String		throughputPercentile;
	private String		imagepath;
	/**
	 * Colour held as a "#RRGGBB" string, white by default.
	 */
	private String		imagecolour			= "#FFFFFF";
	private boolean		checked;

	public int get_ID() {
		return _ID;
	}

	public void set_ID(int _ID) {
		this._ID = _ID;
	}

	public String getPktLoss() {
		return pktLoss;
	}

	public void setPktLoss(String pktLoss) {
		this.pktLoss = pktLoss;
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public String getSpeed() {
		return speed;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getRssi() {
		return rssi;
	}

	public void setRssi(String rssi) {
		this.rssi = rssi;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getAvgSignalStrength() {
		return avgSignalStrength;
	}

	public void setAvgSignalStrength(String avgSignalStrength) {
		this.avgSignalStrength = avgSignalStrength;
	}

	public String getWifichannel() {
		return wifichannel;
	}

	public void setWifichannel(String wifichannel) {
		this.wifichannel = wifichannel;
	}

	public int getIsEdited() {
		return isEdited;
	}

	public void setIsEdited(int isEdited) {
		this.isEdited = isEdited;
	}

	public String getThroughputPercentile() {
		return throughputPercentile;
	}

	public void setThroughputPercentile(String throughputPercentile) {
		this.throughputPercentile = throughputPercentile;
	}

	public String getImagecolour() {
		return imagecolour;
	}

	public void setImagecolour(String imagecolour) {
		this.imagecolour = imagecolour;
	}

	public String getImagepath() {
		return imagepath;
	}

	public void setImagepath(String imagepath) {
		this.imagepath = imagepath;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

}
