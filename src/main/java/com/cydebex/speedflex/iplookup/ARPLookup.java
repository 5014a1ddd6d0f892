/*
 * Finds devices on the local Wi-Fi subnet by probing every address in the phone's /24 and then
 * reading the kernel ARP table to pair the addresses that answered with their hardware addresses.
 * lookUpArpTable works out the subnet and starts a sweep thread. The sweep thread starts one probe
 * thread per address, and each probe counts down a shared latch. When the latch reaches zero,
 * readArpTable fills mac_ip_map from /proc/net/arp and filterArpData joins it with respondingIp.
 * Every lookUpArpTable call resets the singleton's fields, and cancelLookup sets the cancel flag
 * and drains the latch so the waiting thread moves on.
 */
package com.cydebex.speedflex.iplookup;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

public class ARPLookup {

	/**
	 * Lazily created single instance shared by every caller of getARPLookupInstance.
	 */
	private static ARPLookup mARPLookup = null;
	/**
	 * Vector is synchronized, so many probe threads can add responding addresses at once.
	 */
	private Vector<String> respondingIp;
	/**
	 * IP string to MAC string, filled by readArpTable and read by filterArpData.
	 */
	private Hashtable<String, String> mac_ip_map;
	/**
	 * A Handler created with no arguments binds to the looper of the thread that builds the
	 * singleton, so results are delivered on that thread.
	 */
	private Handler handler = new Handler();
	private ArpLookupListener mArpLookupListener;
	private CountDownLatch countDown;
	private ARPLookup() {
	}
	
	private boolean mCancelLookup = false;

	/**
	 * Synchronized so that two first calls at the same time still create only one instance.
	 */
	public static synchronized ARPLookup getARPLookupInstance() {
		if (mARPLookup == null) {
			mARPLookup = new ARPLookup();
		}
		return mARPLookup;
	}

	/**
	 * Counting the latch down to zero releases the await in the sweep thread, which then reads the
	 * ARP table and reports whatever was collected.
	 */
	public void cancelLookup() {
		mCancelLookup = true;
		while (countDown != null && countDown.getCount() > 0) {
			countDown.countDown();
		}
	}
	
	public void lookUpArpTable(Context context,
			ArpLookupListener arpLookupListener) {
		respondingIp = new Vector<String>();
		mac_ip_map = new Hashtable<String, String>();
		mCancelLookup = false;
		mArpLookupListener = arpLookupListener;
		final String sourceIP = getSourceIP(context);
		// One count per probed address, 0 through 255. Made before the sweep starts, so a cancel
		// that comes first still drains it.
		countDown = new CountDownLatch(256);
		new Thread() {
			@Override
			public void run() {
				String subNet = null;
				if (sourceIP != null) {
					subNet = sourceIP.substring(0, sourceIP.lastIndexOf('.'));
					for (int i = 0; i <= 255; i++) {
						if (mCancelLookup) {
							break;
						} else {
							final String nextIP = subNet + "." + i;
							try {
								startPing(nextIP);
							} catch (OutOfMemoryError ex) {
								ex.printStackTrace();
							}
						}
					}
				} else {
					// With no Wi-Fi address, the listener gets null directly on this background
					// thread rather than through the handler.
					if (mArpLookupListener != null) {
						mArpLookupListener.onArpLookDone(null);
					}
					return;
				}

				try {
					// Blocks until all 256 probes have counted down or cancelLookup has drained
					// the latch. Only then is the ARP table complete enough to read.
					countDown.await();
					readArpTable();
					filterArpData();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				super.run();
			}
		}.start();
	}

	/**
	 * Each address gets its own thread, with a 1000 ms reachability timeout, so the whole sweep
	 * takes about one timeout instead of 256.
	 */
	private void startPing(final String nextIP) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (!mCancelLookup) {

						boolean status = InetAddress.getByName(nextIP)
								.isReachable(1000);
						if (status) {
							respondingIp.add(nextIP);
						}

						// Each probe releases exactly one count once its isReachable call returns or fails.
						countDown.countDown();
					}
				} catch (IOException e) {
					e.printStackTrace();
					countDown.countDown();
				}
			}
		}).start();

	}

	/**
	 * Keeps only addresses that both answered a probe and have an ARP entry. The list follows the
	 * order in which the probes answered. The OUI is the first three MAC octets, for example
	 * "a4:5e:60:12:34:56" gives "a4:5e:60".
	 */
	public void filterArpData() {
		int size = respondingIp.size();
		final ArrayList<ArpInfo> arpInfoList = new ArrayList<ArpInfo>();
		try {
			for (int i = 0; i < size; i++) {
				String nextIp = respondingIp.get(i);
				String mac = mac_ip_map.get(nextIp);
				if (mac != null) {
					ArpInfo arpinfo = new ArpInfo();
					arpinfo.setIp_address(nextIp);
					arpinfo.setMac_address(mac);

					String[] splittedMac = mac.split(":");
					if (splittedMac != null && splittedMac.length >= 3) {
						try {
							arpinfo.setOui(splittedMac[0] + ":"
									+ splittedMac[1] + ":" + splittedMac[2]);
						} catch (IndexOutOfBoundsException ex) {
							ex.printStackTrace();
						}
					}
					try {
						arpInfoList.add(arpinfo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception indexOutOfException) {
			indexOutOfException.printStackTrace();
		}

		// Posted so that the listener runs on the handler's thread rather than the sweep thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mArpLookupListener.onArpLookDone(arpInfoList);
			}
		});
	}

	/**
	 * Reads line by line and stops at end of file or on cancel. The header line splits into "IP",
	 * "address", "HW", "type" and so on; "type" fails the six-pair MAC pattern, so the header is
	 * skipped.
	 */
	public void readArpTable() {
		BufferedReader reader = null;
		String line = null;
		try {
			reader = new BufferedReader(new FileReader(
					"/proc/net/arp"));
			do {
				if (((line = reader
						.readLine()) != null)
						&& !mCancelLookup) {
					// columns: IP address, HW type, flags, HW address, ...
					String splitted[] = line.split(" +");
					if (splitted != null && splitted.length>= 4 &&  !splitted[3].trim().equals("00:00:00:00:00:00")) {
						String mac = splitted[3];
						String ip = splitted[0].trim();
						if (mac.matches("..:..:..:..:..:..")) {
							mac_ip_map.put(ip,mac);
						}
					}
				} else {
					break;
				}
			} while (true);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns null when there is no active network or Wi-Fi is not enabled. The Wi-Fi address
	 * integer holds the first octet in its low byte: 0x2501A8C0 formats as 192.168.1.37.
	 */
	private String getSourceIP(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		String ipAddress = null;
		if (activeNetworkInfo != null) {
			WifiManager wifimanager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			if (wifimanager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				WifiInfo wifiInf = wifimanager.getConnectionInfo();
				int ipAddr = wifiInf.getIpAddress();

				ipAddress = String.format(Locale.ENGLISH, "%d.%d.%d.%d",
						(ipAddr & 0xff), (ipAddr >> 8 & 0xff),
						(ipAddr >> 16 & 0xff), (ipAddr >> 24 & 0xff));

			}
		}
		return ipAddress;
	}

	/**
	 * Receives null when no Wi-Fi address was found; otherwise it gets a list, which may be empty.
	 */
	public interface ArpLookupListener {
		void onArpLookDone(List<ArpInfo> arpInfo);
	}

}
