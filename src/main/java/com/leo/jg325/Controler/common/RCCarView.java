/*
 * Draws an on-screen remote for a car on a surface and turns touches, tilt readings and power
 * reports into command strings sent through the hosting ControlPage. doBeforeLoadImage registers
 * the buttons in bmBtns, and doAfterLoadImage places the trim sign and builds five scaled Wi-Fi
 * level bitmaps that draw later picks from by parent.wifiSignal. The overridden press, move and
 * release hooks handle buttons: the two joystick balls are dragged within their range images, and
 * doPressControl and doMoveControl map each ball's position to a direction command. fbCmdTemp and
 * lrCmdTemp hold each stick's active command, so centring one stick sends its stop command and
 * then resends the other's. Buttons without isNotNeedSend send their cmd on press and their
 * cancelCmd on release.
 */
package com.leo.jg325.Controler.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.melvevel.ihawk.hd.R;
import com.dratelor.tools.MainApplication;
import com.leo.jg325.Controler.jgremoter.CMDAction;
import com.dratelor.demo.Mp4FileActivity;
import com.melvevel.ihawk.Controler.jgremoter.ControlPage;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class RCCarView extends RCBaseImageView {
	/**
	 * Five Wi-Fi level bitmaps, index 0 for the weakest band, filled by doAfterLoadImage and read
	 * by draw; cleanWiFiStatus recycles them before each refill.
	 */
	List<Bitmap> wifiStatus = new ArrayList<Bitmap>();
	private boolean isForward, isBack, isLeft, isRight, isUp, isDown;
	/**
	 * Offset subtracted from the touch y to get the forward/back ball's top: half the ball's
	 * height after a press, so the ball centres on the finger, and 0 under tilt control, so the
	 * given point becomes the top.
	 */
	private float devition = 0.0F;
	// 速度偏移距离
	private float devition_speed = 0.0F;
	/**
	 * The same offset along x for the left/right ball.
	 */
	private float devition_lr = 0.0F;
	/**
	 * Last forward/back distance that doMoveControl acted on; a new distance within 3 px of it is
	 * ignored.
	 */
	private float lastFbDev = 0.0F;
	private float lastLrDev = 0.0F;
	private boolean isShowMenu = false;
	private boolean isZPath = false;
	/**
	 * Hosting page that receives every command and the photo, record, audio and voice actions;
	 * both constructors set it by casting the context.
	 */
	public ControlPage parent = null;
	private int preGear = 5;

	/**
	 * Casting the context means this view only works inside a ControlPage; any other context
	 * throws ClassCastException here.
	 */
	public RCCarView(Context context) {
		super(context);
		parent = (ControlPage) context;
	}

	public RCCarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		parent = (ControlPage) context;
	}

	// 方向前进、后退、左转、右转
	static List<CMDAction> path8 = new ArrayList<CMDAction>();
	static {

		path8.add(new CMDAction("112151", 1800));
		path8.add(new CMDAction("112152", 1800));
	}

	static List<CMDAction> pauseCar = new ArrayList<CMDAction>();
	static {
		pauseCar.add(new CMDAction("1121", 700));
		pauseCar.add(new CMDAction("1222", 700));
	}

	private boolean isPauseCar = false;
	/**
	 * Direction command the forward/back stick is holding, or empty when it is centred or
	 * released; the left/right stick resends it after its own stop command "50".
	 */
	private String fbCmdTemp = "";
	/**
	 * Direction command the left/right stick is holding, or empty; the forward/back stick resends
	 * it after its stop command "1020".
	 */
	private String lrCmdTemp = "";
	/** The trim offset in steps, which a new layout puts the trim sign back to. */
	private int trimIndex = 0;

	/**
	 * The order of adding matters: draw paints bmBtns first to last and getButton(x, y) searches
	 * last to first, so each joystick ball, added after its range, is painted over it and wins the
	 * hit test.
	 */
	@Override
	protected void doBeforeLoadImage(int w, int h) {
		super.doBeforeLoadImage(w, h);

		bmBtns.add(new ImageButton(R.drawable.bg_guide_arrow,
				R.drawable.bg_guide_arrow, "arrow_sign", "arrow_sign",
				new PointF(0.0F, 0.6F), true));

		bmBtns.add(new ImageButton(R.drawable.cam_up2, R.drawable.cam_up1,
				"31", "30", new PointF(0.384F, 0.65F), false));

		bmBtns.add(new ImageButton(R.drawable.cam_down2, R.drawable.cam_down1,
				"32", "30", new PointF(0.521F, 0.65F), false));

		bmBtns.add(new ImageButton(R.drawable.btn_phto, R.drawable.btn_phto,
				"photo", "photo", new PointF(0.065F,
						0.031000001F), true));

		bmBtns.add(new ImageButton(R.drawable.btn_videoing,
				R.drawable.btn_video, "video", "video", new PointF(
						0.16399999F, 0.031000001F), true,
				1));

		bmBtns.add(new ImageButton(R.drawable.btn_review, R.drawable.btn_review,
				"review", "review", new PointF(0.263F,
						0.031000001F), true));

		bmBtns.add(new ImageButton(R.drawable.btn_audio,
				R.drawable.btn_audio_off, "audio", "audio", new PointF(
						0.36200002F, 0.031000001F), true,
				1));

		bmBtns.add(new ImageButton(R.drawable.btn_speak, R.drawable.btn_speak,
				"voice", "voice", new PointF(0.461F,
						0.031000001F), true, 1));

		bmBtns.add(new ImageButton(R.drawable.btn_off, R.drawable.btn_on, "ctrl",
				"ctrl", new PointF(0.56F, 0.031000001F), true, 1));

		bmBtns.add(new ImageButton(R.drawable.bg_wifi_connected,
				R.drawable.bg_wifi, "wifi", "", new PointF(
						0.659F, 0.031000001F), true));

		bmBtns.add(new ImageButton(R.drawable.btn_battery,
				R.drawable.btn_battery, "power", "", new PointF(
						0.75799996F, 0.031000001F), true));

		bmBtns.add(new ImageButton(R.drawable.imv_pw, R.drawable.imv_pw,
				"charge", "", new PointF(0.79099995F, 0.082F), true));
		bmBtns.add(new ImageButton(R.drawable.value_pw, R.drawable.value_pw_low,
				"value_pw", "", new PointF(0.78299993F,
						0.082F), true));

		bmBtns.add(new ImageButton(R.drawable.btn_other, R.drawable.btn_other,
				"other", "other", new PointF(0.85699993F,
						0.031000001F), true, 1));

		bmBtns.add(new ImageButton(R.drawable.btn_gsensoring,
				R.drawable.btn_gsensor, "gsensor", "gsensor", new PointF(
						0.85699993F, 0.211F), true,
				1));


		bmBtns.add(new ImageButton(R.drawable.btn_round_screen,
				R.drawable.btn_round_screen, "trun_round", "trun_round",
				new PointF(0.85699993F, 0.37F),
				true));

		bmBtns.add(new ImageButton(R.drawable.btn_guide,
				R.drawable.btn_guide, "arrow", "arrow", new PointF(0.75699997F,
						0.37F), true));

		bmBtns.add(new ImageButton(R.drawable.btn_leding,
				R.drawable.btn_led, "infrared", "infrared", new PointF(0.75699997F,
						0.211F), true, 1));


		bmBtns.add(new ImageButton(R.drawable.btn_speaking_on,
				R.drawable.btn_speaking, "speak", "speak", new PointF(
						0.41F, 0.25F), true));


		bmBtns.add(new ImageButton(R.drawable.ctrlrange_l, -1, "car_range_fb",
				"car_range_fb", new PointF(0.048F,
						0.529F), new ScaleSizeF(
						0.251F, 0.413F), true,
				true, true));
		bmBtns.add(new ImageButton(R.drawable.ctrlball_l, R.drawable.ctrlball_l,
				"car_fb", "car_fb", new PointF(0.123F,
						0.605F), true));

		bmBtns.add(new ImageButton(R.drawable.ctrlrange_r, -1, "car_range_lr",
				"car_range_lr", new PointF(0.684F,
						0.527F), new ScaleSizeF(
						0.251F, 0.413F), true,
				true, true));
		bmBtns.add(new ImageButton(R.drawable.ctrlball_r, R.drawable.ctrlball_r,
				"car_lr", "car_lr", new PointF(0.733F,
						0.651F), true));

		bmBtns.add(new ImageButton(R.drawable.btn_datarate,R.drawable.btn_datarate, "datarate",
				"datarate", new PointF(0.441F,
						0.816F), true));

		bmBtns.add(new ImageButton(R.drawable.trim_range,R.drawable.trim_range, "trim_range",
				"trim_range", new PointF(0.396F,
						0.916F), true));
		bmBtns.add(new ImageButton(R.drawable.trim_sign,R.drawable.trim_sign, "trim_sign",
				"trim_sign", new PointF(0.497F,
						0.902F), true));
		bmBtns.add(new ImageButton(R.drawable.trim_btn_l,R.drawable.trim_btn_l, "btntrimleft",
				"btntrimleft", new PointF(0.345F,
						0.902F), true));
		bmBtns.add(new ImageButton(R.drawable.trim_btn_r,R.drawable.trim_btn_r, "btntrimright",
				"btntrimright", new PointF(0.604F,
						0.902F), true));
		bmBtns.add(new ImageButton(R.drawable.trim_hid,R.drawable.trim_hid, "trim_hid",
				"trim_hid", new PointF(0.286F,
						0.902F), true));

		// All buttons are in the list by now, so the lookups by name below find them; the trim
		// controls start hidden until trim_hid toggles them.
		backImageID = R.drawable.defaultctrlback;
		
		// Only the two balls slide; doMoveButton and doPressControl return early for any button
		// without isSlide.
		this.getButton("car_fb").isSlide = true;
		this.getButton("car_lr").isSlide = true;
		// isOnlyShow makes getButton(x, y) skip the Wi-Fi icon, so the search goes on to buttons
		// earlier in the list at that point.
		this.getButton("wifi").isOnlyShow = true;
		this.getButton("speak").isVisible = false;
		//去掉指路功能
				this.getButton("arrow_sign").isVisible = false;
		//隐藏充电状态
				this.getButton("charge").isVisible = false;
				
				this.getButton("gsensor").isVisible = false;
				
				this.getButton("trun_round").isVisible = false;
				
				this.getButton("arrow").isVisible = false;
		//隐藏	红外
				this.getButton("infrared").isVisible = false;
				this.getButton("trim_range").isVisible = false;
				this.getButton("trim_sign").isVisible = false;
				this.getButton("btntrimleft").isVisible = false;
				this.getButton("btntrimright").isVisible = false;
	}

	/**
	 * Reads button rects and downBmp sizes, so those must already be set when this runs.
	 */
	@Override
	protected void doAfterLoadImage(int w, int h) {
		super.doAfterLoadImage(w, h);
		// The trim sign starts at the range's original centre, which sends trim index 0 ("t5"),
		// then moves to the trim already set.
		this.getButton("trim_sign").resetCenter(this.getButton("trim_range").getOrgCenter());
		ImageButton trimSign = this.getButton("trim_sign");
		trimSign.setCenter(new PointF(trimSign.getCenter().x + trimIndex
				* this.getButton("trim_range").rect.width() / 40, trimSign.getCenter().y));
		// Reapplies the flags set in doBeforeLoadImage; the trim controls are not hidden again
		// here, so their toggled state is kept.
		this.getButton("car_fb").isSlide = true;
		this.getButton("car_lr").isSlide = true;
		this.getButton("wifi").isOnlyShow = true;
		//去掉语音播放播放
		this.getButton("speak").isVisible = false;
		//去掉指路功能
		this.getButton("arrow_sign").isVisible = false;
		//隐藏充电状态
		this.getButton("charge").isVisible = false;
		
		this.getButton("gsensor").isVisible = false;
		
		this.getButton("trun_round").isVisible = false;
		
		this.getButton("arrow").isVisible = false;
		//隐藏	红外
		this.getButton("infrared").isVisible = false;
		// The level icons are scaled to the connected icon's size, so every level draws at the
		// same size in the same rect.
		float w_w = this.getButton("wifi").downBmp.getWidth();
		float w_h = this.getButton("wifi").downBmp.getHeight();
		// Recycles and drops any earlier set first, so a repeat call keeps exactly five entries in
		// the order draw indexes them.
		this.cleanWiFiStatus();
		wifiStatus.add(scaleBitmap(
				BitmapFactory.decodeResource(getContext().getResources(),
						R.drawable.bg_wifi0), w_w, w_h));
		wifiStatus.add(scaleBitmap(
				BitmapFactory.decodeResource(getContext().getResources(),
						R.drawable.bg_wifi1), w_w, w_h));
		wifiStatus.add(scaleBitmap(
				BitmapFactory.decodeResource(getContext().getResources(),
						R.drawable.bg_wifi2), w_w, w_h));
		wifiStatus.add(scaleBitmap(
				BitmapFactory.decodeResource(getContext().getResources(),
						R.drawable.bg_wifi3), w_w, w_h));
		wifiStatus.add(scaleBitmap(
				BitmapFactory.decodeResource(getContext().getResources(),
						R.drawable.bg_wifi4), w_w, w_h));
	}

	/**
	 * Scales by separate x and y factors, so the aspect ratio is not kept: a 100×50 bitmap scaled
	 * to 40×40 uses sx 0.4 and sy 0.8. Any Throwable is logged and null is returned.
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, float w, float h) {
		Bitmap newImage = null;
		try {
			// 计算缩放比例
			Matrix matrix = new Matrix();
			float sx = w / (bitmap.getWidth() * 1.0F);
			float sy = h / (bitmap.getHeight() * 1.0F);
			matrix.postScale(sx, sy);
			newImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		} catch (Throwable et) {
			Log.e("ERROR", et.getMessage());
		}
		return newImage;
	}

	/**
	 * Recycles each bitmap before clearing the list so its pixel memory is released; an exception
	 * stops the loop and is swallowed, leaving the list uncleared.
	 */
	public void cleanWiFiStatus() {
		try {
			for (Bitmap b : wifiStatus) {
				b.recycle();
			}
			System.gc();
			wifiStatus.clear();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the topmost touchable button at (x, y), or null. Hidden buttons (isVisible false)
	 * can still be returned; the press and release handlers drop them.
	 */
	@Override
	public ImageButton getButton(float x, float y) {
		for (int i = bmBtns.size() - 1; i >= 0; i--) {
			ImageButton temp = bmBtns.get(i);
			if (temp.isOnlyShow) {// 只显示的，如电量等，没有点击事件
				continue;
			}

			// A child button cannot be touched while its parent is not shown.
			if (temp instanceof ChildImageButton
					&& !((ChildImageButton) temp).parent.isShow) {
				continue;
			}

			if (temp.getRect().contains(x, y)) {
				return temp;
			}
		}

		return null;
	}

	/**
	 * Repaints the whole control layer on one locked canvas; finally posts the canvas back
	 * whenever it was obtained, even if drawing throws part way.
	 */
	@Override
	public void draw() {
		try {

			canvas = sfh.lockCanvas();
			if (isTurnRound) {//转180度，上下颠倒
				canvas.rotate(180f, canvas.getWidth() / 2, canvas.getHeight() / 2);
			}
			Paint paint = new Paint();
			// 去锯齿
			paint.setAntiAlias(true);
			// Painting with CLEAR wipes the previous frame to transparent before the buttons are
			// redrawn.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			canvas.drawPaint(paint);
			// 重新设置画布的显示模式
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
			canvas.drawColor(Color.TRANSPARENT);
			for (int i = 0; i < bmBtns.size(); i++) {
				// The Wi-Fi icon is chosen by parent.wifiSignal in bands of 10: 80 and up draws
				// downBmp, 70–79 index 4, down to index 0 below 40; for example 65 draws
				// wifiStatus.get(3). The bands don't overlap, so only one bitmap is drawn.
				if (bmBtns.get(i).cmd.equals("wifi")) {
					this.paint.setColor(Color.BLACK);
					if (parent.wifiSignal >= 80) {
						canvas.drawBitmap(bmBtns.get(i).downBmp,
								bmBtns.get(i).rect.left, bmBtns.get(i).rect.top,
								this.paint);
					}

					if (parent.wifiSignal >= 70 && parent.wifiSignal < 80) {
						canvas.drawBitmap(wifiStatus.get(4),
								bmBtns.get(i).rect.left, bmBtns.get(i).rect.top,
								this.paint);
					}
					if (parent.wifiSignal >= 60 && parent.wifiSignal < 70) {
						canvas.drawBitmap(wifiStatus.get(3),
								bmBtns.get(i).rect.left, bmBtns.get(i).rect.top,
								this.paint);
					}
					if (parent.wifiSignal >= 50 && parent.wifiSignal < 60) {
						canvas.drawBitmap(wifiStatus.get(2),
								bmBtns.get(i).rect.left, bmBtns.get(i).rect.top,
								this.paint);
					}
					if (parent.wifiSignal >= 40 && parent.wifiSignal < 50) {
						canvas.drawBitmap(wifiStatus.get(1),
								bmBtns.get(i).rect.left, bmBtns.get(i).rect.top,
								this.paint);
					}
					if (parent.wifiSignal < 40) {
						canvas.drawBitmap(wifiStatus.get(0),
								bmBtns.get(i).rect.left, bmBtns.get(i).rect.top,
								this.paint);
					}
				}

				else if (bmBtns.get(i).cmd.startsWith("trimsign")) {
					Matrix m = new Matrix();
					m.setTranslate(bmBtns.get(i).rect.left,bmBtns.get(i).rect.top);
					// 前者表示图片角度，后面二者表示选择中心
					m.preRotate(angle,
							bmBtns.get(i).downBmp.getWidth() / 2.0f,
							bmBtns.get(i).downBmp.getHeight() / 2.0f);

					this.paint.setColor(Color.BLACK);
					canvas.drawBitmap(bmBtns.get(i).downBmp, m, this.paint);
				}

				else if (bmBtns.get(i).cmd.startsWith("value_pw")) {
					Matrix m = new Matrix();
					m.setTranslate(bmBtns.get(i).rect.left, bmBtns.get(i).rect.top);
					// 按电量横向缩放
					m.preScale(pwV, 1.0f);

					this.paint.setColor(Color.BLACK);
					if (pwV < 0.2f) {
						canvas.drawBitmap(bmBtns.get(i).upBmp, m, this.paint);
					} else {
						canvas.drawBitmap(bmBtns.get(i).downBmp, m, this.paint);
					}
				} else {
					this.paint.setColor(Color.BLACK);
					// Toggle buttons show downBmp while isPress, which their release handler
					// flips; other buttons follow isShow.
					if (bmBtns.get(i).style == 1) {// 按下切换
						if (bmBtns.get(i).isVisible) // 是否显示
						{
							if (bmBtns.get(i).isPress) {
								canvas.drawBitmap(bmBtns.get(i).downBmp,
										bmBtns.get(i).rect.left,
										bmBtns.get(i).rect.top, this.paint);
							} else {
								canvas.drawBitmap(bmBtns.get(i).upBmp,
										bmBtns.get(i).rect.left,
										bmBtns.get(i).rect.top, this.paint);
							}
						}

					} else {
						if (bmBtns.get(i).isVisible)// 是否显示
						{
							if (bmBtns.get(i).isShow) {
								if (!(bmBtns.get(i) instanceof ChildImageButton && !((ChildImageButton) bmBtns
										.get(i)).parent.isShow)) {
									canvas.drawBitmap(bmBtns.get(i).downBmp,
											bmBtns.get(i).rect.left,
											bmBtns.get(i).rect.top, this.paint);
								}
							} else {
								// A button whose upBmp is null draws nothing while not shown.
								if (bmBtns.get(i).upBmp != null
										&& !(bmBtns.get(i) instanceof ChildImageButton && !((ChildImageButton) bmBtns
												.get(i)).parent.isShow)) {
									canvas.drawBitmap(bmBtns.get(i).upBmp,
											bmBtns.get(i).rect.left,
											bmBtns.get(i).rect.top, this.paint);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (canvas != null) {
					sfh.unlockCanvasAndPost(canvas);
				}
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Buttons with isNotNeedSend run local actions chosen by cmd; any other button sends its
	 * cancelCmd unless that is empty.
	 */
	@Override
	protected void doReleaseButton(ImageButton btn, PointF pp) {
		super.doReleaseButton(btn, pp);

		if (!btn.isVisible) {
			return;// 隐藏时，不响应
		}

		if (btn.isNotNeedSend) {
			// gsensor, arrow and infrared all start hidden, so flipping each one makes them show
			// and hide together.
			if (btn.cmd.equals("other")) {
				this.getButton("gsensor").isVisible = !this.getButton("gsensor").isVisible;
				this.getButton("arrow").isVisible = !this.getButton("arrow").isVisible;
				this.getButton("infrared").isVisible = !this.getButton("infrared").isVisible;
			}
			if (btn.cmd.equals("datarate")) {
				parent.setDatarare();
			}
			
			// The four trim controls start hidden together and flip together.
			if (btn.cmd.equals("trim_hid")) {
				this.getButton("trim_range").isVisible = !this.getButton("trim_range").isVisible;
				this.getButton("trim_sign").isVisible = !this.getButton("trim_sign").isVisible;
				this.getButton("btntrimleft").isVisible = !this.getButton("btntrimleft").isVisible;
				this.getButton("btntrimright").isVisible = !this.getButton("btntrimright").isVisible;
			}
			// The sign moves one step of range width / 40 while its centre is right of the range's
			// left edge, so starting from the centre it stops at the edge after about 20 steps.
			if (btn.cmd.equals("btntrimleft")) {
				ImageButton sign = this.getButton("trim_sign");
				ImageButton range = this.getButton("trim_range");
				float stepWidth = range.rect.width()/40;
				if(sign.getCenter().x > range.getCenter().x - range.rect.width()/2){
					sign.setCenter(new PointF(sign.getCenter().x - stepWidth, sign.getCenter().y));
					int index = Math.round((sign.getCenter().x - range.getCenter().x)/stepWidth);
					trimIndex = index;
					// The offset is rounded to whole steps. 53 + index is a char code, so the
					// centre sends "t5", one step right sends "t6", and the ends send codes 33 and
					// 73.
					sendCMD(String.format("t%c", (53+index)));
				}
			}
			if (btn.cmd.equals("btntrimright")) {
				ImageButton sign = this.getButton("trim_sign");
				ImageButton range = this.getButton("trim_range");
				float stepWidth = range.rect.width()/40;
				if(sign.getCenter().x < range.getCenter().x + range.rect.width()/2){
					sign.setCenter(new PointF(sign.getCenter().x + stepWidth, sign.getCenter().y));
					int index = Math.round((sign.getCenter().x - range.getCenter().x)/stepWidth);
					trimIndex = index;
					sendCMD(String.format("t%c", (53+index)));
				}
			}
			// Releasing a ball snaps it back with resetRect, sends the stop command "1020",
			// forgets its held command and resends the left/right stick's held command so that one
			// keeps acting.
			if (btn.cmd.equals("car_fb")) {
				// 控制小车 复原
				Log.i("Release", "Front Back");			
				btn.resetRect();
				sendCMD("1020");
				fbCmdTemp = "";
				if (!lrCmdTemp.equals("")) {
					sendCMD(lrCmdTemp);
				}
			}

			if (btn.cmd.equals("car_lr")) {
				Log.i("Release", "Left right");			
				// 控制小车 复原
				btn.resetRect();
				// Same for left/right: stop with "50", then resend the held forward/back command.
				sendCMD("50");
				lrCmdTemp = "";
				if (!fbCmdTemp.equals("")) {
					sendCMD(fbCmdTemp);
				}
			}
			if (btn.cmd.equals("photo")) {
				parent.photo();
			}
			// Recording state lives in btn.isPress, so the icon draw shows and the start or end
			// call stay matched.
			if (btn.cmd.equals("video")) {
				btn.isPress = !btn.isPress;
				if (btn.isPress) {
					parent.startRecord();
				} else {
					parent.endRecord();
				}
			}

			if (btn.cmd.equals("infrared")) {
				btn.isPress = !btn.isPress;
				parent.isLighting = btn.isPress;
				if (btn.isPress) {
					sendCMD("R1");
				} else {
					sendCMD("R0");
				}
			}

			// Refused with a toast while audio is on, leaving voice unchanged; otherwise the speak
			// button is shown only while voice is on.
			if (btn.cmd.equals("voice")) {// 对讲，与音频互斥
				if (this.getButton("audio").isPress) {
					parent.showTextToast(R.string.please_close_listening);
					return;
				}

				btn.isPress = !btn.isPress;
				this.getButton("speak").isVisible = btn.isPress;

				parent.voice(btn.isPress);
			}

			if (btn.cmd.equals("audio")) {// 音频，与对讲互斥
				if (this.getButton("voice").isPress) {
					parent.showTextToast(R.string.please_close_speaking);
					return;
				}

				btn.isPress = !btn.isPress;
				parent.audio(btn.isPress);
			}

			// Releasing speak ends talking; doPressButton starts it with speak(true).
			if (btn.cmd.equals("speak")) {
				parent.speak(false);
			}

			if (btn.cmd.equals("arrow")) {
				btn.isPress = !btn.isPress;
				this.getButton("arrow_sign").isVisible = btn.isPress;
			}

			// While ctrl is pressed, joystick control is off, because isEnableControl is its
			// inverse; both balls are recentred and "1020" is sent.
			if (btn.cmd.equals("ctrl")) {
				btn.isPress = !btn.isPress;
				isEnableControl = !btn.isPress;
				this.getButton("car_fb").resetRect();
				this.getButton("car_lr").resetRect();

				sendCMD("1020");
			}

			// Switches tilt control; both balls are recentred, "1020" is sent and
			// parent.isControling follows the switch. hideClock is reset under the parent's lock,
			// the same lock onTouchEvent uses.
			if (btn.cmd.equals("gsensor")) {// 重力感应控制
				btn.isPress = !btn.isPress;
				isEnabelGsensor = btn.isPress;
				this.getButton("car_fb").resetRect();
				this.getButton("car_lr").resetRect();

				sendCMD("1020");
				parent.isControling = isEnabelGsensor;
				synchronized (parent) {
					parent.hideClock = 0;
				}
			}
			
			if (btn.cmd.equals("trun_round")) {
				isTurnRound = !isTurnRound;
				parent.turnRoundPlaySurface(isTurnRound);
			}

			// Clears isPlay, opens Mp4FileActivity and sets the application's isInterLeave flag.
			if (btn.cmd.equals("review")) {
				isPlay = false;
				Intent intent = new Intent(getContext(), Mp4FileActivity.class);
				getContext().startActivity(intent);
				((MainApplication) parent.getApplication()).isInterLeave = true;
			}
		} else {
			// An empty cancelCmd means the button sends nothing on release.
			if ("".equals(btn.cancelCmd)) {
				return;
			}
			sendCMD(btn.cancelCmd);
		}
	}

	/**
	 * For the balls it sets the grab offset to half the ball size and runs doPressControl, so a
	 * command goes out on touch down without waiting for a move. Other buttons without
	 * isNotNeedSend send their cmd. Hidden buttons and those with an empty cmd return before the
	 * vibration at the end.
	 */
	@Override
	protected void doPressButton(ImageButton btn, PointF pp) {
		super.doPressButton(btn, pp);

		if (!btn.isVisible) {
			return;// 隐藏时，不响应
		}

		if (btn.isNotNeedSend) {

			if (btn.cmd.equals("car_fb")) {// 前进后退
				isForward = false;
				isBack = false;

				// With a 60 px ball, devition is 30, so a touch at y 300 puts the ball's top at
				// 270, centring it on the finger.
				devition = btn.rect.height() / 2;
				doPressControl(btn, pp);
			} else if (btn.cmd.equals("car.speed.ball")) { /* 移动位置 */
				devition_speed = pp.x - btn.rect.left;
			} else if (btn.cmd.equals("car_lr")) { /* 旋转 */
				isLeft = false;
				isRight = false;

				devition_lr = btn.rect.width() / 2;
				doPressControl(btn, pp);
			}

			if (btn.cmd.equals("speak")) {
				parent.speak(true);
			}
		} else {
			if ("".equals(btn.cmd)) {
				return;
			}
			sendCMD(btn.cmd);
		}

		Vibrator myVibrator = (Vibrator) getContext().getSystemService(
				Context.VIBRATOR_SERVICE);
		if (myVibrator != null) {
			long[] pattern = { 10, 30, 10, 30 }; // OFF/ON/OFF/ON...
			myVibrator.vibrate(pattern, -1);// -1不重复，非-1为从pattern的指定下标开始重复
		}
	}

	/**
	 * Drags a ball along its range, then lets doMoveControl choose the command. A touch past
	 * either end of the range leaves the ball where it is.
	 */
	@Override
	protected void doMoveButton(ImageButton btn, PointF pp) {
		// 如果没有打开控制，则直接返回，不响应
		if (!isEnableControl) {
			return;
		}
		if (!btn.isSlide) {
			return;// 不可以滑动，则直接返回
		}

		if (btn.cmd.equals("car_fb")) {// 前进后退
			float touchY = pp.y;
			ImageButton p = this.getButton("car_range_fb");
			RectF p_rect = p.getRect();
			float b_h = btn.rect.height();
			if (touchY < p_rect.top || touchY > p_rect.bottom) {
			} else {
				// Clamped so the ball stays inside the range: with a range from 100 to 400 and a
				// 60 px ball, top is held between 100 and 340; a touch at 390 with devition 30
				// gives 360, which becomes 340.
				btn.rect.top = touchY - devition;
				if (btn.rect.top < p_rect.top) {
					btn.rect.top = p_rect.top;
				}
				if (btn.rect.top > p_rect.bottom - b_h) {
					btn.rect.top = p_rect.bottom - b_h;
				}
				btn.rect.bottom = btn.rect.top + b_h;
			}
		}

		if (btn.cmd.equals("car_lr")) {// 转向,左右
			float touchX = pp.x;
			ImageButton p = this.getButton("car_range_lr");
			RectF p_rect = p.getRect();
			float b_w = btn.rect.width();
			if (touchX < p_rect.left || touchX > p_rect.right) {
				// 球在背景图外
			} else {
				// Same clamp along x, keeping the ball's left between the range's left and its
				// right minus the ball width.
				btn.rect.left = touchX - devition_lr;
				if (btn.rect.left < p_rect.left) {
					btn.rect.left = p_rect.left;
				}
				if (btn.rect.left > p_rect.right - b_w) {
					btn.rect.left = p_rect.right - b_w;
				}
				btn.rect.right = btn.rect.left + b_w;
			}

		}

		doMoveControl(btn);
	}

	/**
	 * Same placement as doMoveButton, followed by the zone test without the 3 px filter, so every
	 * press evaluates the ball's zone. It does not update lastFbDev or lastLrDev.
	 */
	private void doPressControl(ImageButton btn, PointF pp) {
		// 如果没有打开控制，则直接返回，不响应
		if (!isEnableControl) {
			return;
		}
		if (!btn.isSlide) {
			return;// 不可以滑动，则直接返回
		}
		// 移动摇杆
		if (btn.cmd.equals("car_fb")) {// 前进后退
			float touchY = pp.y;
			ImageButton p = this.getButton("car_range_fb");
			RectF p_rect = p.getRect();
			float b_h = btn.rect.height();
			if (touchY < p_rect.top || touchY > p_rect.bottom) {
			} else {
				btn.rect.top = touchY - devition;
				if (btn.rect.top < p_rect.top) {
					btn.rect.top = p_rect.top;
				}
				if (btn.rect.top > p_rect.bottom - b_h) {
					btn.rect.top = p_rect.bottom - b_h;
				}
				btn.rect.bottom = btn.rect.top + b_h;
			}
		}

		if (btn.cmd.equals("car_lr")) {// 转向,左右
			float touchX = pp.x;
			ImageButton p = this.getButton("car_range_lr");
			RectF p_rect = p.getRect();
			float b_w = btn.rect.width();
			if (touchX < p_rect.left || touchX > p_rect.right) {
				// 球在背景图外
			} else {
				btn.rect.left = touchX - devition_lr;
				if (btn.rect.left < p_rect.left) {
					btn.rect.left = p_rect.left;
				}
				if (btn.rect.left > p_rect.right - b_w) {
					btn.rect.left = p_rect.right - b_w;
				}
				btn.rect.right = btn.rect.left + b_w;
			}
		}
		// 移动摇杆进行方向控制
		if (btn.cmd.equals("car_fb")) {// 前进后退，
			RectF br = this.getButton("car_range_fb").getRect();
			float range = br.height() - btn.getRect().height();
			float dev = Math.abs(btn.getRect().bottom - br.bottom);

			// dev is the distance from the ball's bottom to the range's bottom, so a large dev
			// means the ball is high. With 200 px of travel, dev > 120 sends "1121" (forward), dev
			// < 80 sends "1222", and 80–120 is the neutral band. The flags make each command go
			// out only once per entry into its zone; entering one zone clears the other's flag.
			if (dev > range * 6 / 10 && !isForward) {
				fbCmdTemp = "1121";
				sendCMD("1121");
				isForward = true;
				isBack = false;
			} else if (dev < range * 4 / 10 && !isBack) {
				fbCmdTemp = "1222";
				sendCMD("1222");
				isBack = true;
				isForward = false;
			}

			// The neutral test is not gated by the flags, so each evaluation inside the band sends
			// "1020" again, followed by the held left/right command if there is one.
			if (dev <= range * 6 / 10 && dev >= range * 4 / 10) {
				isForward = false;
				isBack = false;
				sendCMD("1020");
				fbCmdTemp = "";
				if (!lrCmdTemp.equals("")) {
					sendCMD(lrCmdTemp);
				}
			}
		}

		if (btn.cmd.equals("car_lr")) {
			RectF br = this.getButton("car_range_lr").getRect();
			float range = br.width() - btn.getRect().width();
			float dev = Math.abs(btn.getRect().right - br.right);

			// dev runs from the ball's right edge to the range's right edge, so a ball pushed left
			// has a large dev: with 150 px of travel, dev above 90 sends "52", below 60 sends
			// "51", and 60–90 is the neutral band.
			if (dev > range * 6 / 10 && !isLeft) {
				isLeft = true;
				isRight = false;
				lrCmdTemp = "52";
				sendCMD("52");
			} else if (dev < range * 4 / 10 && !isRight) {
				isRight = true;
				isLeft = false;
				lrCmdTemp = "51";
				sendCMD("51");
			}

			if (dev <= range * 6 / 10 && dev >= range * 4 / 10) {
				isRight = false;
				isLeft = false;
				lrCmdTemp = "";
				sendCMD("50");
				if (!fbCmdTemp.equals("")) {
					sendCMD(fbCmdTemp);
				}
			}
		}
	}

	/**
	 * Same zone logic as doPressControl, behind a 3 px filter: with lastFbDev at 100, a distance
	 * of 102 returns without sending, while 104 is acted on and becomes the new lastFbDev.
	 */
	private void doMoveControl(ImageButton btn) {
		// 移动摇杆进行方向控制
		if (btn.cmd.equals("car_fb")) {// 前进后退
			RectF br = this.getButton("car_range_fb").getRect();
			float range = br.height() - btn.getRect().height();
			float dev = Math.abs(btn.getRect().bottom - br.bottom);

			if (Math.abs(dev - lastFbDev) > 3.0f) {
				lastFbDev = dev;
			} else {
				return;
			}
			if (dev > range * 6 / 10 && !isForward) {
				fbCmdTemp = "1121";
				sendCMD("1121");
				isForward = true;
				isBack = false;
			} else if (dev < range * 4 / 10 && !isBack) {
				fbCmdTemp = "1222";
				sendCMD("1222");
				isBack = true;
				isForward = false;
			}

			if (dev <= range * 6 / 10 && dev >= range * 4 / 10) {
				isForward = false;
				isBack = false;
				sendCMD("1020");
				fbCmdTemp = "";
				if (!lrCmdTemp.equals("")) {
					sendCMD(lrCmdTemp);
				}
			}
		}
		if (btn.cmd.equals("car_lr")) {
			RectF br = this.getButton("car_range_lr").getRect();
			float range = br.width() - btn.getRect().width();
			float dev = Math.abs(btn.getRect().right - br.right);

			if (Math.abs(dev - lastLrDev) > 3.0f) {
				lastLrDev = dev;
			} else {
				return;
			}
			if (dev > range * 6 / 10 && !isLeft) {
				isLeft = true;
				isRight = false;
				lrCmdTemp = "52";
				sendCMD("52");
			} else if (dev < range * 4 / 10 && !isRight) {
				isRight = true;
				isLeft = false;
				lrCmdTemp = "51";
				sendCMD("51");
			}

			if (dev <= range * 6 / 10 && dev >= range * 4 / 10) {
				isRight = false;
				isLeft = false;
				lrCmdTemp = "";
				sendCMD("50");
				if (!fbCmdTemp.equals("")) {
					sendCMD(fbCmdTemp);
				}
			}
		}
	}

	/**
	 * Marks the Wi-Fi button shown after the base handling, guarded in case the lookup returns
	 * null.
	 */
	@Override
	public void connectLEDON() {
		super.connectLEDON();
		ImageButton p = this.getButton("wifi");
		if (p != null) {
			p.isShow = true;
		}
	}

	@Override
	public void connectLEDOFF() {
		super.connectLEDOFF();
		ImageButton p = this.getButton("wifi");
		if (p != null) {
			p.isShow = false;
		}
	}

	/**
	 * Turns tilt readings into synthetic ball drags through doMoveButton, so tilt control obeys
	 * the same isEnableControl, isSlide and range checks as touch.
	 */
	@Override
	public void controlByGSensor(float valueX, float valueY, float valueZ) {
		super.controlByGSensor(valueX, valueY, valueZ);

		if (!isEnabelGsensor) {
			return;
		}

		// Baselines: x is measured against 3 and y against 0, with a dead zone of ±2; valueX 6
		// gives 3 and drags the ball 25 px below its original top, while valueX 4 recentres it.
		ix = 3.0F;
		iy = 0.0F;

		// 速度控制
		devition = 0f;
		devition_lr = 0f;

		// 前进后退
		float dev = 25;
		if (!(valueX - ix >= 2 || valueX - ix <= -2)) {
			ImageButton p_fb = getButton("car_fb");
			PointF pp_fb = new PointF(p_fb.orgRect.left, p_fb.orgRect.top);
			// Each synthetic point must lie inside the matching range, or doMoveButton leaves the
			// ball in place.
			doMoveButton(p_fb, pp_fb);
		}
		if (valueX - ix >= 2) {
			ImageButton p_fb = getButton("car_fb");
			PointF pp_fb = new PointF(p_fb.orgRect.left, p_fb.orgRect.top
					+ dev);
			doMoveButton(p_fb, pp_fb);
		} else if (valueX - ix <= -2) {
			ImageButton p_fb = getButton("car_fb");
			PointF pp_fb = new PointF(p_fb.orgRect.left, p_fb.orgRect.top
					- dev);
			doMoveButton(p_fb, pp_fb);
		}

		// 左右旋转
		dev = 25;
		if (!(valueY - iy >= 2 || valueY - iy <= -2)) {
			ImageButton p_lr = getButton("car_lr");
			PointF pp_lr = new PointF(p_lr.orgRect.left, p_lr.orgRect.top);
			doMoveButton(p_lr, pp_lr);
		}
		// valueY of 2 or more drags the left/right ball 25 px right of its original left; -2 or
		// less drags it 25 px left.
		if (valueY - iy >= 2) {
			ImageButton p_lr = getButton("car_lr");
			PointF pp_lr = new PointF(p_lr.orgRect.left + dev, p_lr.orgRect.top);
			doMoveButton(p_lr, pp_lr);
		} else if (valueY - iy <= -2) {
			ImageButton p_lr = getButton("car_lr");
			PointF pp_lr = new PointF(p_lr.orgRect.left - dev, p_lr.orgRect.top);
			doMoveButton(p_lr, pp_lr);
		}
	}

	private float angle = 0;
	/**
	 * Battery fill fraction from 0 to 1, set by setPower and used by draw to stretch value_pw;
	 * starts full.
	 */
	private float pwV = 1.0f;

	/**
	 * Numeric reports are raw readings: reading / 1024 × 3.3 × 8 is clamped to 6.3–8.4 and mapped
	 * piecewise, so 6.3–7.2 fills pwV 0–0.2 and 7.2–8.4 fills 0.2–1.0.
	 */
	public void setPower(String pwValue) {

		if (pwValue == null || pwValue.isEmpty()) {
			return;
		}

		if (CommonHelper.isInteger(pwValue)) {
			int pw = Integer.valueOf(pwValue);
			// For 300: 300 / 1024 × 3.3 × 8 ≈ 7.73, above 7.2, so pwV = 1 − (8.4 − 7.73) / 1.2 ×
			// 0.8 ≈ 0.56. For 260 the value is ≈ 6.70 and pwV ≈ 0.09.
			float v = pw / 1024.0f * 3.3f;
			v *= 8f;
			if (v > 8.4f) {
				v = 8.4f;
			}
			if (v < 6.3f) {
				v = 6.3f;
			}

			if (v > 7.2f) {
				pwV = 1.0f - (8.4f - v) / (8.4f - 7.2f) * 0.8f;
			} else {
				pwV = (v - 6.3f) / (7.2f - 6.3f) * 0.2f;
			}

			// pwV below 0.05 means a value under about 6.53, and the toast repeats on every such
			// report.
			if (pwV < 0.05) {
				parent.showTextToast(R.string.low_power_alert);
			}
		} else {
			// Non-numeric reports starting with PW set the charge icon by their last character, 1
			// shown and 0 hidden; any other ending leaves it unchanged.
			if (pwValue.startsWith("PW")) {
				if (pwValue.endsWith("0")) {// 未充电
					this.getButton("charge").isVisible = false;
				}
				if (pwValue.endsWith("1")) {// 充电状态
					this.getButton("charge").isVisible = true;
				}
			}
			if (pwValue.startsWith("FU")) {
			}
		}
	}

	/**
	 * Every command this view sends goes through the parent page.
	 */
	@Override
	public void sendCMD(String cmd) {
		parent.sendCMD(cmd);
	}

	/**
	 * Any touch marks the user as controlling and resets parent.hideClock under the parent's lock;
	 * on ACTION_UP both blocks run, so the flag ends false. The event then goes to the base class.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getPointerCount() > 0) {
			parent.isControling = true;
			synchronized (parent) {
				parent.hideClock = 0;
			}
			Log.i(Tag, "触点:parent.isControling = true");

		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			parent.isControling = false;
			synchronized (parent) {
				parent.hideClock = 0;
			}
			Log.i(Tag, "触点:parent.isControling = false");

		}

		return super.onTouchEvent(event);
	}

	/**
	 * Scanner connection built from this view's context at construction; its callback disconnects
	 * it once a scan completes.
	 */
	final MediaScannerConnection msc = new MediaScannerConnection(
			this.getContext(),
			new MediaScannerConnection.MediaScannerConnectionClient() {
				@Override
				public void onScanCompleted(String path, Uri uri) {
					msc.disconnect();
				}

				@Override
				public void onMediaScannerConnected() {
				}
			});

}
