package com.melvevel.ihawk.Controler.common;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.leo.jg325.Controler.common.CommonHelper;
import com.leo.jg325.Controler.common.ImageButton;
import com.leo.jg325.Controler.common.ScaleSizeF;
import com.melvevel.ihawk.Controler.jgremoter.FHControlPage;
import com.melvevel.ihawk.hd.R;
import com.melvevel.ihawk.referenceR.SiJieCMD;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The flight controls drawn over the video: two sticks (left: throttle up/down, rudder
 * left/right; right: elevator and aileron), trims, the flight flags, and the page's buttons. The
 * frame is kept in a SiJieCMD and sent to the aircraft by sendCMDTask while isPlay.
 */
public class FHAircraftControlView extends RCBaseImageView {
	/** Frame period of sendCMDTask, in milliseconds. */
	public static final int SEND_PERIOD = 50;
	public FHControlPage parent;
	public SiJieCMD cmd = new SiJieCMD();
	public Timer sendCMDTask;
	private String productID;
	/** Stick values before trims, 0..0xFF around 0x80. */
	private int ail = 0x80, ele = 0x80, thr = 0, rudd = 0x80;
	/** Frames left before a pulsed flag (take-off/land, stop, flip) is cleared. */
	private int motoFrames, stopFrames, flipFrames;

	public FHAircraftControlView(Context context) {
		super(context);
		init(context);
	}

