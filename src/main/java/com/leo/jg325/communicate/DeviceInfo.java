/*
 * Holds one device's connection details: a MAC for Bluetooth, an IP with its ports for network
 * links, and the shared RFCOMM service UUID.
 */
package com.leo.jg325.communicate;

import java.util.UUID;

public class DeviceInfo {
	public String ip = null;
	public String audioPort = null;
	public String videoPort = null;
	public String mac = null;
	public String port = null;
	public String name=null;
	public final static UUID BT_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public DeviceInfo(String ip, String port, String videoPort,
			String audioPort) {
		this.ip = ip;
		this.port = port;
		this.videoPort = videoPort;
		this.audioPort = audioPort;
	}

	public DeviceInfo() {
	}
}
