/*
 * Plain bean for one KML point, with getter and setter pairs; nothing is checked.
 */
package com.cydebex.speedflex.kmlutils;

/**
 * One KML point: its name, description and coordinates.
 */
public class Placemark {

	private String	placemarkName;
	private String	placemarkDescription;
	/**
	 * Latitude and longitude stay 0.0 until set, so an unset point reads as 0, 0.
	 */
	private double	placemarkLatitude;
	private double	placemarkLongitude;

	public String getPlacemarkName() {
		return placemarkName;
	}

	public void setPlacemarkName(String placemarkName) {
		this.placemarkName = placemarkName;
	}

	public String getPlacemarkDescription() {
		return placemarkDescription;
	}

	public void setPlacemarkDescription(String placemarkDescription) {
		this.placemarkDescription = placemarkDescription;
	}

	public double getPlacemarkLatitude() {
		return placemarkLatitude;
	}

	public void setPlacemarkLatitude(double placemarkLatitude) {
		this.placemarkLatitude = placemarkLatitude;
	}

	public double getPlacemarkLongitude() {
		return placemarkLongitude;
	}

	public void setPlacemarkLongitude(double placemarkLongitude) {
		this.placemarkLongitude = placemarkLongitude;
	}
}
