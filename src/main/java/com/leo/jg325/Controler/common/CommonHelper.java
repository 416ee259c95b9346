/*
 * Static helpers for an Android app that talks to a device over Wi-Fi: posting form-encoded
 * commands with a user name and password, checking the Wi-Fi address, connectivity and
 * reachability by ping, and building timestamp names for recorded media. No per-call state is
 * kept; the shared values are the static strings, with the post address fixed from DEVICE_IP when
 * the class loads. sendHttpPost and pingHost block until the exchange or the ping ends.
 */
package com.leo.jg325.Controler.common;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CommonHelper {
	/**
	 * Form-encoded request bodies for sendHttpPost, where '+' encodes a space and %2F a slash.
	 */
	private static String SYSCMD_HD_VIDEO_PARAM = "sysCmd=flash+set+UVC_RESOLUTION+640x480&apply=Apply&submit-url=%2Fsyscmd.htm";
	private static String SYSCMD_ST_VIDEO_PARAM = "sysCmd=flash+set+UVC_RESOLUTION+320x240&apply=Apply&submit-url=%2Fsyscmd.htm";
	private static String SYSCMD_KILL_ALL_PARAM = "sysCmd=killall+uvc_stream&apply=Apply&submit-url=%2Fsyscmd.htm";
	public static String SYSCMD_RESET_BUG = "";
	private static String SYSCMD_REFRESH_ALL_PARAM = "";
	private static String SYSCMD_REBOOT_PARAM = "sysCmd=reboot&apply=Apply&submit-url=%2Fsyscmd.htm";
	private static String CREDENTIALS_USER = "YOUR_USERNAME";
	private static String CREDENTIALS_PASS = "YOUR_PASSWORD";
	/** The car's address; the system property ihawk.device.ip points runs and tests elsewhere. */
	public static final String DEVICE_IP = System.getProperty("ihawk.device.ip", "10.10.1.1");
	/**
	 * Built once at class load, so the ihawk.device.ip property must be set before CommonHelper is
	 * first used; later changes to the property are not seen.
	 */
	private static String POST_HTTP_ADDRESS = "http://" + DEVICE_IP + "/boafrm/formSysCmd";

	// results of a ping check
	public static String FAL = "failed";
	public static String SUC = "success";

	/**
	 * True only for what Integer.parseInt accepts: an optional sign and decimal digits within int
	 * range, so "2147483648", "1.5" and null give false.
	 */
	public static boolean isInteger(String input) {
		try {
			Integer.parseInt(input);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static void openEX(String path) {
	}
	
	public static String setVGA(){
		return "";
	}
	
	public static String setQVGA(){
		return "";
	}

	/**
	 * Reports the outcome as a string: empty on HTTP 200, "Failed" on any other status, and
	 * "Failed" plus the exception message on any error. The response body is only logged, never
	 * returned.
	 */
	public static String sendHttpPost(String param) {
		// set header and address http post
		HttpPost httppost = new HttpPost(POST_HTTP_ADDRESS);
		// A new client per call; the finally block shuts its connection manager down on every
		// path, early returns included.
		DefaultHttpClient dHttpClient = new DefaultHttpClient();

		try {
			StringEntity stringEntity = new StringEntity(param);
			httppost.setEntity(stringEntity);

			// set user pass for reques, then execute
			UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
					CREDENTIALS_USER, CREDENTIALS_PASS);
			dHttpClient.getCredentialsProvider().setCredentials(
					AuthScope.ANY, credentials);

			HttpResponse response = dHttpClient.execute(httppost);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return "Failed";
			}

			// get content
			String resultMsg = EntityUtils.toString(response.getEntity());
			Log.i("HTML POST", resultMsg);
		} catch (Exception e) {
			return "Failed" + e.getMessage();
		} finally {
			dHttpClient.getConnectionManager().shutdown();
		}
		return "";
	}

	/*
	 * Get IP addess
	 */
	public static String getLocalIpAddress(Context mContx) {

		// Turns Wi-Fi on as a side effect if it is off; the address read straight after may still
		// be 0, which intToIp renders as four zero parts.
		WifiManager wifiManager = (WifiManager) mContx
				.getSystemService(Context.WIFI_SERVICE);

		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}

		int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
		String ip = intToIp(ipAddress);
		Log.i("ipaddress", ip);
		return ip;
	}

	/*
	 * convert address from int to string
	 */
	private static String intToIp(int i) {
		// WifiInfo keeps the first address part in the lowest byte, so bytes are read lowest
		// first: bytes 1, 2, 3, 4 from low to high give parts 1, 2, 3, 4 in that order. The top
		// byte is masked too, since >> keeps the sign and a byte of 200 would come out negative.
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	/*
	 * return name file of video recordding
	 */
	public static String getVideoName() {
		// Underscores replace colons so the result works as a file name; no extension is added,
		// unlike getPhotoName.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
		return sdf.format(new Date());
	}

	/*
	 * return name of photo file
	 */
	public static String getPhotoName() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
		// Two calls within the same second return the same name.
		return sdf.format(new Date()) + ".jpeg";
	}

	/*
	 * check current ap connected
	 */
	public static boolean isConnectDevice(Context mContx) {
		// Decides from the phone's own address prefix without contacting the device, and inherits
		// getLocalIpAddress turning Wi-Fi on.
		String ip = CommonHelper.getLocalIpAddress(mContx);
		if (ip.startsWith("10.10.1."))
			return true;
		return false;
	}

	/*
	 * check current network support
	 */
	public static boolean isConnectInternet(Context mContx) {
		ConnectivityManager cm = (ConnectivityManager) mContx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isAvailable()) {
			return true;
		} else
			return false;
	}

	/*
	 * check ip has active
	 */
	public static String pingHost(String ip) {
		Runtime runtime = Runtime.getRuntime();
		try {
			// One echo request with a 10-second deadline; exit value 0 means a reply arrived.
			Process mIpAddrProcess = runtime.exec("ping -c 1 -w 10 " + ip);
			int mExitValue = mIpAddrProcess.waitFor();
			if (mExitValue == 0) {
				return SUC;
			} else {
				return FAL;
			}
		} catch (InterruptedException ignore) {
			// Restores the interrupt flag for callers, then falls through to report failure, as an
			// exec failure does.
			Thread.currentThread().interrupt();
		} catch (IOException e) {
		}
		return FAL;
	}

	/**
	 * Unlike isConnectInternet, true when any network is connected, not only the active one.
	 */
	public static boolean isNetworkAvailable(Activity activity) {
		Context context = activity.getApplicationContext();
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		} else {
			NetworkInfo[] networkInfo = connectivityManager
					.getAllNetworkInfo();
			if (networkInfo != null) {
				for (int i = 0; i < networkInfo.length; i++) {
					if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
