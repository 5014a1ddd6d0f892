/*
 * Connectivity receiver that reports a lost connection through ICallback. icallback must be set
 * before any broadcast arrives.
 */
package com.cydebex.speedflex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkBroadcast extends BroadcastReceiver {

	public interface ICallback {
		void onNetworkDisconnected();
	}
	
	ICallback icallback;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean noConnectivity = intent.getBooleanExtra(
				ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo activeNetInfo = null;
		boolean isWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		
		if(isWifi) {
			activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}
		
		// activeNetInfo is non-null only when Wi-Fi is connected, so this branch never calls back;
		// the else branch fires when the extra reports no connectivity or Wi-Fi is down.
		if (!noConnectivity && activeNetInfo != null) {
			boolean isConnected = activeNetInfo.isConnected();
			if(isWifi && !isConnected) {
				icallback.onNetworkDisconnected();
			}
			
		} else {
			icallback.onNetworkDisconnected();
		}
	}
	
	public void setCallback(ICallback icallback) {
		this.icallback = icallback;
	}
}
