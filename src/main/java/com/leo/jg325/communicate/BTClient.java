package com.leo.jg325.communicate;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * 连接对方蓝牙服务
 * */
public class BTClient extends Thread {
	private final BluetoothDevice device;
	private final BluetoothSocket socket;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * If creating the RFCOMM socket throws, the error is swallowed and socket stays null; run and
	 * cancel then do nothing.
	 */
	public BTClient(BluetoothAdapter adapter, DeviceInfo conParam) {
		BluetoothSocket tmp=null;
		this.mBluetoothAdapter = adapter;
		// 通过BluetoothDevice建立一个BluetoothSocket
		this.device = adapter.getRemoteDevice(conParam.mac);
		try {
			tmp=this.device.createRfcommSocketToServiceRecord(DeviceInfo.BT_UUID);
		} catch (IOException e) {
		}
		this.socket=tmp;
	}

	@Override
	public void run() {
		// 连接设备之前应该取消搜索蓝牙,可应对资源的浪费，直接进行下一步
		mBluetoothAdapter.cancelDiscovery();
		if (socket == null)
			return;
		try {
			// Blocks this thread until connected or failed; on failure the socket is closed and
			// the thread ends.
			socket.connect(); // 建立Socket连接
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException e2) {
			}
			return;
		}
	}
	/**
	 * Closing the socket from another thread ends a connect() still blocking in run().
	 */
	public void cancel(){
		if (socket == null)
			return;
		try {
			this.socket.close();
		} catch (IOException e) {
		}
	}

}
