/*
 * Receiver that calls the registered WiFiCallBack when a broadcast arrives while Wi-Fi is in the
 * CONNECTED detailed state; the callback must be set before then.
 */
package com.cydebex.speedflex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WiFiBroadcast extends BroadcastReceiver {

	public interface WiFiCallBack {
		void onNetworkConnected();
	}

	private WiFiCallBack wifiCallback;

	@Override
	public void onReceive(Context context, Intent intent) {

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Repeated broadcasts while connected call back each time, so the callback may run more
		// than once.
		if (activeNetInfo.getDetailedState().equals(NetworkInfo.DetailedState.CONNECTED)) {
			wifiCallback.onNetworkConnected();
		}
	}

	public void setCallback(WiFiCallBack icallback) {
		this.wifiCallback = icallback;
	}
}
