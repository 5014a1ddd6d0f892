/*
 * Groups the inputs of one query as public fields with no checks and no defaults beyond Java's, so
 * each caller sets the fields it uses directly.
 */
package com.cydebex.speedflex.async;

import com.cydebex.speedflex.iplookup.ArpInfo;
import com.cydebex.speedflex.iplookup.OuiDetails;

import java.util.List;

public class QueryParam {
	
	/**
	 * Ten distinct codes from 1 to 10; an int field left at its default of 0 equals none of them.
	 */
	public interface MethodName {
		int ALL_ENTRIES = 1;
		int RECENT_RESULTS = 2;
		int ENTRY = 3;
		int DELETE_ENTRY = 4;
		int UPDATE_TITLE = 5;
		int UPDATE_PROFILE_IMAGE = 6;
		int DELETE_ALL = 7;
		int ALL_COMBINED_ENTRIES = 8;
		int INSERT_OUI = 9;
		int VENDOR_NAME = 10;
	}
	
	public int queryID;
	public int columnId;
	public int recentCount;
	public String title;
	public String imagePath;
	public String imageColorCode;
	public ArpInfo arpInfo;
	public String oui;
	public List<OuiDetails> details;

}
