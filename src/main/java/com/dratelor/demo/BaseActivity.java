package com.dratelor.demo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.dratelor.tools.MainApplication;

/**
 * Base of the SDK's pages: settings, then views, on create; settings saved, then resources freed,
 * on destroy. The page in front receives the SDK's callbacks through onNotify, and messages sent to
 * handler arrive in onHandler on the main thread.
 */
public abstract class BaseActivity extends Activity {
	private ProgressDialog progressDialog;

	protected Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			onHandler(msg.what, msg.arg1, msg.arg2, msg.obj);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((MainApplication) getApplication()).setCurrentActivity(this);
		initSettings();
		initUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
		((MainApplication) getApplication()).setCurrentActivity(this);
	}

	@Override
	protected void onDestroy() {
		saveSettings();
		freeMe();
		((MainApplication) getApplication()).removeActivity(this);
		super.onDestroy();
	}

	protected abstract void initSettings();

	protected abstract void initUi();

	protected abstract void saveSettings();

	protected abstract void freeMe();

	/** An SDK callback; it may come on any thread. */
	public abstract void onNotify(int what, int arg1, int arg2, Object obj);

	public abstract void onHandler(int what, int arg1, int arg2, Object obj);

	public void showTextToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showTextToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void createDialog(String message, boolean cancelable) {
		if (progressDialog == null)
			progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(cancelable);
		if (!isFinishing())
			progressDialog.show();
	}

	public void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
}
