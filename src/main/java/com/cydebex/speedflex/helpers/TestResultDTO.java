/*
 * Carries the readings of a single link test as one serializable record, with the run-wide fields
 * it shares with combined results inherited from BaseResultDTO. Readings are kept as strings, with
 * signal strength defaulting to "0" and image colour to white. toString both builds a one-line
 * summary and writes it to the log.
 */
package com.cydebex.speedflex.helpers;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class TestResultDTO extends BaseResultDTO implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable as long as the field set stays compatible.
	 */
	private static final long		serialVersionUID		= 1646464646L;
	private String					link;
	private int						_id;
	private String					speed_pktloss;
	private String					readingsRSSI;
	private String					frequency;
	private int						test_durtaion;
	private double					latitude;
	private double					longitude;
	private String					sdkspeed;
	private String					filepath;
	private String					protocol;
	/**
	 * Static, so it belongs to the class and is never written out with an instance; the transient
	 * modifier adds nothing to that.
	 */
	private static final transient Logger	log						= Logger.getLogger(TestResultDTO.class);

	/**
	 * Defaults to "0" so it parses as a number even if never set.
	 */
	private String					readingsSignalStrength	= "0";
	private int						isEdited;
	private String					imagepath;
	private String					wifichannel;
	private boolean					checked;
	private String					imagecolour				= "#FFFFFF";
	private String					throughput_percentile;

	/**
	 * Stored in throughput_percentile; the accessor names differ from the field name.
	 */
	public void setPercentile(String percentile) {
		throughput_percentile = percentile;
	}

	public String getPercentile() {
		return throughput_percentile;
	}

	public int getIsEdited() {
		return isEdited;
	}

	public void setIsEdited(int isEdited) {
		this.isEdited = isEdited;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getImagecolour() {
		return imagecolour;
	}

	public void setImagecolour(String imagecolour) {
		this.imagecolour = imagecolour;
	}

	public String getWifichannel() {
		return wifichannel;
	}

	public void setWifichannel(String wifichannel) {
		this.wifichannel = wifichannel;
	}

	public String getImagepath() {
		return imagepath;
	}

	public void setImagepath(String imagepath) {
		this.imagepath = imagepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public int get_id() {
		return _id;
	}

	public int getTest_durtaion() {
		return test_durtaion;
	}

	public void setTest_durtaion(int test_durtaion) {
		this.test_durtaion = test_durtaion;
	}

	public String getReadingsRSSI() {
		return readingsRSSI;
	}

	public void setReadingsRSSI(String readingsRSSI) {
		this.readingsRSSI = readingsRSSI;
	}

	public String getReadingsSignalStrength() {
		return readingsSignalStrength;
	}

	public void setReadingsSignalStrength(String readingsSignalStrength) {
		this.readingsSignalStrength = readingsSignalStrength;
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public String getSdkspeed() {
		return sdkspeed;
	}

	public void setSdkspeed(String sdkspeed) {
		this.sdkspeed = sdkspeed;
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

	public String getLink() {
		return link;
	}

	/**
	 * Appends label/value pairs with no separator between them, e.g. "link : nullprotocol :
	 * null..." for an empty record, and logs the result at info level on every call, so any
	 * printing of an instance also writes a log line.
	 */
	@Override
	public String toString() {
		String toString = "";
		toString = "link : " + link;
		toString += "protocol : " + protocol;
		toString += "rssi : " + readingsRSSI;
		toString += "sdk speed : " + sdkspeed;
		toString += "frequency : " + frequency;
		toString += "packet loss : " + speed_pktloss;
		toString += "latitude : " + latitude;
		toString += "longitude : " + longitude;
		toString += "file path : " + filepath;
		log.info(toString);
		return toString;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getSpeed_pktloss() {
		return speed_pktloss;
	}

	public void setSpeed_pktloss(String speed_pktloss) {
		this.speed_pktloss = speed_pktloss;
	}

	/**
	 * Overrides the accessor declared in BaseResultDTO, so calls through a BaseResultDTO reference
	 * read and write this class's own protocol field.
	 */
	@Override
	public String getProtocol() {
		return protocol;
	}

	@Override
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getFilepath() {
		return filepath;
	}

}
