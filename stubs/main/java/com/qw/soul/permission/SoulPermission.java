/*
 * Stand-in for SoulPermission (com.qw:soulpermission, not served by the registry). Like the real
 * library it needs no init call: it finds the application itself and follows the activities.
 * A permission already held is reported at once; otherwise it is requested from the activity in
 * front through Android's own requestPermissions, and when that activity comes back to the front
 * (the system dialog has closed) the listener gets the answer Android then gives.
 */
package com.qw.soul.permission;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.qw.soul.permission.bean.Permission;
import com.qw.soul.permission.callbcak.CheckRequestPermissionListener;

import java.util.ArrayList;
import java.util.List;

public class SoulPermission {
	private static SoulPermission instance;
	private final Application app;
	private Activity resumed;
	private final List<Request> pending = new ArrayList<Request>();

	private static class Request {
		final String permission;
		final CheckRequestPermissionListener listener;
		Activity askedFrom;

		Request(String permission, CheckRequestPermissionListener listener) {
			this.permission = permission;
			this.listener = listener;
		}
	}

	public static synchronized SoulPermission getInstance() {
		if (instance == null || instance.app != currentApplication())
			instance = new SoulPermission(currentApplication());
		return instance;
	}

	private static Application currentApplication() {
		try {
			return (Application) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException("no application", e);
		}
	}

	private SoulPermission(Application app) {
		this.app = app;
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity activity) {
				resumed = activity;
				for (Request r : new ArrayList<Request>(pending)) {
					if (r.askedFrom == null)
						ask(r, activity);
					else if (r.askedFrom == activity)
						answer(r);
				}
			}

			public void onActivityPaused(Activity activity) {
				if (resumed == activity)
					resumed = null;
			}

			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	public boolean isGranted(String permission) {
		return app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public void checkAndRequestPermission(String permission, CheckRequestPermissionListener listener) {
		Request r = new Request(permission, listener);
		if (isGranted(permission)) {
			answer(r);
			return;
		}
		pending.add(r);
		if (resumed != null)
			ask(r, resumed);
	}

	private void ask(Request r, Activity activity) {
		r.askedFrom = activity;
		activity.requestPermissions(new String[] { r.permission }, 0x50);
	}

	private void answer(Request r) {
		pending.remove(r);
		int result = app.checkSelfPermission(r.permission);
		if (result == PackageManager.PERMISSION_GRANTED)
			r.listener.onPermissionOk(new Permission(r.permission, result));
		else
			r.listener.onPermissionDenied(new Permission(r.permission, result));
	}
}
