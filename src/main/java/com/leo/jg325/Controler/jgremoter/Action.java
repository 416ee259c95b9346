package com.leo.jg325.Controler.jgremoter;

import java.util.Calendar;

/**
 * One command of a recorded drive: when it started, and when the next one took over.
 */
public class Action {
	public String cmd;
	public Calendar startTime;
	public Calendar otherStartTime = null;

	public Action(String cmd, Calendar startTime) {
		this.cmd = cmd;
		this.startTime = startTime;
	}
}
