package com.leo.jg325.communicate;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.leo.jg325.Controler.common.MyLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * IToolkit over a TCP socket to the car's control port (DeviceInfo.ip:port).
 */
public class SockToolkit implements IToolkit {
	private static final int CONNECT_TIMEOUT = 3000;
	private Context context;
	private DeviceInfo conParam = null;
	private Socket socket = null;
	private InputStream in = null;
	private OutputStream out = null;
	private boolean enableAutoCon = false;
	/** Why the last connect failed; empty after a good one. */
	public String errorMessage = "";

	public SockToolkit(Context context) {
		this.context = context;
	}

	@Override
	public void connect(DeviceInfo info) {
		close();
		conParam = info;
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(info.ip, Integer.parseInt(info.port)), CONNECT_TIMEOUT);
			in = s.getInputStream();
			out = s.getOutputStream();
			socket = s;
			errorMessage = "";
		} catch (Exception e) {
			errorMessage = "Can't connect " + info.ip + ":" + info.port + " (" + e.getMessage() + ")";
			MyLog.i(getClass().getSimpleName(), errorMessage);
			try {
				s.close();
			} catch (Exception e2) {
			}
		}
	}

	@Override
	public synchronized void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
		}
		socket = null;
		in = null;
		out = null;
	}

	@Override
	public DeviceInfo getAddress() {
		return conParam;
	}

	@Override
	public boolean isConnect() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	/** The car is reached over Wi-Fi, so Wi-Fi must be on. */
	@Override
	public boolean checkEquipment() {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi != null && wifi.isWifiEnabled();
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public Context getContext() {
		return context;
	}

	/** Each value goes out as one byte. */
	@Override
	public void send(int[] command) {
		if (command == null)
			return;
		byte[] data = new byte[command.length];
		for (int i = 0; i < command.length; i++)
			data[i] = (byte) command[i];
		write(data);
	}

	@Override
	public void reConnect(DeviceInfo info) {
		close();
		connect(info);
	}

	@Override
	public void enableAutoCon(boolean enable) {
		enableAutoCon = enable;
	}

	/** The same cipher as the Bluetooth link. */
	@Override
	public String lock(String data, int key) {
		return new BTToolkit(context).lock(data, key);
	}

	@Override
	public String unlock(String data, int key) {
		return new BTToolkit(context).unlock(data, key);
	}

	@Override
	public void unLockSend(String command) {
		if (command != null)
			write(command.getBytes());
	}

	/** Null, empty and odd-length commands are dropped, as on the Bluetooth link. */
	@Override
	public void send(String command) {
		if ((command != null) && (command.length() > 0) && (command.length() % 2 == 0))
			write(command.getBytes());
	}

	private synchronized void write(byte[] data) {
		if (!isConnect())
			return;
		try {
			out.write(data);
			out.flush();
		} catch (Exception e) {
			MyLog.i(getClass().getSimpleName(), "send failed: " + e.getMessage());
			close();
			if (conParam != null && enableAutoCon)
				connect(conParam);
		}
	}

	/** What the car has sent since the last read, or null when nothing came. */
	@Override
	public String read() {
		try {
			if (isConnect() && in.available() > 0) {
				byte[] buf = new byte[in.available()];
				int n = in.read(buf);
				return n > 0 ? new String(buf, 0, n) : null;
			}
		} catch (Exception e) {
		}
		return null;
	}
}