	public FHAircraftControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		parent = (FHControlPage) context;
		sendCMDTask = new Timer("fh-send");
		sendCMDTask.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (isPlay && parent.connectChannel != null && parent.connectChannel.isConnected())
					parent.sendCMD(nextFrame());
			}
		}, SEND_PERIOD, SEND_PERIOD);
	}

	/** The page is gone (Back cancels the timer first; a page finished otherwise does not). */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (sendCMDTask != null)
			sendCMDTask.cancel();
	}

	/** The frame to send now; a pulsed flag is cleared once it has gone out sendTimes times. */
	synchronized byte[] nextFrame() {
		byte[] frame = cmd.cmd.clone();
		if (motoFrames > 0 && --motoFrames == 0)
			cmd.resetMoto();
		if (stopFrames > 0 && --stopFrames == 0)
			cmd.resetEmergencyStop();
		if (flipFrames > 0 && --flipFrames == 0)
			cmd.setFangun(false);
		return frame;
	}

	/**
	 * Products named on the select page hold their altitude and centre the throttle (the plane's
	 * idle frame); the numbered ones keep the throttle down.
	 */
	public synchronized void setProductID(String productID) {
		this.productID = productID;
		cmd.reset(isPlane());
		thr = isPlane() ? 0x80 : 0;
	}

	private boolean isPlane() {
		return productID != null && !CommonHelper.isInteger(productID);
	}

	@Override
	protected void doBeforeLoadImage(int w, int h) {
		super.doBeforeLoadImage(w, h);
		String[] top = { "photo", "video", "review", "vr", "ctrl", "gsensor", "trun_round", "datarate", "audio",
				"voice" };
		int[][] art = { { R.drawable.btn_phto, R.drawable.btn_phto, 0 },
				{ R.drawable.btn_videoing, R.drawable.btn_video, 1 }, { R.drawable.btn_review, R.drawable.btn_review, 0 },
				{ R.drawable.fh_vr_on, R.drawable.fh_vr, 1 }, { R.drawable.btn_on, R.drawable.btn_off, 1 },
				{ R.drawable.btn_gsensoring, R.drawable.btn_gsensor, 1 },
				{ R.drawable.btn_round_screen, R.drawable.btn_round_screen, 0 },
				{ R.drawable.btn_datarate, R.drawable.btn_datarate, 0 }, { R.drawable.btn_audio, R.drawable.btn_audio_off, 1 },
				{ R.drawable.btn_speak, R.drawable.btn_speak, 1 } };
		for (int i = 0; i < top.length; i++)
			add(art[i][0], art[i][1], top[i], 0.02f + i * 0.098f, 0.031f, art[i][2]);
		add(R.drawable.btn_speaking_on, R.drawable.btn_speaking, "speak", 0.44f, 0.42f, 0);

		add(R.drawable.fh_moto_on, R.drawable.fh_moto, "moto", 0.4f, 0.2f, 1);
		add(R.drawable.fh_stop, R.drawable.fh_stop, "stop", 0.49f, 0.2f, 0);
		add(R.drawable.fh_flip, R.drawable.fh_flip, "flip", 0.58f, 0.2f, 0);
		add(R.drawable.fh_headless_on, R.drawable.fh_headless, "headless", 0.67f, 0.2f, 1);
		add(R.drawable.fh_hold_on, R.drawable.fh_hold, "hold", 0.76f, 0.2f, 1);

		// Trims: rudder under the left stick, aileron under the right one, elevator beside it.
		add(R.drawable.trim_btn_l, R.drawable.trim_btn_l, "trim_rudd_l", 0.06f, 0.92f, 0);
		add(R.drawable.trim_btn_r, R.drawable.trim_btn_r, "trim_rudd_r", 0.2f, 0.92f, 0);
		add(R.drawable.trim_btn_l, R.drawable.trim_btn_l, "trim_ail_l", 0.76f, 0.92f, 0);
		add(R.drawable.trim_btn_r, R.drawable.trim_btn_r, "trim_ail_r", 0.9f, 0.92f, 0);
		add(R.drawable.fh_trim_up, R.drawable.fh_trim_up, "trim_ele_f", 0.67f, 0.6f, 0);
		add(R.drawable.fh_trim_down, R.drawable.fh_trim_down, "trim_ele_b", 0.67f, 0.85f, 0);
		add(R.drawable.fh_trim_reset, R.drawable.fh_trim_reset, "trim_reset", 0.46f, 0.9f, 0);

		bmBtns.add(new ImageButton(R.drawable.ctrlrange_l, -1, "range_l", "range_l", new PointF(0.04f, 0.52f),
				new ScaleSizeF(0.22f, 0.39f), true, true, true));
		add(R.drawable.ctrlball_l, R.drawable.ctrlball_l, "stick_l", 0.1f, 0.63f, 0);
		bmBtns.add(new ImageButton(R.drawable.ctrlrange_r, -1, "range_r", "range_r", new PointF(0.74f, 0.52f),
				new ScaleSizeF(0.22f, 0.39f), true, true, true));
		add(R.drawable.ctrlball_r, R.drawable.ctrlball_r, "stick_r", 0.8f, 0.63f, 0);

		backImageID = R.drawable.defaultctrlback;
	}

	/** A button handled by this view (its command is its own cancel command). */
	private void add(int down, int up, String cmd, float x, float y, int style) {
		bmBtns.add(new ImageButton(down, up, cmd, cmd, new PointF(x, y), true, style));
	}

	@Override
	protected void doAfterLoadImage(int w, int h) {
		super.doAfterLoadImage(w, h);
		// The background only sets the scale; the video shows through.
		backBmp.recycle();
		backBmp = null;
		getButton("stick_l").isSlide = true;
		getButton("stick_r").isSlide = true;
		ImageButton left = getButton("stick_l"), right = getButton("stick_r");
		placeStick(left, getButton("range_l"), 0x80, isPlane() ? 0x80 : 0);
		left.orgRect.set(left.rect);
		placeStick(right, getButton("range_r"), 0x80, 0x80);
		right.orgRect.set(right.rect);
		placeStick(left, getButton("range_l"), rudd, thr);
		placeStick(right, getButton("range_r"), ail, ele);
		getButton("speak").isVisible = getButton("voice").isPress;
		getButton("ctrl").isPress = isEnableControl;
		getButton("gsensor").isPress = isEnabelGsensor;
	}

	/** Moves the ball to show the values (0..0xFF, 0x80 at the centre; up is high). */
	private void placeStick(ImageButton ball, ImageButton range, int vx, int vy) {
		RectF r = range.orgRect;
		float hx = (r.width() - ball.rect.width()) / 2, hy = (r.height() - ball.rect.height()) / 2;
		ball.setCenter(new PointF(r.centerX() + (vx - 0x80) / 128f * hx, r.centerY() - (vy - 0x80) / 128f * hy));
	}

	/** Puts the ball's centre on p, kept inside its range, and reads the two values off it. */
	private int[] moveStick(ImageButton ball, ImageButton range, PointF p) {
		RectF r = range.orgRect;
		float hx = (r.width() - ball.rect.width()) / 2, hy = (r.height() - ball.rect.height()) / 2;
		float x = Math.max(r.centerX() - hx, Math.min(r.centerX() + hx, p.x));
		float y = Math.max(r.centerY() - hy, Math.min(r.centerY() + hy, p.y));
		ball.setCenter(new PointF(x, y));
		return new int[] { Math.min(0xFF, Math.round(0x80 + (x - r.centerX()) / hx * 128)),
				Math.min(0xFF, Math.round(0x80 - (y - r.centerY()) / hy * 128)) };
	}

	@Override
	protected synchronized void doPressButton(ImageButton btn, PointF pp) {
		super.doPressButton(btn, pp);
		if (!btn.isVisible)
			return;
		if (btn.isSlide) {
			doMoveButton(btn, pp);
		} else if (btn.cmd.equals("speak")) {
			parent.speak(true);
		} else if (btn.cmd.equals("stop")) {
			cmd.setEmergencyStop();
			stopFrames = cmd.sendTimes;
		} else if (btn.cmd.equals("flip")) {
			cmd.setFangun(true);
			flipFrames = cmd.sendTimes;
		}
	}

	@Override
	protected synchronized void doMoveButton(ImageButton btn, PointF pp) {
		if (!isEnableControl || !btn.isSlide)
			return;
		if (btn.cmd.equals("stick_l")) {
			int[] v = moveStick(btn, getButton("range_l"), pp);
			rudd = v[0];
			thr = v[1];
			cmd.setRUDD(rudd);
			cmd.setTHR(thr);
		} else if (btn.cmd.equals("stick_r")) {
			int[] v = moveStick(btn, getButton("range_r"), pp);
			ail = v[0];
			ele = v[1];
			cmd.setAIL(ail);
			cmd.setELE(ele);
		}
	}

	@Override
	protected synchronized void doReleaseButton(ImageButton btn, PointF pp) {
		super.doReleaseButton(btn, pp);
		if (!btn.isVisible)
			return;
		String c = btn.cmd;
		if (c.equals("stick_l")) {
			// The rudder centres; the throttle goes back to the idle frame's.
			btn.resetRect();
			rudd = 0x80;
			thr = isPlane() ? 0x80 : 0;
			cmd.setRUDD(rudd);
			cmd.setTHR(thr);
		} else if (c.equals("stick_r")) {
			btn.resetRect();
			ail = ele = 0x80;
			cmd.setAIL(ail);
			cmd.setELE(ele);
		} else if (c.startsWith("trim_")) {
			trim(c);
		} else if (c.equals("moto")) {
			btn.isPress = !btn.isPress;
			cmd.resetMoto();
			cmd.setMoto(btn.isPress);
			motoFrames = cmd.sendTimes;
		} else if (c.equals("headless")) {
			btn.isPress = !btn.isPress;
			cmd.setWutou();
		} else if (c.equals("hold")) {
			btn.isPress = !btn.isPress;
			cmd.resetDinggao();
			if (btn.isPress)
				cmd.setDinggao(true);
		} else if (c.equals("photo")) {
			parent.photo();
		} else if (c.equals("video")) {
			btn.isPress = !btn.isPress;
			if (btn.isPress)
				parent.startRecord();
			else
				parent.endRecord();
		} else if (c.equals("review")) {
			parent.openReview();
		} else if (c.equals("vr")) {
			btn.isPress = !btn.isPress;
			parent.changeVRMode(btn.isPress);
		} else if (c.equals("ctrl")) {
			btn.isPress = !btn.isPress;
			isEnableControl = btn.isPress;
			// As on the car page, both toggles re-centre the stick the G-sensor tilts.
			doReleaseButton(getButton("stick_r"), pp);
		} else if (c.equals("gsensor")) {
			btn.isPress = !btn.isPress;
			isEnabelGsensor = btn.isPress;
			doReleaseButton(getButton("stick_r"), pp);
		} else if (c.equals("trun_round")) {
			isTurnRound = !isTurnRound;
			parent.turnRoundPlaySurface(isTurnRound);
		} else if (c.equals("datarate")) {
			parent.setDatarare();
		} else if (c.equals("voice")) {
			// Talk and listen exclude each other, as on the car page.
			if (getButton("audio").isPress) {
				parent.showTextToast(R.string.please_close_listening);
				return;
			}
			btn.isPress = !btn.isPress;
			getButton("speak").isVisible = btn.isPress;
			parent.voice(btn.isPress);
		} else if (c.equals("audio")) {
			if (getButton("voice").isPress) {
				parent.showTextToast(R.string.please_close_speaking);
				return;
			}
			btn.isPress = !btn.isPress;
			parent.audio(btn.isPress);
		} else if (c.equals("speak")) {
			parent.speak(false);
		}
	}

	/** One trim step; the sound tells up, down, or back at the centre. */
	private void trim(String c) {
		if (c.equals("trim_reset")) {
			cmd.cefei = cmd.qianjin = cmd.xuanzhuan = 0;
			cmd.resetWeitiao();
			ail = ele = rudd = 0x80;
			parent.playTrimSound(0);
			return;
		}
		int step = c.endsWith("_r") || c.endsWith("_f") ? 1 : -1;
		int v;
		if (c.startsWith("trim_ail")) {
			v = cmd.cefei += step;
			cmd.setAIL(ail);
		} else if (c.startsWith("trim_ele")) {
			v = cmd.qianjin += step;
			cmd.setELE(ele);
		} else {
			v = cmd.xuanzhuan += step;
			cmd.setRUDD(rudd);
		}
		parent.playTrimSound(v == 0 ? 0 : step);
	}

	/** Tilting the phone flies the right stick: forward/back the elevator, sideways the aileron. */
	@Override
	public synchronized void controlByGSensor(float x, float y, float z) {
		super.controlByGSensor(x, y, z);
		if (!isEnabelGsensor || !isEnableControl)
			return;
		ail = Math.max(0, Math.min(0xFF, Math.round(0x80 + y * 13)));
		ele = Math.max(0, Math.min(0xFF, Math.round(0x80 + (3 - x) * 13)));
		cmd.setAIL(ail);
		cmd.setELE(ele);
		ImageButton ball = getButton("stick_r");
		if (ball != null && ball.downBmp != null)
			placeStick(ball, getButton("range_r"), ail, ele);
	}
}
