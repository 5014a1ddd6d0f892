/*
 * Writes a list of placemarks as a KML document: a fixed XML and kml header, then one Placemark
 * per entry with a name, a description and a point, then the closing tags. Any existing file at
 * the target path is deleted and recreated first. A null list yields an empty Document.
 */
package com.cydebex.speedflex.kmlutils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class KMLGenerater {

	private ArrayList<Placemark> list;	
	
	public KMLGenerater (ArrayList<Placemark> list){
		this.list = list;
	}
	
	/**
	 * Takes the output file and replaces any existing file with a new one before writing.
	 */
	public void createKMLFile(File kmlFile) throws IOException{
		if(kmlFile.exists()){
			kmlFile.delete();
		}
		kmlFile.createNewFile();
			
		FileWriter kmlWriter = new FileWriter(kmlFile);
		kmlWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		kmlWriter.write("\n");
		kmlWriter.write("<kml xmlns=\"http://earth.google.com/kml/2.2\">");
		kmlWriter.write("\n");
		kmlWriter.write("<Document>");
		kmlWriter.write("\n");

		if(list != null){

			for(int i = 0;i<list.size();i++){
				Placemark temp = list.get(i);

				kmlWriter.write("<Placemark>");
				kmlWriter.write("\n");
				kmlWriter.write("<name>");
				if(temp.getPlacemarkName() != null && !temp.getPlacemarkName().equalsIgnoreCase("")){
					
					// The name is the report's title as the user typed it, so XML's own characters
					// are escaped; the description's <br/> breaks are meant as markup.
					kmlWriter.write(temp.getPlacemarkName().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
					
				} else {
					
					// Used when the name is null or empty, so every Placemark still has a name
					// element.
					kmlWriter.write("No Name");
					
				}
				kmlWriter.write("</name>");
				kmlWriter.write("\n");
				kmlWriter.write("<description>");
				
				if(temp.getPlacemarkDescription() != null && !temp.getPlacemarkDescription().equalsIgnoreCase("")){
					
					// Written unescaped, so any markup in the description, such as <br/>, stays
					// live in the KML.
					kmlWriter.write(temp.getPlacemarkDescription());
					
				} else {
					
					kmlWriter.write("No Description");
					
				}
				kmlWriter.write("</description>");
				kmlWriter.write("\n");
				kmlWriter.write("<Point>");
				kmlWriter.write("\n");
				kmlWriter.write("<coordinates>");
				// KML orders coordinates longitude, latitude, altitude. Latitude 12.97 and
				// longitude 77.59 give "77.59,12.97,0", with altitude fixed at 0.
				kmlWriter.write(temp.getPlacemarkLongitude()+",");
				kmlWriter.write(temp.getPlacemarkLatitude()+",0");
				kmlWriter.write("</coordinates>");
				kmlWriter.write("\n");
				kmlWriter.write("</Point>");
				kmlWriter.write("\n");
				kmlWriter.write("</Placemark>");
			}
		}
			// Closing tags are written even when the list is null, so the file is still a complete
			// document.
			kmlWriter.write("</Document>");
			kmlWriter.write("</kml>");
			kmlWriter.close();
		}

	}
