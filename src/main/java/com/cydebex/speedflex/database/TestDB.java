/*
 * Defines and migrates the SQLite schema behind the test results: a test table of measurement rows
 * and an oui table pairing OUI strings with vendor names. onCreate builds both tables outright at
 * version 9. onUpgrade, for any older version, reads the existing column set from a SELECT *
 * cursor, adds missing columns with ALTER TABLE, and rebuilds the table through backupTable when a
 * legacy date column is present. That rebuild converts the old date and time text into test_time
 * via updateDateTime. updateTestIds numbers rows when test_id has to be added, and the oui table
 * is created last if absent.
 */
package com.cydebex.speedflex.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TestDB extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "results.db";
	public static final int DATABASE_VERSION = 9;
	public static final String TABLE_NAME = "test";
	public static final String COLUMN_ID = "_id";
	public static final String NAME = "name";
    public static final String HOST = "host";
	public static final String DESTINATION = "dest";
	public static final String LINK = "link";
	public static final String PROTOCOL = "protocol";
	public static final String FUNCTION = "function";
	public static final String RSSI = "rssi";
	public static final String SDK_SPEED = "sdkspeed";
	public static final String FREQUENCY = "frequency";
	public static final String PKT_LOSS = "pktloss";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String PATH = "path";
	public static final String BANDWIDTH = "bandwidth";
	public static final String IMAGE_PATH = "imagepath";
	public static final String WIFI_CHANNEL = "wifichannel";
	public static final String IMAGE_COLOR = "imagecolour";
	public static final String DURATION = "duration";
	public static final String EDITED = "edited";
	public static final String PERCENTILE = "percentile";
	public static final String TEST_TIME = "test_time";
	public static final String TEST_ID= "test_id";
	public static final String OUI_COLUMN = "oui";
	public static final String VENDOR_COLUMN = "vendor";
	public static final String OUI_TABLE_NAME = "oui";
	/**
	 * Full current schema, used both for a fresh install and when backupTable recreates the table;
	 * every text column except wifichannel and percentile is NOT NULL.
	 */
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_NAME
			+ "("
			+ COLUMN_ID
			+ " integer primary key autoincrement, "
			+ NAME
			+ " text not null, "
			+ HOST
            + " text not null, "
			+ DESTINATION
			+ " text not null, "
			+ LINK
			+ " text not null, "
			+ PROTOCOL
			+ " text not null, "
			+ FUNCTION
			+ " text not null, "
			+ RSSI
			+ " text not null, "
			+ SDK_SPEED
			+ " text not null, "
			+ FREQUENCY
			+ " text not null, "
			+ PKT_LOSS
			+ " text not null, "
			+ LATITUDE
			+ " text not null, "
			+ LONGITUDE
			+ " text not null, "
			+ PATH
			+ " text not null, "
			+ TEST_TIME
			+ " INTEGER, "
			+ BANDWIDTH
			+ " text not null,"
			+ IMAGE_PATH
			+ " text not null,"
			+ WIFI_CHANNEL
			+ " text ,"
			+ DURATION
			+ " integer, "
			+ IMAGE_COLOR
			+ " text not null, "
			+ EDITED
			+ " INTEGER DEFAULT 0, "
			+ PERCENTILE
			+ " text ,"
			+ TEST_ID
			+ " INTEGER "
			+ ");";

	private static final String OUI_CREATE_TABLE = "create table "
			+ OUI_TABLE_NAME+"("+COLUMN_ID +" integer primary key autoincrement, "+ OUI_COLUMN
			+ " text not null, "+ VENDOR_COLUMN + " text not null);";

	private static final String ALTER_TEST_TABLE_ADD_TEST_TIME = "ALTER TABLE " + TABLE_NAME + " ADD "
			+ TEST_TIME + " INTEGER";

	private static final String ALTER_TEST_TABLE_ADD_DURATION = "ALTER TABLE " + TABLE_NAME + " ADD "
			+ DURATION + " integer";

	private static final String ALTER_TEST_TABLE_EDITED = "ALTER TABLE " + TABLE_NAME + " ADD "
			+ EDITED + " INTEGER DEFAULT 0";

	private static final String ALTER_TEST_TABLE_PERCENTILE = "ALTER TABLE " + TABLE_NAME + " ADD "
			+ PERCENTILE + " text";

	private static final String ALTER_TEST_TABLE_ADD_TEST_ID = "ALTER TABLE " + TABLE_NAME + " ADD "
			+ TEST_ID + " INTEGER DEFAULT 0";


	private static final String SELECT_ALL = "Select * from test";

	/**
	 * The 18 columns that backupTable copies from the old table; test_time, duration, edited,
	 * percentile and test_id are not listed, so they take their defaults in the rebuilt table.
	 */
	private static final String COLUMNS = " _id,"+ NAME + ", "+ HOST +
            ", "+ DESTINATION + ", " + LINK +
			", "+ PROTOCOL + ", " + FUNCTION + ", "
			+ RSSI + ", " + SDK_SPEED + ", " + FREQUENCY + ", " + PKT_LOSS
			+ ", "+ LATITUDE + ", " + LONGITUDE + ", "+ PATH + ", "+ BANDWIDTH
			+", "+ IMAGE_PATH + ", "+ WIFI_CHANNEL + ", "+ IMAGE_COLOR;


	/**
	 * Returns one row if a table named oui exists and none otherwise; ifTableExists reads that row
	 * count.
	 */
	private static final String SELECT_OUI = "SELECT name FROM sqlite_master WHERE type='table' AND name='oui'";

	/**
	 * Parses each row's date and time text concatenated in the MMddyyyyHH_mm_ss pattern, so date
	 * holds month, day and four-digit year and time holds hour_minute_second. It writes the
	 * resulting epoch milliseconds into test_time. A row that fails to parse is logged and keeps
	 * its current test_time. This method closes the cursor it is given.
	 */
	private void updateDateTime(SQLiteDatabase db, Cursor cursor){
		if (cursor.moveToFirst()) {
			do {
				String date = cursor.getString(cursor.getColumnIndex("date"));
				String time = cursor.getString(cursor.getColumnIndex("time"));
				long _id = cursor.getLong(cursor.getColumnIndex("_id"));
				SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyyHH_mm_ss", Locale.ENGLISH);
				try {
					Date date_time = sdf.parse(date+time);
					db.execSQL("UPDATE test SET test_time=" + date_time.getTime() + " WHERE _id =" + _id  + ";");
				} catch (ParseException e) {
					e.printStackTrace();
				}

			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	public TestDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
		db.execSQL(OUI_CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The column indexes come from the schema as it stood before any of the ALTER or rebuild
		// steps below, so later checks must not rely on them after the table changes.
		Cursor cursor = db.rawQuery (SELECT_ALL,null);
		if (oldVersion < 9) {

			int testTimeExists = cursor.getColumnIndex(TEST_TIME);
			int testDurationExists = cursor.getColumnIndex(DURATION);
			int testPercentileExists= cursor.getColumnIndex(PERCENTILE);
			int testEdited= cursor.getColumnIndex(EDITED);
			int date = cursor.getColumnIndex("date");
			int testId = cursor.getColumnIndex(TEST_ID);
					// A SQLiteException from any step skips the remaining column steps but still
					// lets the oui table check run.
					try {
			if(testTimeExists == -1){
					db.execSQL(ALTER_TEST_TABLE_ADD_TEST_TIME);
			}
			if( testDurationExists  == -1){
					db.execSQL(ALTER_TEST_TABLE_ADD_DURATION);
			}
			if( testPercentileExists == -1){
					db.execSQL(ALTER_TEST_TABLE_PERCENTILE);
			}
			if( testEdited == -1){
					db.execSQL(ALTER_TEST_TABLE_EDITED);
			}
			// A date column only exists in the legacy layout, which triggers the full rebuild and
			// the date and time conversion.
			if(date != -1){
					backupTable(db);
			}
			if(testId == -1 && !isColumnExists(db,TABLE_NAME,TEST_ID)){
					db.execSQL(ALTER_TEST_TABLE_ADD_TEST_ID);
					updateTestIds(db);
			}
					} catch (SQLiteException ignored){

					}

			Cursor ouiCursor = db.rawQuery(SELECT_OUI,null);
			if(!ifTableExists(ouiCursor )){

				db.execSQL(OUI_CREATE_TABLE);
			}
			ouiCursor.close();
		}
		cursor.close();

	}
	private boolean ifTableExists(Cursor cursor){
		return cursor != null && cursor.getCount() > 0;
	}
	public boolean isColumnExists(SQLiteDatabase db,String tablename,String fieldName)
	{
		boolean isExist = false;
		if (db != null) {
			Cursor res = db.rawQuery("PRAGMA table_info(" + tablename + ")", null);

			if (res != null && res.moveToFirst()) {
				// each row describes one column of the table; rows are checked until a match is found
				do {
					int columnIndex = res.getColumnIndex("name");
					if (columnIndex == -1) {
						isExist = false; // something went wrong, bail
						break;
					}
					String currentColumn = res.getString(columnIndex);
					if (fieldName.equalsIgnoreCase(currentColumn)) {
						isExist = true;
						break;
					}
				} while (res.moveToNext());

			}
			res.close();
		}
		return isExist;
	}

	/**
	 * Rebuilds the test table inside one transaction. If any statement throws before
	 * setTransactionSuccessful, endTransaction rolls everything back, leaving the old table
	 * intact, and the exception reaches onUpgrade's catch.
	 */
	private void backupTable(SQLiteDatabase db){
		db.beginTransaction();
		try {
			db.execSQL("CREATE TEMP TABLE backup AS SELECT * FROM test;");

			// Revise test table
			db.execSQL("DROP TABLE test;");
			db.execSQL(DATABASE_CREATE);
			// Restore test table
			db.execSQL("INSERT INTO test(" + COLUMNS  +
					") select " + COLUMNS  + " from " + "backup;");

			// Reads from backup rather than test because the recreated table has no date or time
			// columns.
			Cursor cursor = db.rawQuery ("SELECT _id, date, time from backup",null);
			updateDateTime(db,cursor);

			// The backup is dropped only after updateDateTime, because that step still reads date
			// and time from it.
			db.execSQL("DROP TABLE backup;");
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}
	/**
	 * Assigns test_id 1, 2, 3 and so on in the order the query returns rows; with no ORDER BY,
	 * rows with _id 4, 7 and 9 returned in that order get 1, 2 and 3.
	 */
	private void updateTestIds(SQLiteDatabase db){
		int counter =1;
		Cursor cursor = db.rawQuery ("SELECT _id,test_id from test",null);
		if (cursor.moveToFirst()) {
			do {
				long _id = cursor.getLong(cursor.getColumnIndex("_id"));
				db.execSQL("UPDATE test SET test_id=" + counter + " WHERE _id =" + _id  + ";");
				counter = counter+1;
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
}
