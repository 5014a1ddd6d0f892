/*
 * Stores speed test results and OUI-to-vendor rows in one SQLite database and maps rows to and
 * from the app's result DTOs. The single shared instance keeps a writable handle that open() sets
 * and that each method reopens through the TestDB helper if it was closed, so open() must run once
 * before any other call. Test rows are written one per link direction. Readers either return one
 * TestResultDTO per row or, in getAllCombinedEntries, group the rows that share a test_time into
 * one combined uplink/downlink result. Deletes also remove the image and JSON files that rows
 * point to.
 */
package com.cydebex.speedflex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.cydebex.speedflex.helpers.BaseResultDTO;
import com.cydebex.speedflex.helpers.CombinedTestResultDTO;
import com.cydebex.speedflex.helpers.LinkResultDTO;
import com.cydebex.speedflex.helpers.TestResultDTO;
import com.cydebex.speedflex.iplookup.ArpInfo;
import com.cydebex.speedflex.iplookup.OuiDetails;
import com.cydebex.speedflex.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class TestResultDataSource {

	/**
	 * Handle that every method reads; it is null until open() runs, and each method reopens it
	 * when isOpen() is false.
	 */
	private SQLiteDatabase database;

	/**
	 * SQLite helper that supplies the writable database both on open() and whenever a method
	 * reopens the handle.
	 */
	private TestDB mydb;

	private TestResultDataSource(Context context) {
		mydb = new TestDB(context);
	}

	/**
	 * Shared instance; only the context passed on the first getDataSource call is used to build
	 * the helper.
	 */
	private static TestResultDataSource mTestResultDataSource;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static TestResultDataSource getDataSource(Context context) {
		if (mTestResultDataSource == null) {
			mTestResultDataSource = new TestResultDataSource(context);
		}
		return mTestResultDataSource;
	}

	public void open() throws SQLException {
		database = mydb.getWritableDatabase();
	}

	/**
	 * Closes the helper and then the handle if it is still open; later calls reopen it on demand.
	 */
	public void close() {
		mydb.close();
		if (database.isOpen()) {
			database.close();

		}
	}

	/**
	 * Projection used by getAllEntries, getEntry and getEditedStatus; it must keep edited, name
	 * and test_id because getTestResultFromCursor reads them to build the name.
	 */
	private String[] allcolumns = { "_id", "name",
			"host", "dest",
			"test_time", "function",
			"protocol", "sdkspeed",
			"latitude", "longitude",
			"link", "path",
			"frequency", "rssi",
			"bandwidth", "pktloss",
			"imagepath", "wifichannel",
			"imagecolour", "duration",
			"edited", "percentile",
			"test_id" };

	/**
	 * Inserts one test row from the DTO and returns the same object, or null when insert reports
	 * -1 for a failed write.
	 */
	public TestResultDTO createEntry(TestResultDTO entry) throws SQLException {
		ContentValues values = new ContentValues();
		values.put("test_time", entry.getTest_time());
		values.put("name", entry.getName());
		values.put("host", entry.getSourceIP());
		values.put("dest", entry.getDestinationIP());
		values.put("protocol", entry.getProtocol());
		values.put("link", entry.getLink());
		values.put("function", entry.getFunction());
		values.put("frequency", entry.getFrequency());
		values.put("latitude", entry.getLatitude());
		values.put("longitude", entry.getLongitude());
		values.put("path", entry.getFilepath());
		values.put("sdkspeed", entry.getSdkspeed());
		values.put("pktloss", entry.getSpeed_pktloss());

		values.put("rssi",
				entry.getReadingsRSSI());
		values.put("bandwidth",
				entry.getReadingsSignalStrength());
		values.put("path", entry.getFilepath());
		// New rows start with an empty image path; updateProfileImage fills it in later.
		values.put("imagepath", "");
		values.put("wifichannel", entry.getWifichannel());
		values.put("imagecolour", entry.getImagecolour());
		values.put("duration", entry.getScanTime());
		values.put("edited", entry.getIsEdited());
		values.put("percentile",
				entry.getPercentile());
		values.put("test_id", entry.getTestID());
		
		if (!database.isOpen())
			database = mydb.getWritableDatabase();
		long insertID = database.insert("test", null, values);
		if (insertID == -1) {
			entry = null;
		}
		return entry;

	}

	/**
	 * Adds one OUI/vendor pair; the row id returned by insert is ignored.
	 */
	public void createEntry(OuiDetails entry) throws SQLException {

		ContentValues values = new ContentValues();
		values.put("oui", entry.getOui());
		values.put("vendor", entry.getVendor());
		if (!database.isOpen())
			database = mydb.getWritableDatabase();
		database.insert("oui", null, values);

	}

	/**
	 * Looks up the vendors for the OUI of one ARP entry and tags each match with that entry's IP
	 * address.
	 */
	public ArrayList<OuiDetails> getVendor(ArpInfo arpInfo) {

		if (!database.isOpen()) {
			database = mydb.getWritableDatabase();
		}
		Cursor enteriesCursor = null;
		ArrayList<OuiDetails> list = new ArrayList<OuiDetails>();
		try {
		enteriesCursor = database.query("oui", null,
				TestDB.OUI_COLUMN + "=?",
				new String[] { arpInfo.getOui().toUpperCase(Locale.ENGLISH) },
				null, null, null);
		
		if (enteriesCursor != null && enteriesCursor.moveToFirst()) {
			do {
				OuiDetails ouiDetail = getOUIDetailFromCursor(enteriesCursor);
				ouiDetail.setIpAddress(arpInfo.getIp_address());
				list.add(ouiDetail);
			} while (enteriesCursor.moveToNext());
		}
		}finally{
			if(enteriesCursor != null)
				enteriesCursor.close();
		}

		return list;

	}

	/**
	 * Returns the OUI rows whose OUI is any entry of a comma-separated list; no IP address is set
	 * on these results.
	 */
	public ArrayList<OuiDetails> getMatchingRecords(String ouiList) {
		if (!database.isOpen())
			database = mydb.getWritableDatabase();

		// each entry of ouiList is bound as a parameter of the IN (...) clause
		String[] ouiValues = splitInList(ouiList);
		// One ? placeholder per parsed value, so three values give IN (?,?,?) and the values are
		// bound, not pasted into the SQL.
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < ouiValues.length; i++) {
			if (i > 0)
				placeholders.append(',');
			placeholders.append('?');
		}
		String selection = "Select * from " + TestDB.OUI_TABLE_NAME
				+ " where " + TestDB.OUI_COLUMN + " IN (" + placeholders
				+ ")";

		Cursor enteriesCursor = database.rawQuery(selection, ouiValues);

		ArrayList<OuiDetails> list = new ArrayList<OuiDetails>();

		if (enteriesCursor != null && enteriesCursor.moveToFirst()) {
			do {
				OuiDetails ouiDetail = getOUIDetailFromCursor(enteriesCursor);
				list.add(ouiDetail);

			} while (enteriesCursor.moveToNext());
		}
		enteriesCursor.close();
		return list;
	}

	/**
	 * Splits on commas, trims and drops empty parts, then strips one pair of matching quotes; for
	 * example 'AA11BB', "CC22DD", EE33FF gives AA11BB, CC22DD and EE33FF, and null gives an empty
	 * array.
	 */
	private static String[] splitInList(String list) {
		ArrayList<String> values = new ArrayList<String>();
		if (list == null)
			return new String[0];
		for (String part : list.split(",")) {
			String value = part.trim();
			if (value.length() == 0)
				continue;
			if (value.length() >= 2 && value.charAt(0) == '\''
					&& value.charAt(value.length() - 1) == '\'') {
				// Inside quotes a doubled quote stands for one quote, so 'O''X' becomes O'X.
				value = value.substring(1, value.length() - 1).replace("''", "'");
			} else if (value.length() >= 2 && value.charAt(0) == '"'
					&& value.charAt(value.length() - 1) == '"') {
				value = value.substring(1, value.length() - 1).replace("\"\"", "\"");
			}
			values.add(value);
		}
		return values.toArray(new String[values.size()]);
	}

	/**
	 * Returns every test row as its own TestResultDTO; the selection "_id" keeps only rows whose
	 * _id is non-zero.
	 */
	public ArrayList<BaseResultDTO> getAllEntries() {
		ArrayList<BaseResultDTO> list = new ArrayList<BaseResultDTO>();
		if (!database.isOpen())
			database = mydb.getWritableDatabase();
		Cursor enteriesCursor = database.query("test", allcolumns,
				"_id", null, null, null, null);

		if (enteriesCursor != null && enteriesCursor.moveToFirst()) {
			do {
				TestResultDTO testResult = getTestResultFromCursor(enteriesCursor);
				list.add(testResult);

			} while (enteriesCursor.moveToNext());
		}
		enteriesCursor.close();
		return list;
	}
	
	/**
	 * Builds one CombinedTestResultDTO per distinct test_time, so the uplink and downlink rows of
	 * one run become a single entry.
	 */
	public ArrayList<?> getAllCombinedEntries() {
		ArrayList<CombinedTestResultDTO> list = new ArrayList<CombinedTestResultDTO>();
		if (!database.isOpen())
			database = mydb.getWritableDatabase();
		// The grouped query returns one _id and test_time per distinct time; only the time is
		// used, to fetch every row of that run below.
		Cursor enteriesCursor = database.rawQuery("select _id,test_time from test group by test_time", null);
		if (enteriesCursor != null && enteriesCursor.moveToFirst()) {
			do {
				TestResultDTO testResult = getTestResultFromSelectedCursor(enteriesCursor);
				
				long time=testResult.getTest_time();
		
				// The time is bound as a string parameter, and each per-run cursor is closed once
				// it has been merged.
				Cursor testResTempCursor=database.rawQuery("select * from test where test_time = ?",new String[]{""+time});
				CombinedTestResultDTO result= getResultDTO(testResTempCursor);
				list.add(result);
				testResTempCursor.close();
			} while (enteriesCursor.moveToNext());
		}
		if(enteriesCursor!=null){
			enteriesCursor.close();
		}
		return list;
	}
	// Merges the uplink and downlink rows of one test run into a single result
	private CombinedTestResultDTO getResultDTO(Cursor enteriesCursor){
		// An empty cursor leaves the result with no link DTOs and no shared fields set.
		CombinedTestResultDTO result=new CombinedTestResultDTO();
		if (enteriesCursor != null && enteriesCursor.moveToFirst()) {
			TestResultDTO testResult;
			do {
				testResult = getTestResultFromCursor(enteriesCursor);
				copyResultObject(result,testResult);

			} while (enteriesCursor.moveToNext());
			// Fields shared by the whole run are copied from the last row read, which is always
			// set because moveToFirst succeeded.
			result.setDestinationIP(testResult.getDestinationIP());
			result.setFunction(testResult.getFunction());
			result.setName(testResult.getName());
			result.setProtocol(testResult.getProtocol());
			result.setScanTime(testResult.getScanTime());
			result.setSourceIP(testResult.getSourceIP());
			result.setTest_time(testResult.getTest_time());
			result.setTestID(testResult.getTestID());
		}
		return result;
	}
	/**
	 * Copies the per-link measurements into a new LinkResultDTO and stores it in the uplink or
	 * downlink slot; a later row with the same link replaces an earlier one.
	 */
	private void copyResultObject(CombinedTestResultDTO to,TestResultDTO testResult){
		if(testResult!=null){
			LinkResultDTO result=new LinkResultDTO();
			result.set_ID(testResult.get_id());
			result.setPktLoss(testResult.getSpeed_pktloss());
			result.setFrequency(testResult.getFrequency());
			result.setSpeed(testResult.getSdkspeed());
			result.setLatitude(testResult.getLatitude());
			result.setLongitude(testResult.getLongitude());
			result.setRssi(testResult.getReadingsRSSI());
			result.setAvgSignalStrength(testResult.getReadingsSignalStrength());
			result.setFilePath(testResult.getFilepath());
			result.setWifichannel(testResult.getWifichannel());
			result.setThroughputPercentile(testResult.getPercentile());
			result.setImagecolour(testResult.getImagecolour());
			result.setImagepath(testResult.getImagepath());
			result.setChecked(testResult.isChecked());

			// A row whose link is neither "Downlink" nor "Uplink" builds a LinkResultDTO that is
			// then dropped.
			if(testResult.getLink().equals("Downlink")){
				result.setLink("Downlink");
				to.setDownlinkDTO(result);
			}
			else if(testResult.getLink().equals("Uplink")){
				result.setLink("Uplink");
				to.setUplinkDTO(result);
			}



		}
	}
	/**
	 * Returns at most noOfRecentResult rows, newest test_time first; the limit is passed to query
	 * as a string.
	 */
	public ArrayList<BaseResultDTO> getRecentResult(int noOfRecentResult) {

		ArrayList<BaseResultDTO> list = new ArrayList<BaseResultDTO>();
		if (!database.isOpen())
			database = mydb.getWritableDatabase();
		Cursor enteriesCursor = database.query("test", null, null,
				null, null, null, "test_time DESC", noOfRecentResult + "");

		if (enteriesCursor != null && enteriesCursor.moveToFirst()) {
			do {
				TestResultDTO testResult = getTestResultFromCursor(enteriesCursor);
				list.add(testResult);

			} while (enteriesCursor.moveToNext());
		}
		if(enteriesCursor!= null)
			enteriesCursor.close();
		return list;

	}
	/**
	 * Reads just _id and test_time, the only two columns the grouped query in
	 * getAllCombinedEntries returns.
	 */
	private TestResultDTO getTestResultFromSelectedCursor(Cursor enteriesCursor) {

		TestResultDTO testsResultObj = new TestResultDTO();
		
		testsResultObj.set_id(enteriesCursor.getInt(enteriesCursor
				.getColumnIndex("_id")));
		testsResultObj.setTest_time(enteriesCursor.getLong(enteriesCursor
				.getColumnIndex("test_time")));
		
		
		return testsResultObj;
	}

	private OuiDetails getOUIDetailFromCursor(Cursor enteriesCursor) {
		OuiDetails ouiDetailObj = new OuiDetails();
		ouiDetailObj.setOui(enteriesCursor.getString(enteriesCursor
				.getColumnIndex("oui")));
		ouiDetailObj.setVendor(enteriesCursor.getString(enteriesCursor
				.getColumnIndex("vendor")));
		return ouiDetailObj;
	}

	/**
	 * Maps a row that holds every test column to a TestResultDTO; the cursor must already be on
	 * the row to read.
	 */
	private TestResultDTO getTestResultFromCursor(Cursor enteriesCursor) {
		TestResultDTO testsResultObj = new TestResultDTO();
		testsResultObj.set_id(enteriesCursor.getInt(enteriesCursor
				.getColumnIndex("_id")));
		// Unedited entries get a default name built from their test id
		if (enteriesCursor.getInt(enteriesCursor
				.getColumnIndex("edited")) == 1) {
			testsResultObj.setName(enteriesCursor.getString(enteriesCursor
					.getColumnIndex("name")));
		} else {

			// With edited 0 and test_id 7 the name is "Report 7", whatever the stored name column
			// holds.
			testsResultObj.setName("Report "
					+ enteriesCursor.getInt(enteriesCursor
							.getColumnIndex("test_id")));
		}
		testsResultObj.setTestID(enteriesCursor.getInt(enteriesCursor
				.getColumnIndex("test_id")));
		testsResultObj.setSourceIP(enteriesCursor.getString(enteriesCursor
				.getColumnIndex("host")));
		testsResultObj.setDestinationIP(enteriesCursor.getString(enteriesCursor
				.getColumnIndex("dest")));
		testsResultObj.setFunction(enteriesCursor.getString(enteriesCursor
				.getColumnIndex("function")));
		testsResultObj.setProtocol(enteriesCursor.getString(enteriesCursor
				.getColumnIndex("protocol")));
		testsResultObj.setSdkspeed(enteriesCursor.getString(enteriesCursor
				.getColumnIndex("sdkspeed")));
		testsResultObj.setLatitude(enteriesCursor.getDouble(enteriesCursor
				.getColumnIndex("latitude")));
		testsResultObj.setLongitude(enteriesCursor.getDouble(enteriesCursor
				.getColumnIndex("longitude")));
		testsResultObj.setLink(enteriesCursor.getString(enteriesCursor
				.getColumnIndex("link")));
		testsResultObj.setFilepath(enteriesCursor.getString(enteriesCursor
				.getColumnIndex("path")));

		testsResultObj
				.setFrequency(enteriesCursor.getString(enteriesCursor
						.getColumnIndex("frequency")));
		testsResultObj.setReadingsRSSI(enteriesCursor
				.getString(enteriesCursor
						.getColumnIndex("rssi")));

		testsResultObj.setReadingsSignalStrength(enteriesCursor.getString(enteriesCursor
				.getColumnIndex("bandwidth")));

		testsResultObj.setSpeed_pktloss(enteriesCursor.getString(enteriesCursor
				.getColumnIndex("pktloss")));
		testsResultObj.setImagepath(enteriesCursor.getString(enteriesCursor
				.getColumnIndex("imagepath")));
		testsResultObj.setWifichannel(enteriesCursor.getString(enteriesCursor
				.getColumnIndex("wifichannel")));

		testsResultObj.setImagecolour(enteriesCursor.getString(enteriesCursor
				.getColumnIndex("imagecolour")));

		testsResultObj.setTest_time(enteriesCursor.getLong(enteriesCursor
				.getColumnIndex("test_time")));

		testsResultObj.setScanTime(enteriesCursor.getString(enteriesCursor
				.getColumnIndex("duration")));
		testsResultObj.setIsEdited(enteriesCursor.getInt(enteriesCursor
				.getColumnIndex("edited")));

		testsResultObj.setPercentile(enteriesCursor.getString(enteriesCursor
				.getColumnIndex("percentile")));

		return testsResultObj;
	}

	/**
	 * Returns the test_id of the last row the unordered query returns, or 0 when the table is
	 * empty.
	 */
	public int getLastID() {

		if (!database.isOpen())
			database = mydb.getWritableDatabase();
		int ID = 0;
		String sql = "SELECT test_id from " + TestDB.TABLE_NAME;
		Cursor enteriesCursor = database.rawQuery(sql, null);

		if (enteriesCursor.moveToLast()) {

			ID = enteriesCursor.getInt(enteriesCursor
					.getColumnIndex("test_id"));
		}
		enteriesCursor.close();
		return ID;
	}

	/**
	 * Fetches the row with this _id, or null when none exists; the id is concatenated into the
	 * selection.
	 */
	public TestResultDTO getEntry(int id) {
		if (!database.isOpen())
			database = mydb.getWritableDatabase();

		Cursor enteriesCursor = database.query("test", allcolumns,
				TestDB.COLUMN_ID + "=" + id, null, null, null, null);

		TestResultDTO result = null;
		if (enteriesCursor.moveToLast()) {
			result = getTestResultFromCursor(enteriesCursor);
		}
		enteriesCursor.close();
		return result;

	}

	/**
	 * Returns the row's edited flag, or -1 when no row has this _id.
	 */
	public int getEditedStatus(int id) {

		if (!database.isOpen())
			database = mydb.getWritableDatabase();

		Cursor enteriesCursor = database.query("test", allcolumns,
				TestDB.COLUMN_ID + "=" + id, null, null, null, null);

		if (enteriesCursor != null && enteriesCursor.moveToFirst()) {

			TestResultDTO result = getTestResultFromCursor(enteriesCursor);
			enteriesCursor.close();
			return result.getIsEdited();

		}
		if (enteriesCursor != null) {
			enteriesCursor.close();
		}
		return -1;

	}

	/**
	 * Deletes the row's image and JSON files from disk before the row itself; an unknown id skips
	 * the files, deletes nothing and returns false.
	 */
	public boolean deleteEntry(int id) {
		TestResultDTO res = getEntry(id);
		if (res != null) {
			if (res.getImagepath() != null) {
				File img = new File(res.getImagepath());
				if (img.exists()) {
					img.delete();
				}
			}

			if (res.getFilepath() != null) {
				File json = new File(res.getFilepath());
				if (json.exists()) {
					json.delete();
				}
			}

		}

		if (!database.isOpen())
			database = mydb.getWritableDatabase();

		int retval = database.delete("test", TestDB.COLUMN_ID
				+ " = " + id, null);
		boolean status;
		// Success means exactly one row was removed.
		if (retval != 1) {
			status = false;
		} else {
			status = true;
		}
		return status;
	}

	/**
	 * Sets a custom name and marks the row edited so getTestResultFromCursor shows it instead of
	 * the default "Report" name; a null title returns false without touching the database.
	 */
	public boolean updateTitle(int id, String title) {
		boolean retval = false;
		if (title != null) {
			ContentValues args = new ContentValues();
			args.put("name", title);
			args.put("edited", 1);
			if (!database.isOpen())
				database = mydb.getWritableDatabase();
			int val = database.update("test", args,
					TestDB.COLUMN_ID + "=" + id, null);
			// True when at least one row with this _id was updated; otherwise false.
			if (val > 0) {
				return true;
			}
			
		}
		return retval;
	}

	/**
	 * Stores an image path for the row; a null path, or no matching row, returns false.
	 */
	public boolean updateProfileImage(int id, String imgPath) {
		boolean retval = false;
		if (imgPath != null) {
			ContentValues args = new ContentValues();
			args.put("imagepath", imgPath);
			if (!database.isOpen())
				database = mydb.getWritableDatabase();
			int i = database.update("test", args,
					TestDB.COLUMN_ID + "=" + id, null);
			if (i > 0) {
				return true;
			}
			
		}
		return retval;
	}

	/**
	 * Stores an image colour value for the row; a null value, or no matching row, returns false.
	 */
	public boolean updateImageColourEntry(int id, String value) {
		boolean retval = false;
		if (value != null) {
			ContentValues args = new ContentValues();
			args.put("imagecolour", value);
			if (!database.isOpen())
				database = mydb.getWritableDatabase();
			int val = database.update("test", args,
					TestDB.COLUMN_ID + "=" + id, null);
			if (val > 0) {
				return true;
			}
		}
		return retval;
	}

	/**
	 * Deletes the files in the data directory, then the directory, then every test row; OUI rows
	 * are kept, and the result is always true.
	 */
	public boolean deleteAllEntries() {
		File dir = new File(Constants.DATA_DIR_PATH);
		File[] contents = dir.listFiles();
		if (contents != null) {
			for (File f : contents) {
				if (f.exists()) {
					f.delete();
				}
			}
		}
		// Only the top-level files were deleted above, so this directory delete can still fail if
		// subdirectories remain.
		if (dir.exists()) {
			dir.delete();
		}
		if (!database.isOpen())
			database = mydb.getWritableDatabase();
		database.delete("test", null, null);
		return true;

	}

}
