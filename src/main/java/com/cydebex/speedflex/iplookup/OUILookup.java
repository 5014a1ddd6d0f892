/*
 * Scans the bundled OUI.txt asset in a background AsyncTask for "(hex)" lines naming one
 * hard-coded vendor. Each match is stored in the database as it is found, and the full list goes
 * to the registered listener on the UI thread. Register the listener with registerLookupEvent
 * before parseOUIFile, or the result is dropped. getOUIDetails works separately: it sends a
 * vendor-name query keyed by OUI through DBOperationAsyncTask and passes the rows on to its own
 * listener.
 */
package com.cydebex.speedflex.iplookup;

import android.content.Context;
import android.os.AsyncTask;

import com.cydebex.speedflex.async.DBListener;
import com.cydebex.speedflex.async.QueryParam;
import com.cydebex.speedflex.database.DBOperationAsyncTask;
import com.cydebex.speedflex.database.TestResultDataSource;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class OUILookup {

        public interface QBQueryListener{
               void onOUI_DBQuery(List<?> ouiDetails);
        }
        
        public interface LookupEventListener{
        	void onOUIFileParsingDone(List<OuiDetails> ouiDetails);
        }
        
        private static OUILookup mOuiLookup;
        private LookupEventListener mLookupEventListener;
        private DBOperationAsyncTask createEntriesTask;
        private OUIFileParser parser;

	private OUILookup(){}

	/**
	 * Lazily creates the one shared instance on first use.
	 */
	public static OUILookup getOUILookupInstance(){
		if(mOuiLookup == null)
			mOuiLookup = new OUILookup();
		return mOuiLookup;
	}

	public void registerLookupEvent(final LookupEventListener lookupEventListener){
		this.mLookupEventListener = lookupEventListener;
	}

	/**
	 * Each call replaces parser, so cancelTasks reaches only the most recent parse.
	 */
	public void parseOUIFile(final Context context) {
		parser = new OUIFileParser(context);
		parser.execute();
	}
	
	public void cancelTasks(){
		if(parser != null){
			// Cancelling with interruption means onPostExecute is not called, so the listener
			// hears nothing for that parse.
			parser.cancel(true);
		}
	}
	
	private class OUIFileParser extends AsyncTask<Void, Void, List<OuiDetails>>{
		
		private Context mContext;
		public OUIFileParser(Context context){
			this.mContext = context;
		}

		@Override
		protected List<OuiDetails> doInBackground(Void... params) {

			List<OuiDetails> ouiList = new ArrayList<OuiDetails>();
			try {
				InputStream inputStream = mContext.getAssets().open("OUI.txt");
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				String line = reader.readLine();
				while(line != null){
					if(line.contains("(hex)") && line.contains("Ruckus Wireless")){
						// A line such as "AA-BB-CC   (hex)   Vendor" splits into "AA-BB-CC" and
						// the vendor. Dashes become colons ("AA:BB:CC") to match the OUI format
						// that filterArpData builds from ARP addresses.
						String[] splitString = line.split("\\(hex\\)");
						if(splitString.length > 1){
							OuiDetails oui = new OuiDetails();
							String oui_mac = splitString[0].trim().replaceAll("-", ":");
							oui.setOui(oui_mac);
							oui.setVendor(splitString[1].trim());
							ouiList.add(oui);
							
							// Rows are written one by one as they are parsed, so rows stored
							// before a cancel or read error stay in the database.
							TestResultDataSource datasource = TestResultDataSource.getDataSource(mContext);
							datasource.createEntry(oui);
						}

					}
					line = reader.readLine();
				}
				
				if(reader != null){
					reader.close();
					inputStream.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return ouiList;
		}
		
		@Override
		protected void onPostExecute(List<OuiDetails> result) {
			if(mLookupEventListener != null){
				mLookupEventListener.onOUIFileParsingDone(result);
			}
		}

	}
	
	/**
	 * The query carries an ArpInfo whose only field is the OUI, tagged VENDOR_NAME. The database
	 * task's onReceive passes its rows straight to queryListener. Each call replaces
	 * createEntriesTask.
	 */
	public void getOUIDetails(Context context, final QBQueryListener queryListener, String oui_id) {
		createEntriesTask = new DBOperationAsyncTask(context, new DBListener() {
			
			@Override
			public void onReceive(ArrayList<?> result) {
				if(queryListener != null){
					queryListener.onOUI_DBQuery(result);
				}
			}
		});

		QueryParam params = new QueryParam();
		params.queryID = QueryParam.MethodName.VENDOR_NAME;
		params.arpInfo = new ArpInfo();
		params.arpInfo.setOui(oui_id);
		createEntriesTask.execute(params);
	}

}
