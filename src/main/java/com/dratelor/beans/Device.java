/*
 * Holds one camera's connection details and owns its channels. The constructor creates all the
 * channels up front and links each one back to this device. The other fields are plain mutable
 * values.
 */
package com.dratelor.beans;

import java.util.ArrayList;

/**
 * A camera device: its address, cloud number (group + number), account and channels.
 */
public class Device {
	private String ip;
	private int port;
	private String gid;
	private int no;
	private String user;
	private String pwd;
	private int type;
	private boolean isJFH;
	private boolean is05;
	private ArrayList<Channel> channelList = new ArrayList<Channel>();

	/** Channels get window indexes 0.. and channel numbers 1... */
	public Device(String ip, int port, String gid, int no, String user, String pwd, int channelCount) {
		this.ip = ip;
		this.port = port;
		this.gid = gid;
		this.no = no;
		this.user = user;
		this.pwd = pwd;
		// With channelCount 4 this builds index/channel pairs 0/1, 1/2, 2/3 and 3/4. A count of
		// zero or less leaves the list empty.
		for (int i = 0; i < channelCount; i++) {
			Channel channel = new Channel(i, i + 1);
			channel.setParent(this);
			channelList.add(channel);
		}
	}

	/**
	 * Plain string concatenation, so gid "AB" and no 123 give "AB123", and a null gid gives
	 * "null123".
	 */
	public String getFullNo() {
		return gid + no;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public int getNo() {
		return no;
	}

	public void setNo(int no) {
		this.no = no;
	}

	public String getUser() {
		return user;
	}

	public String getPwd() {
		return pwd;
	}

	/**
	 * Returns the live list, so a caller that adds or removes channels changes the device itself.
	 */
	public ArrayList<Channel> getChannelList() {
		return channelList;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isJFH() {
		return isJFH;
	}

	public void setJFH(boolean isJFH) {
		this.isJFH = isJFH;
	}

	public boolean is05() {
		return is05;
	}

	public void set05(boolean is05) {
		this.is05 = is05;
	}
}
