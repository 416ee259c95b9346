/*
 * Shows a device's MJPEG camera feed and holds the socket link used for remote-control commands.
 * initVideo opens an HTTP stream on port 8196 of CommonHelper.DEVICE_IP and starts a
 * ReadDataThread, which decodes frames into curBm and curBm2 while isPlay is true. Commands go
 * through rc, a SockToolkit, alongside an optional AsynSendCMD heartbeat built on rc with a 1000
 * interval. pauseRemoteControl and resumeRemoteControl stop and restart the stream and the link
 * together, and releaseRc also ends the heartbeat.
 */
package com.leo.jg325.Controler.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.leo.jg325.Controler.jgremoter.AsynSendCMD;
import com.leo.jg325.communicate.DeviceInfo;
import com.leo.jg325.communicate.IToolkit;
import com.leo.jg325.communicate.MjpegInputStream;
import com.leo.jg325.communicate.SockToolkit;

import java.io.IOException;

public class RCBaseImageView extends BaseImageView {
	protected ReadDataThread readThread;
	protected static final float SensitivityValue = 3f;
	
	public RCBaseImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RCBaseImageView(Context context) {
		super(context);
	}

	protected IToolkit rc = null;
	protected float ix;
	protected float iy;
	protected float iz;

	public void connectLEDON() {}

	public void connectLEDOFF() {}

	public void controlByGSensor(float x, float y, float z) {}

	protected boolean isEnabelGsensor = false;
	

	protected void initVideo() {
		if (!CommonHelper.isConnectDevice(getContext()))
			return;
		String cameraURL = "http://" + CommonHelper.DEVICE_IP + ":8196";
		mIn = MjpegInputStream.read(cameraURL);
		// A null stream means the camera could not be reached, so the handler gets a message with
		// what 1 and the error text, and no thread starts.
		if (mIn == null) {
			contextHandler.sendMessage(contextHandler.obtainMessage(1, "Can't connect camara!"));
			return;
		}
		readThread = new ReadDataThread();
		readThread.start();
	}

	// 不断读取数据
	protected class ReadDataThread extends Thread {
		// The stream this thread was started for; a later initVideo gives the next thread its own.
		private final MjpegInputStream in = mIn;

		@Override
		public void run() {
			// isPlay is volatile, so a false set by pauseRemoteControl or releaseRc is seen on the
			// next pass.
			while (isPlay) {
				try {
					curBm = in.readMjpegFrame();
					// A null frame still clears curBm but leaves curBm2 holding the previous copy.
					if (curBm != null)
						curBm2 = Bitmap.createBitmap(curBm);
				} catch (IOException e) {
					// The stream is closed or broken: every further read would fail too.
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
		mIn = null;
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
	}

	private boolean doCreateRc() {
		if (rc != null && rc.isConnect()) {
			rc.close();
			rc = null;
		}
		rc = new SockToolkit(getContext());
		return rc != null;
	}

	private AsynSendCMD checkLiveThread = null;

	private boolean runCheck() {
		if (checkLiveThread != null && checkLiveThread.isRun()){
			checkLiveThread.destroy();
			checkLiveThread = null;
		}
		// heartbeat check every second
		checkLiveThread = new AsynSendCMD(rc, 1000);
		// Priority 7 is above Thread.NORM_PRIORITY, which is 5.
		checkLiveThread.setPriority(7);
		checkLiveThread.start();
		return checkLiveThread.isRun();
	}

	protected DeviceInfo devRc = new DeviceInfo(CommonHelper.DEVICE_IP, "8150", "8196", "7070");

	public boolean doConnectRc(DeviceInfo devRc) {
		// The toolkit is always rebuilt, dropping any existing link, before it connects to devRc
		// or, when that is null, to the default field.
		doCreateRc();
		if (devRc == null)
			devRc = this.devRc;
		if (rc != null && devRc != null)
			rc.connect(devRc);
		return rc.isConnect();
	}

	public boolean pauseChecking() {
		if (checkLiveThread == null)
			return true;
		// The reference is kept, and resumeChecing starts a fresh AsynSendCMD through runCheck.
		if (checkLiveThread.isRun())
			checkLiveThread.destroy();
		return true;
	}

	public boolean resumeChecing() {
		return runCheck();
	}

	public boolean pauseRemoteControl() {
		// Clearing isPlay and closing the stream end the read loop.
		isPlay = false;
		closeVideo();
		if (rc == null){
			return true;
		}
		if (rc.isConnect()){
			rc.close() ;
		}
		rc = null;
		return true;
	}

	/**
	 * This reconnects to the default devRc, not to one passed earlier to doConnectRc.
	 */
	public boolean resumeRemoteControl() {
		if (rc == null) 
				doCreateRc();
		if (!rc.isConnect())
			rc.connect(devRc);
		// isPlay must be true before initVideo starts the thread, or the thread's loop exits at
		// once.
		isPlay = true;
		initVideo();
		return rc.isConnect();
	}

	protected boolean isEnableControl = true;
	protected volatile boolean isPlay = true;
	public Handler contextHandler = null;
	protected MjpegInputStream mIn = null;

	Bitmap curBm = null;
	Bitmap curBm2 = null;

	public void releaseRc() {
		if (rc != null)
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
		if (rc != null)
			rc.send(cmd);
	}

	public void sendCMD(int[] cmd) {
		if (rc != null) {
			// Only four-element arrays are logged and sent: {2, 0, 0x1f, 10} logs "HCMD:2 0 1f 10"
			// and goes out, while a negative cmd[1], or a zero in cmd[2] or cmd[3], is dropped
			// silently.
			if (cmd != null && cmd.length == 4)
				Log.i("HCMD", String.format("HCMD:%d %d %x %d", cmd[0], cmd[1],
						cmd[2], cmd[3]));
			if (cmd != null && cmd.length == 4 && cmd[1] >= 0 && cmd[2] > 0
					&& cmd[3] > 0)
				rc.send(cmd);
		}
	}

}
