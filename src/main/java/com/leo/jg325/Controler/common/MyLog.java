/*
 * Forwards info messages unchanged to Android's Log.i.
 */
package com.leo.jg325.Controler.common;

import android.util.Log;

public class MyLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
