/*
 * Holds one remote video record's channel, date, disk and kind as public strings, all starting
 * empty rather than null.
 */
package com.dratelor.beans;

/**
 * 
 * 远程视频对象
 * 
 */
public class RemoteVideo {

	/** 通道 */
	public String remoteChannel;
	/** 日期 */
	public String remoteDate;
	/** 磁域 */
	public String remoteDisk;
	/** 类型 */
	public String remoteKind;

	public RemoteVideo() {
		remoteChannel = "";
		remoteDate = "";
		remoteDisk = "";
		remoteKind = "";
	}
}
