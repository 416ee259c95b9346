package com.leo.jg325.Controler.jgremoter;

/**
 * A car command and how long, in milliseconds, it is held.
 */
public class CMDAction {
	public String cmd;
	public long duration;

	public CMDAction(String cmd, long duration) {
		this.cmd = cmd;
		this.duration = duration;
	}
}
