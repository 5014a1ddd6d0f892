package com.cydebex.speedflex;

import android.content.Context;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.cydebex.speedflex.async.ProgressUpdateListener;
import com.cydebex.speedflex.helpers.TestResultDTO;
import com.cydebex.speedflex.utils.Constants;
import com.cydebex.speedflex.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 
 * Class for running Zap Test.
 * 
 */
class ZapTest extends AsyncTask<Void, Void, Integer>
{

	private ProgressUpdateListener	progressListener;

	private TestResultDTO	result;

	private File			myFile, myError;

	private ArrayList<Float>	bandwidth			= null;

	private ArrayList<Float>	packetloss			= null;

	private boolean zap_running = false;

	public ZapTest(Context ctx, ProgressUpdateListener listener, TestResultDTO result)
	{
		progressListener = listener;
		this.result = result;
	}

	public void setZapRunning(boolean zap_running)
     {
		 this.zap_running = zap_running;
     }

	public boolean getZapRunningState()
	{
		  return zap_running;
		
    }

	public AsyncTask.Status getCurrentStatus()
	{
		return getStatus();
	}

	/** {@inheritDoc} */
	@Override
	protected Integer doInBackground(Void... params)
	{

		String updownlink ="";

		bandwidth = new ArrayList<Float>();
		packetloss = new ArrayList<Float>();

		// get the details of ZAP
		String link = result.getLink();
		String host = result.getSourceIP();
		String server = result.getDestinationIP();
		String scan_time = result.getScanTime();

		// The output file is the one setup() named in the result, which compileResult checks for;
		// formatting the time again here could name another file once the second has changed.
		String outformat = "-D" + result.getFilepath() + ", 0,0";

		// Any link other than Uplink leaves the direction flag empty, the same as Downlink.
		if (link.equalsIgnoreCase("Uplink"))
		{
			updownlink = "-R";
		}
		else if (link.equalsIgnoreCase("Downlink"))
		{
			updownlink = "";
		}

		int res_code=0 ;
		
		zap_running = true;

		//for TCP protocol
		if (result.getProtocol().equalsIgnoreCase("tcp"))
		{
			// TCP passes "-t" in this slot and UDP passes "". If the protocol is neither, zap is
			// not called and res_code stays 0.
			res_code =  MeterActivity.zap("-d" + host, "-s" + server, "-X" + scan_time, Constants.READINGS_FILE_PATH, updownlink, "-t",
			Constants.ERRORS_FILE_PATH, outformat);

		}

		//for UDP protocol
		if (result.getProtocol().equalsIgnoreCase("udp"))
		{
			  res_code = MeterActivity.zap("-d" + host, "-s" +  server, "-X" + scan_time, Constants.READINGS_FILE_PATH,  updownlink , "",
			Constants.ERRORS_FILE_PATH, outformat);
		}

		// onPostExecute does not run for a cancelled task, so the listener is told from here,
		// through the main thread as onPostExecute would be.
		if (!isCancelled())
		{
			res_code = compileResult(res_code);
		}
		else
		{
			// report the result to the UI even when cancelled.
			final int code = res_code;
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					if (code == 0)
					{
						if(progressListener != null)
							progressListener.onZAPTestSuccess();
					}
					else
					{
						if(progressListener != null)
						  progressListener.onZAPTestError(code);
					}
				}
			});
		}

		return res_code;
	}

	/** Compile the test result */
	private int compileResult(int res_code)
	{
		// if test ran successfully from native code
		if (res_code == 0)
		{
			// Compile final result

			try
			{
				// myFile is set in onPreExecute, which runs before doInBackground.
				FileInputStream fIn = new FileInputStream(myFile);
				BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
				String aDataRow = "";
				String aBuffer = "";

				while ((aDataRow = myReader.readLine()) != null)
				{
					aBuffer += aDataRow + "\n";

				}
				myReader.close();

				Float totalbw = 0.0f;
				Float totalpl = 0.0f;

				String[] ary = aBuffer.split("#");

				// add bandwidth and pktloss into a arraylist
				String percentile = null;
				// Records are separated by "#", so the text after the last "#" (usually just the
				// trailing newline) is skipped. For example, "12.5$0$90#13.5$2$95#\n" gives two
				// records.
				for (int j = 0; j < ary.length - 1; j++) 
				{
					String[] bandloss = ary[j].split("\\$");

					if (bandloss != null)
					{
						for (int i = 0; i < bandloss.length; i++) 
						{
							if (i == 0) 
							{
								bandwidth.add(Float.parseFloat(bandloss[0]));
							} 
							else if (i == 1)
							{
								// Zero packet-loss readings are left out, so the average covers
								// only samples with loss. Readings of 0 and 4 average to 4, not 2.
								if (Float.parseFloat(bandloss[1]) != 0)
								{
									packetloss.add(Float.parseFloat(bandloss[1]));
								}
							} 
							else if(i == 2)
							{
								// Only the percentile from the last record is kept.
								percentile = bandloss[2];
							}
						}
					}
				}

				// calculate the avg bandwidth and pktloss
				for (int j = 0; j < bandwidth.size(); j++) 
				{
					totalbw = totalbw + bandwidth.get(j);
				}

				for (int k = 0; k < packetloss.size(); k++) 
				{
					totalpl = totalpl + packetloss.get(k);
				}

				// With no bandwidth samples this is 0/0, which gives NaN. The NaN check below then
				// sends it to the error path.
				Float avgBandwidth = totalbw / bandwidth.size();
				Float avgPacketLoss = 0.0f;

				if(packetloss.size() != 0)
				{
					avgPacketLoss = totalpl / packetloss.size();
				}

				//get decimal format
				DecimalFormat f = Utils.getDoubleZeroFormatter();
				
				//get double value with two decimal values.
				
				String readingsSignalstrengthValue = f.format(avgBandwidth);
				
				//set the bandwidth value 
				result.setReadingsSignalStrength(readingsSignalstrengthValue.replace(",", ""));
				
				//set the packetloss value
				int avgpacketloss = (int)avgPacketLoss.floatValue();
				// The float-to-int cast truncates the average, so 2.7 becomes "2".
				result.setSpeed_pktloss(""+avgpacketloss);


				// A missing output file or a NaN average both reset the readings to "0" and return
				// code 14.
				if(!new File(result.getFilepath()).exists() || Float.isNaN(avgBandwidth))
				{	
					
					FileInputStream fIn1 = new FileInputStream(myError);
					BufferedReader myReader1 = new BufferedReader(new InputStreamReader(fIn1));

					String aDataRow1 = "";
					String aBuffer1 ="";
					while ((aDataRow1 = myReader1.readLine()) != null) 
					{
						aBuffer1 += aDataRow1 + "\n";

					}
					myReader1.close();

					//set default bandwidth value 
					result.setReadingsSignalStrength("0");

					//set default packetloss value
					result.setSpeed_pktloss("0");

					res_code = 14; // error code when no bandwidth result is available.
				}
				else
				{

					String host = result.getSourceIP();
					String server = result.getDestinationIP();
					
					//set the percentile value 
					result.setPercentile(percentile);

					//set the destination and source ip values				
					 if(result.getLink().equals("Downlink"))
					 {
						 result.setDestinationIP(host);
						 result.setSourceIP(server); 
						 progressListener.updateDownLinkTest(result);
					 }
					 else
					 {
						 result.setDestinationIP(server);
						 result.setSourceIP(host); 
						 progressListener.updateUpLinkTest(result);
					 }
					 
					// set the testlink to Downlink.
					 RunTestTab.testlink = "Downlink";
				}
			}
			catch (NumberFormatException e1)
			{
				// On any of these exceptions no result is set, so code 14 is returned.
				e1.printStackTrace();
				res_code = 14;
			}
			catch (FileNotFoundException e1)
			{
				e1.printStackTrace();
				res_code = 14;
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				res_code = 14;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				res_code = 14;
			}
		}

		return res_code;
	}

	/**
	 * {@inheritDoc} Executed on UI thread
	 */
	@Override
	protected void onPostExecute(final Integer result)
	{
		// successful ZAP test
		if (result == 0)
		{
			if(progressListener != null)
			{
				progressListener.onZAPTestSuccess();
			}
		}
		else
		{
			if(progressListener!=null)
			{
	            progressListener.onZAPTestError(result);
			}
		}

	}

	/** {@inheritDoc} Execute on UI thread */
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		progressListener.onUIUpdateOnStart();
		progressListener.onPreExecute(result);
		
		// mkdir creates only the last directory level.
		File dataDirPath = new File(Constants.DATA_DIR_PATH);
		if (!dataDirPath.exists()) 
		{
			dataDirPath.mkdir();
		}

		myFile = new File(Constants.READINGS_FILE_PATH);
		myError = new File(Constants.ERRORS_FILE_PATH);

	}

}
