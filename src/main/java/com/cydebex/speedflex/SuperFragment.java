/*
 * Base fragment for screens that share analytics tracking and network address helpers. When the
 * analytics preference flag is on, onStart and onStop report the host activity's start and stop to
 * EasyTracker, and sendAnalyticsEvent sends events under the same flag. onResume makes sure the
 * data directory and log file exist before calling super.onResume. getSourceIP returns the
 * device's Wi-Fi address when Wi-Fi is available. getDestinationIP returns the DHCP server
 * address, falling back to the saved "server" preference.
 */
package com.cydebex.speedflex;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.cydebex.speedflex.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

public abstract class SuperFragment extends Fragment {

    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStart and onStop read this field and run after onCreate, so it is set by then.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (sharedPreferences.getBoolean(getString(R.string.kAnalyticsFlag), false)) {
            EasyTracker.getInstance(getActivity().getApplicationContext()).activityStart(getActivity());
        }
    }


    @Override
    public void onResume() {

        File speedflex = new File(Constants.DATA_DIR_PATH);
        File loggerFilePath = new File(Constants.LOGGER_FILE_PATH);

        try {
            // mkdir creates only the last directory and its result is ignored; if createNewFile
            // then throws an IOException, the exception is printed and resume still proceeds.
            if (!speedflex.exists())
                speedflex.mkdir();
            if (!loggerFilePath.exists())
                loggerFilePath.createNewFile();

        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onResume();

    }

    /**
     * Get local ip address
     */
    protected String getSourceIP() {
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        String ipAddress = "";
        // Returns the empty string when Wi-Fi is not available.
        if (mWifi.isAvailable()) {
            ipAddress = wifiIpAddress();
        }
        return ipAddress;
    }

    /**
     * Get the DHCP server address, or the saved server address when none is known
     */
    protected String getDestinationIP() {
        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        DhcpInfo info = wifiManager.getDhcpInfo();
        String dest_ip = "";
        if (info != null) {
            // serverAddress comes as an int in the byte order formatIpAddress expects, so it
            // yields a dotted string directly.
            int destination_IP = info.serverAddress;
            dest_ip = Formatter.formatIpAddress(destination_IP);

            // When the server address is zero, the "server" preference is used instead, or "" if
            // it was never saved.
            if (dest_ip.equals("0.0.0.0")) {
                dest_ip = prefs.getString("server", "");
            }
        }
        return dest_ip;
    }

    /**
     * Get the Wi-Fi ip address as a dotted string, or null if it can't be formed
     */
    protected String wifiIpAddress() {
        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

        // Convert little-endian to big-endian if needed
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipAddress = Integer.reverseBytes(ipAddress);
        }

        // With no address the value is 0, so toByteArray gives one byte, getByAddress throws, and
        // null is returned.
        byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();

        String ipAddressString = null;
        try {
            ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ex) {
        }

        return ipAddressString;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (sharedPreferences.getBoolean(getString(R.string.kAnalyticsFlag), false)) {
            EasyTracker.getInstance(getActivity().getApplicationContext()).activityStop(getActivity());
        }
    }

    /**
     * Sends only when context is non-null and the analytics flag is on; the flag is read from
     * getActivity()'s preferences, while the key string comes from context.
     */
    public void sendAnalyticsEvent(Context context, String category, String action, String label, Long value) {
        if (context != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (sharedPreferences.getBoolean(context.getString(R.string.kAnalyticsFlag), false)) {
                EasyTracker mEasyTracker = EasyTracker.getInstance(context);
                mEasyTracker.send(MapBuilder.createEvent(category, action, label, value).build());
            }
        }
    }

}
