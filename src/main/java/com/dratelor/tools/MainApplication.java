package com.dratelor.tools;

import android.app.Application;

import com.dratelor.demo.BaseActivity;

/**
 * The application. The SDK calls onJniNotify with each event; it goes to the page in front.
 */
public class MainApplication extends Application {
	public boolean isShutdown = false;
	/** Set when a page opens the review screen, so coming back is not a fresh start. */
	public boolean isInterLeave = false;
	private BaseActivity currentActivity;

	public synchronized void setCurrentActivity(BaseActivity activity) {
		currentActivity = activity;
	}

	public synchronized void removeActivity(BaseActivity activity) {
		if (currentActivity == activity)
			currentActivity = null;
	}

	/** Called by the SDK, from its own threads. */
	public void onJniNotify(int what, int arg1, int arg2, Object obj) {
		BaseActivity activity;
		synchronized (this) {
			activity = currentActivity;
		}
		if (activity != null && !isShutdown)
			activity.onNotify(what, arg1, arg2, obj);
	}

	/** Drops the page that received callbacks; nothing is delivered after this. */
	public void close() {
		setCurrentActivity(null);
	}
}
