/*
 * Sends string commands to a remote device over a Bluetooth RFCOMM socket, using the UUID from
 * DeviceInfo. checkEquipment must run first, because it is the only place the adapter field is
 * set. connect then resolves the MAC, opens and connects the socket, and keeps its streams; send
 * writes to the output stream. Each failure in connect ends in close, which clears the socket.
 * isConnect only tests that the socket is non-null, so after such a failure send does nothing.
 */
package com.leo.jg325.communicate;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.leo.jg325.Controler.common.MyLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class BTToolkit implements IToolkit {
	private StringBuffer mOutStringBuffer;
	private Context context = null;
	public DeviceInfo conParam = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private InputStream mmInStream = null;
	private OutputStream mmOutStream = null;
	private BluetoothSocket socket = null;
	private BluetoothDevice device = null;
	/**
	 * Read only when a write fails: if it is set and conParam is known, send calls connect again.
	 */
	private boolean enableAutoCon = false;

	public BTToolkit(Activity context) {
		this.context = context;
	}

	public BTToolkit(Context context) {
		this.context = context;
	}

	@Override
	public void connect(DeviceInfo conParam) {
		String TAG = getClass().getSimpleName();
		MyLog.i(TAG, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd...");
		socket = null;
		this.conParam = conParam;
		try {
			// If checkEquipment has not set the adapter, this call throws; the Throwable is caught
			// and connect ends through close.
			device = mBluetoothAdapter.getRemoteDevice(this.conParam.mac);
			socket = device.createRfcommSocketToServiceRecord(DeviceInfo.BT_UUID);
			
		} catch (Throwable tr) {
			MyLog.i(TAG, "\ufffd\ucce3\ufffd\ufffd" + tr.getMessage() + tr.getStackTrace());
			close();
			return;
		}
		try {
			socket.connect();
		} catch (Throwable tr) {
			MyLog.i(TAG, "\ufffd\ucce3\ufffd\ufffd" + tr.getMessage() + tr.getStackTrace());
			close();
			return;
		}
		// Each failure above returns through close(), which cancels discovery too.
		mBluetoothAdapter.cancelDiscovery();
		InputStream tmpIn;
		OutputStream tmpOut;
		try {
			tmpIn = socket.getInputStream();
			tmpOut = socket.getOutputStream();
		} catch (Throwable tr) {
			MyLog.i(TAG, "\ufffd\ucce3\ufffd\ufffd" + tr.getMessage() + tr.getStackTrace());
			close();
			return;
		}
		mmInStream = tmpIn;
		mmOutStream = tmpOut;
		MyLog.i(TAG, "\ufffd\ufffd\ufffd\u04f3\u0279\ufffd\ufffd\ufffd");
		Toast.makeText(context, "Ready GO ^_^!", Toast.LENGTH_LONG).show();
	}

	@Override
	public void close() {
		if (mBluetoothAdapter != null)
			mBluetoothAdapter.cancelDiscovery();
		try {
			if (socket != null) {
				if (isConnect())
					socket.close();
			}
			socket = null;
		} catch (Throwable tr) {
			MyLog.i(getClass().getSimpleName(), "\ufffd\ucce3\ufffd\ufffd" + tr.getMessage() + tr.getStackTrace());
		}
	}

	@Override
	public DeviceInfo getAddress() {
		return conParam;
	}

	@Override
	public boolean isConnect() {
		if (socket != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean checkEquipment() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (mBluetoothAdapter == null) {
			Toast.makeText(context, "Bluetooth is not available",
					Toast.LENGTH_LONG).show();
			return false;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			Toast.makeText(context, "Bluetooth is not available",
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public void send(int[] command) {

	}

	@Override
	public void reConnect(DeviceInfo conParam) {
		// Closes the current socket first, so connect starts from a cleared socket field.
		close();
		connect(conParam);
	}

	@Override
	public void enableAutoCon(boolean enable) {
		this.enableAutoCon = enable;
	}

	@Override
	public String lock(String str, int k) {
		// Each byte of the default-charset encoding is shifted by k, wrapping within byte range,
		// and its signed decimal value is appended. For example, "AB" with k=1 gives "6667", and a
		// byte of 127 shifted by 1 gives "-128".
		byte[] arr = str.getBytes();
		String okStr = "";
		int len = arr.length;
		for (int i = 0; i < len; i++)
			okStr += (byte) (arr[i] + k);
		return okStr;
	}

	@Override
	public String unlock(String str, int k) {
		// Mirrors lock by subtracting k from each byte and appending the decimal values; for
		// example, "B" with k=1 gives "65".
		byte[] arr = str.getBytes();
		String okStr = "";
		int len = arr.length;
		for (int i = 0; i < len; i++)
			okStr += (byte) (arr[i] - k);
		return okStr;
	}

	private void send(String msg, boolean isVideo) {
		Log.i("BT_CMD", msg);
		if (!isConnect())
			return;
		try {
			if (isVideo)
				msg = lock(msg, Calendar.getInstance().get(Calendar.MINUTE) / 10);
			mmOutStream.write(msg.getBytes());
		} catch (Throwable tr) {
			// A failed write leaves the socket set; reconnecting is attempted only when
			// auto-reconnect is on and an earlier connect stored conParam.
			if ((conParam != null) && enableAutoCon) {
				Toast.makeText(context, "Reconnecting...", Toast.LENGTH_LONG)
						.show();
				connect(conParam);
			}
			MyLog.i(getClass().getSimpleName(), "\ufffd\ucce3\ufffd\ufffd" + tr.getMessage() + tr.getStackTrace());
			tr.printStackTrace();
		}
	}

	@Override
	public void unLockSend(String command) {
		send(command, false);
	}

	@Override
	public void send(String command) {
		// Only non-empty, even-length commands are sent: "0A1B" goes out, while "0A1" is dropped
		// silently. unLockSend skips this check.
		if ((command != null) && (command.length() > 0)
				&& (command.length() % 2 == 0)) {
			send(command, false);
		}
	}

	@Override
	public String read() {
		return null;
	}

}
