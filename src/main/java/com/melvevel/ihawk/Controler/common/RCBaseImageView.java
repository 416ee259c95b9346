/*
 * Drives a remote device over two channels: a socket command link held in rc, and an MJPEG camera
 * stream that a background thread reads into curBm, keeping a copy in curBm2. resumeRemoteControl
 * connects the link, sets isPlay and starts the stream. pauseRemoteControl and releaseRc clear
 * isPlay, close the stream and drop the link, and releaseRc also stops the liveness-check thread.
 * isPlay is volatile and is polled by the reader thread while the UI side changes it.
 */
package com.melvevel.ihawk.Controler.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.leo.jg325.Controler.common.BaseImageView;
import com.leo.jg325.Controler.common.CommonHelper;
import com.leo.jg325.Controler.jgremoter.AsynSendCMD;
import com.melvevel.ihawk.Controler.jgremoter.ControlPage;
import com.leo.jg325.communicate.DeviceInfo;
import com.leo.jg325.communicate.IToolkit;
import com.leo.jg325.communicate.MjpegInputStream;
import com.leo.jg325.communicate.SockToolkit;

import java.io.IOException;

import p2p.tran.network.CameraManager;

public class RCBaseImageView extends BaseImageView {
	protected ReadDataThread readThread;
	protected IToolkit rc = null;
	private AsynSendCMD checkLiveThread = null;
	/**
	 * Default target used by doConnectRc when it is passed null, and always used by
	 * resumeRemoteControl.
	 */
	protected DeviceInfo devRc = new DeviceInfo(CommonHelper.DEVICE_IP, "8150", "8196",
			"7070");
	protected static final float SensitivityValue = 2;
	protected float ix, iy, iz;
	public boolean isEnabelGsensor = false;
	public boolean isEnableControl = false;

	public volatile boolean isPlay = true;
	public Handler contextHandler = null;

	public RCBaseImageView(Context context) {
		super(context);
	}

	public RCBaseImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected MjpegInputStream mIn = null;
	Bitmap curBm = null;
	Bitmap curBm2 = null; // curBm2 保存最近读取一帧的副本

	protected class ReadDataThread extends Thread
	{
		// The stream this thread was started for; a later initVideo gives the next thread its own.
		private final MjpegInputStream in = mIn;

		@Override
		public void run() {
			// Loops until isPlay is cleared or a read fails, when the stream is closed or broken.
			while (isPlay) {
				try {
					curBm = in.readMjpegFrame();
					if (curBm != null) {
						// curBm2 only changes on a non-null frame, so it keeps the last good
						// frame.
						curBm2 = Bitmap.createBitmap(curBm);
					}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}

			}
		}

	}

	/** Closes the camera stream, which ends its read thread. */
	private void closeVideo() {
		if (mIn == null)
			return;
		try {
			mIn.close();
		} catch (IOException e) {
		}
		// Clearing mIn makes a second call a no-op.
		mIn = null;
	}

	protected void initVideo() {
		// With no device connection nothing starts and readThread is left as it was.
		if (!CommonHelper.isConnectDevice(getContext()))
			return;
		String cameraURL = "http://" + CommonHelper.DEVICE_IP + ":8196";
		mIn = MjpegInputStream.read(cameraURL);
		if (mIn == null) {
			// Reports failure as message what=1, so contextHandler must be set before this runs.
			contextHandler.sendMessage(contextHandler.obtainMessage(
					1, "Can't connect camara!"));
			return;
		}

		// The new thread captures mIn when it is constructed, so mIn must be assigned before this
		// line.
		readThread = new ReadDataThread();
		readThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
	}

	private boolean doCreateRc() {
		// An old link is closed only while connected, then rc is always replaced, so this returns
		// true unless construction throws.
		if (null != rc)
			if (rc.isConnect()) {
				rc.close();
				rc = null;
			}
		rc = new SockToolkit(getContext());

		return (rc == null) ? false : true;
	}

	private boolean runCheck() {
		// Only a running checker is destroyed; a new one polling rc with 1000 always replaces it.
		if (checkLiveThread != null && checkLiveThread.isRun()) {
			checkLiveThread.destroy();
			checkLiveThread = null;
		}
		checkLiveThread = new AsynSendCMD(rc, 1000);
		checkLiveThread.setPriority(7);
		checkLiveThread.start();

		return checkLiveThread.isRun();
	}

	public boolean doConnectRc(DeviceInfo dev) {
		doCreateRc();

		if (dev == null) {
			dev = this.devRc;
		}

		if (rc != null && dev != null) {
			rc.connect(dev);
		}

		// rc is non-null after doCreateRc, so this reports the connect result.
		return rc.isConnect();
	}

	public boolean pauseChecking() {
		if (checkLiveThread == null) {
			return true;
		}
		// The reference is kept, and resumeChecing later replaces it through runCheck.
		if (checkLiveThread.isRun())
			checkLiveThread.destroy();
		return true;
	}

	public boolean resumeChecing() {
		return runCheck();
	}

	public boolean pauseRemoteControl() {
		// Cleared before closing, so the reader exits either on the flag or on the failed read.
		isPlay = false;
		closeVideo();
		if (rc == null)
			return true;
		if (rc.isConnect())
			rc.close();
		rc = null;

		return true;
	}

	public boolean resumeRemoteControl() {
		if (this.rc == null) {
			doCreateRc();
		}
		// Reconnects with devRc only when the link is down.
		if (!rc.isConnect()) {
			rc.connect(devRc);
		}
		isPlay = true;
		initVideo();
		return rc.isConnect();
	}

	public void releaseRc() {
		if (null != rc)
			rc.close();

		if (checkLiveThread != null && checkLiveThread.isRun())
			checkLiveThread.destroy();

		isPlay = false;
		closeVideo();
		rc = null;
		checkLiveThread = null;

		readThread = null;

		System.gc();
	}

	public void sendCMD(String cmd) {
		if (rc != null) {
			rc.send(cmd);
		}

		// Sent through CameraManager even when rc is null.
		CameraManager.SendCameraCMD(ControlPage.cameraID, 20080, 20081, cmd.getBytes(), cmd.length());
	}

	public void sendCMD(int[] cmd) {
		if (rc != null) {
			if (cmd == null || cmd.length != 4)
				return;
			Log.i("HCMD", String.format("HCMD:%d %d %x %d", cmd[0], cmd[1],
					cmd[2], cmd[3]));
			// Commands are logged before this check. For example {0,0,5,1} is sent, while
			// {0,-1,5,1} or {0,0,0,1} is dropped; cmd[0] is not checked.
			if (cmd[1] < 0 || cmd[2] <= 0 || cmd[3] <= 0)
				return;
			rc.send(cmd);
		}
	}

	public void connectLEDON() {
	}

	public void connectLEDOFF() {
	}

	public void controlByGSensor(float x, float y, float z) {

	}
}
