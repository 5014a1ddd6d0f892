/*
 * Runs one database operation per execution off the main thread and hands any list it produces
 * back to a DBListener. The caller passes a QueryParam whose queryID picks the operation and whose
 * other fields carry its arguments. doInBackground dispatches to a private or public helper, and
 * each helper fetches a TestResultDataSource for the stored Context and delegates to it.
 * onPostExecute then passes the list, or null for writes, to the listener on the main thread.
 */
package com.cydebex.speedflex.database;

import android.content.Context;
import android.os.AsyncTask;

import com.cydebex.speedflex.async.DBListener;
import com.cydebex.speedflex.async.QueryParam;
import com.cydebex.speedflex.async.QueryParam.MethodName;
import com.cydebex.speedflex.helpers.BaseResultDTO;
import com.cydebex.speedflex.helpers.TestResultDTO;
import com.cydebex.speedflex.iplookup.ArpInfo;
import com.cydebex.speedflex.iplookup.OuiDetails;

import java.util.ArrayList;
import java.util.List;

public class DBOperationAsyncTask extends AsyncTask<QueryParam, Void, ArrayList<?>> {
	private DBListener mListener;
	private Context mContext;
	public DBOperationAsyncTask(Context context,DBListener listener) {

		mContext = context;
		mListener = listener;
	}

	@Override
	protected ArrayList<?> doInBackground(QueryParam ... params) {

		// Only the first parameter is read; any further QueryParam objects passed to execute are
		// ignored.
		QueryParam queryParam = params[0];
		// Stays null for the write operations and for any unrecognised queryID, so the listener must
		// accept a null list.
		ArrayList<?> results = null;

		// queryID selects the database operation to run
		switch (queryParam.queryID) {

			case MethodName.ALL_ENTRIES:

				results = getEntries();
				break;

			case MethodName.RECENT_RESULTS:

				results= getRecentResult(queryParam.recentCount);
				break;

			case MethodName.ENTRY:

				results = getEntry(queryParam.columnId);
				break;

			case MethodName.DELETE_ENTRY:

				deleteEntry(queryParam.columnId);
				break;

			case MethodName.UPDATE_TITLE:

				updateTitle(queryParam.columnId, queryParam.title);
				break;

			case MethodName.UPDATE_PROFILE_IMAGE:

				updateProfileImage(queryParam.columnId, queryParam.imagePath);
				break;

			case MethodName.DELETE_ALL:

				deleteAllEntries();
				break;
			case MethodName.ALL_COMBINED_ENTRIES:
				results = getCombinedEnteries();
				break;
			case MethodName.INSERT_OUI:
				createEnteries(queryParam.details);
				break;
			case MethodName.VENDOR_NAME:
				results = getVendor(queryParam.arpInfo);
				break;
		}

		return results;
	}

	@Override
	protected void onPostExecute(ArrayList<?> results) {
		// A null listener means the result is simply dropped, which suits callers that only need a
		// write to happen.
		if (mListener != null) {
			mListener.onReceive(results);
		}
	}

	private ArrayList<BaseResultDTO> getEntries() {
		TestResultDataSource datasource = TestResultDataSource.getDataSource(mContext);
		return datasource.getAllEntries();
	}

	private ArrayList<?> getVendor(ArpInfo arpInfo) {
		TestResultDataSource datasource = TestResultDataSource.getDataSource(mContext);
		return datasource.getVendor(arpInfo);
	}

	private ArrayList<?> getCombinedEnteries() {
		TestResultDataSource datasource = TestResultDataSource.getDataSource(mContext);
		return datasource.getAllCombinedEntries();
	}

	/**
	 * Inserts one OUI row per element in list order; details must not be null or the loop throws
	 * inside doInBackground.
	 */
	private void createEnteries(List<OuiDetails> details) {
		TestResultDataSource datasource = TestResultDataSource.getDataSource(mContext);
		for (OuiDetails detail : details) {
			datasource.createEntry(detail);
		}
	}


	private ArrayList<BaseResultDTO> getRecentResult(int count) {

		TestResultDataSource datasource = TestResultDataSource.getDataSource(mContext);
		return datasource.getRecentResult(count);
	}


	/**
	 * Wraps the single looked-up row in a list so it fits the listener's list-based callback: one
	 * element when a row is found, empty otherwise.
	 */
	private ArrayList<BaseResultDTO> getEntry(int columnID) {

		TestResultDataSource datasource = TestResultDataSource.getDataSource(mContext);
		TestResultDTO result = datasource.getEntry(columnID);

		ArrayList<BaseResultDTO> results = new ArrayList<BaseResultDTO>();

		if(result != null) {
			results.add(result);
		}

		return results;
	}

	/**
	 * The boolean from the data source is returned here but discarded by the switch, so the
	 * listener cannot see whether the delete matched a row.
	 */
	private boolean deleteEntry(int columndID) {

		TestResultDataSource datasource = TestResultDataSource.getDataSource(mContext);
		return datasource.deleteEntry(columndID);
	}


	public boolean updateTitle(int columnID, String title){

		TestResultDataSource datasource = TestResultDataSource.getDataSource(mContext);
		return datasource.updateTitle(columnID, title);
	}


	public boolean updateProfileImage(int columnID, String path){

		TestResultDataSource datasource = TestResultDataSource.getDataSource(mContext);
		return datasource.updateProfileImage(columnID, path);
	}


	public boolean updateImageColourEntry(int columnID, String colour){

		TestResultDataSource datasource = TestResultDataSource.getDataSource(mContext);
		return datasource.updateImageColourEntry(columnID, colour);
	}


	public boolean deleteAllEntries() {

		TestResultDataSource datasource = TestResultDataSource.getDataSource(mContext);
		return datasource.deleteAllEntries();
	}


}
