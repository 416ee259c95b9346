/*
 * Keeps only the system WifiManager, fetched through the application context; the context passed
 * in is not stored.
 */
package com.dratelor.tools;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * The phone's Wi-Fi.
 */
public class WifiAdmin {
	private WifiManager wifiManager;

	public WifiAdmin(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
}
