/*
 * Declares the transport contract that BTToolkit implements: connecting by DeviceInfo, sending
 * string or int commands, key-shifting strings, and reporting connection state.
 */
package com.leo.jg325.communicate;

import android.content.Context;

public interface IToolkit {
	void connect(DeviceInfo info);

	void close();

	DeviceInfo getAddress();

	boolean isConnect();

	boolean checkEquipment();

	void setContext(Context context);

	Context getContext();

	void send(int[] command);

	void reConnect(DeviceInfo info);

	void enableAutoCon(boolean enable);

	String lock(String data, int key);

	String unlock(String data, int key);
	
	void unLockSend(String command);
	
	// 发送未加密数据
	void send(String command);

	String read();
}
