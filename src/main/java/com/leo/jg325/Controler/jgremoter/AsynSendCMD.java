/*
 * Runs as a daemon thread that sends KEEP_ALIVE while the toolkit reports a connection, then
 * sleeps for period milliseconds. destroy interrupts the sleep so the loop ends promptly.
 */
package com.leo.jg325.Controler.jgremoter;

import com.leo.jg325.communicate.IToolkit;

/**
 * Heartbeat: sends a keep-alive through the toolkit every period until destroyed.
 */
public class AsynSendCMD extends Thread {
	public static final String KEEP_ALIVE = "KA";
	private final IToolkit rc;
	private final int period;
	private volatile boolean isRun = true;

	public AsynSendCMD(IToolkit rc, int period) {
		super("heartbeat");
		setDaemon(true);
		this.rc = rc;
		this.period = period;
	}

	@Override
	public void run() {
		while (isRun) {
			if (rc != null && rc.isConnect())
				rc.send(KEEP_ALIVE);
			try {
				Thread.sleep(period);
			} catch (InterruptedException e) {
				break;
			}
		}
		// Also cleared when an interrupt ends the loop, so isRun reports false afterwards.
		isRun = false;
	}

	public boolean isRun() {
		return isRun;
	}

	public void destroy() {
		isRun = false;
		interrupt();
	}
}
