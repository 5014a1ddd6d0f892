/*
 * Callbacks for test progress: start and pre-execution hooks, uplink and downlink updates that
 * carry a TestResultDTO, and ZAP-test success or an error with an int status code.
 */
package com.cydebex.speedflex.async;

import com.cydebex.speedflex.helpers.TestResultDTO;

public interface ProgressUpdateListener {
	
	public void onUIUpdateOnStart();
	public void onPreExecute(TestResultDTO resultDTO);

	public void updateUpLinkTest(TestResultDTO resultDTO);
	public void updateDownLinkTest(TestResultDTO resultDTO);
	
	public void onZAPTestSuccess();
	public void onZAPTestError(int statusCode);
	
}
