/*
 * Draws a selection page of five buttons over a background and opens the module of the button the
 * user picks. doBeforeLoadImage adds the buttons and chooses the background resource, and draw
 * paints them each frame. A press stores the button's cmd in selectResult, and the release passes
 * that value to SelectTonPage.openModule. Buttons whose cmd starts with "light1" or "light2" are
 * drawn rotated by angle1 or angle2.
 */
package com.leo.jg325.Controler.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.SurfaceHolder;

import com.melvevel.ihawk.hd.R;
import com.melvevel.ihawk.Controler.jgremoter.SelectTonPage;

import java.util.Timer;
import java.util.TimerTask;

public class SelectPageImageView extends BaseImageView {
	public static final String PRESS_SETTING_VGA = "640x480";
	public static final String PRESS_SETTING_QVGA = "320x240";
	public static final String PRESS_INFO = "info";
	public static final String SELECTED_CONTROL_PAGE = "control";
	public static final String SELECTED_P2P = "p2p";
	public static final String SELECTED_SETPSW = "setPSW";
	public static final String SELECTED_SETWIFI = "setWifi";
	private String selectResult = "";

	public String getResultCode() {
		return selectResult;
	}

	private float angle1 = 0;
	private float angle2 = 360;
	private Timer timer = null;

	public SelectPageImageView(Context context) {
		super(context);

		timer = new Timer();
		// created but never scheduled
		TimerTask task = new TimerTask() {
			public void run() {
				// angle1 counts up and wraps past 360: 360 becomes 361, then 0. angle2 counts
				// down: 1 becomes 0, then resets to 360.
				angle1 += 1;
				if (angle1 > 360)
					angle1 = 0;

				
				angle2 -= 1;
				if (angle2 <=0 )
					angle2 = 360;
			}
		};
	}

	/** Ends the timer's thread with the surface; SelectTonPage builds a new view on resume. */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		timer.cancel();
	}

	@Override
	public void draw() {
		try {
			canvas = sfh.lockCanvas();
			// The black fill comes first, so any area the background bitmap does not cover shows
			// black.
			canvas.drawColor(Color.BLACK);
			paint.setColor(Color.BLACK);
			canvas.drawBitmap(backBmp, 0, 0, paint);

			// 按钮
			for (int i = 0; i < bmBtns.size(); i++) {
				// When isShow is true, downBmp is drawn; otherwise upBmp is drawn, and nothing is
				// drawn if upBmp is null.
				if (bmBtns.get(i).isShow) {
					if (bmBtns.get(i).cmd.startsWith("light1")) {
						Matrix matrix = new Matrix();
						// setTranslate followed by preRotate applies the rotation first, about the
						// bitmap's own centre, and then moves the image to rect's top-left, so it
						// spins in place.
						matrix.setTranslate(bmBtns.get(i).rect.left, bmBtns
								.get(i).rect.top);
						matrix.preRotate(angle1,
								bmBtns.get(i).downBmp.getWidth() / 2f,
								bmBtns.get(i).downBmp.getHeight() / 2f);
						paint.setColor(Color.BLACK);
						canvas.drawBitmap(bmBtns.get(i).downBmp, matrix, paint);
					} else if (bmBtns.get(i).cmd.startsWith("light2")) {
						Matrix matrix = new Matrix();
						matrix.setTranslate(bmBtns.get(i).rect.left, bmBtns
								.get(i).rect.top);
						matrix.preRotate(angle2,
								bmBtns.get(i).downBmp.getWidth() / 2f,
								bmBtns.get(i).downBmp.getHeight() / 2f);
						paint.setColor(Color.BLACK);
						canvas.drawBitmap(bmBtns.get(i).downBmp, matrix, paint);
					} else
						canvas.drawBitmap(bmBtns.get(i).downBmp,
								bmBtns.get(i).rect.left, bmBtns.get(i).rect.top,
								paint);
				} else {
					if (bmBtns.get(i).upBmp != null)
						canvas.drawBitmap(bmBtns.get(i).upBmp,
								bmBtns.get(i).rect.left, bmBtns.get(i).rect.top,
								paint);
				}
			}
		} catch (Exception exc) {
		} finally {
			// Any drawing error is swallowed, but the canvas is still posted if lockCanvas
			// returned one, so the surface is not left locked.
			try {
				if (canvas != null)
					sfh.unlockCanvasAndPost(canvas);
			} catch (Exception e) {
			}
		}
		return;
	}

	@Override
	protected void doPressButton(ImageButton ibBtn, PointF point) {
		super.doPressButton(ibBtn, point);
		MyLog.i(getClass().getSimpleName(), "\u9009\u951f\u53eb\u7889\u62f7\u9875\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u8004\ufffd"
				+ selectResult);

		// The release handler reads this value, so the press must come first.
		selectResult = ibBtn.cmd;
	}

	@Override
	protected void doReleaseButton(ImageButton ibBtn, PointF point) {
		// The host context must be a SelectTonPage or the cast fails; it receives the cmd of the
		// last pressed button.
		super.doReleaseButton(ibBtn, point);
		((SelectTonPage) getContext()).openModule(selectResult);
	}

	@Override
	protected void doBeforeLoadImage(int bitmapWidth, int bitmapHeight) {
		super.doBeforeLoadImage(bitmapWidth, bitmapHeight);

		// Four buttons share y 0.623 and step about 0.124 in x (0.253, 0.376, 0.500, 0.624), while
		// info sits alone at 0.833, 0.752.
		bmBtns.add(new ImageButton(R.drawable.btn_dni_light,
				R.drawable.btn_dni, SELECTED_P2P, SELECTED_P2P, new PointF(
						0.500f, 0.623f), true));
		bmBtns.add(new ImageButton(R.drawable.btn_local_light,
				R.drawable.btn_local, SELECTED_CONTROL_PAGE,
				SELECTED_CONTROL_PAGE, new PointF(0.624f, 0.623f), true));		
		bmBtns.add(new ImageButton(R.drawable.btn_safety_light,
				R.drawable.btn_safety, SELECTED_SETPSW, SELECTED_SETPSW,
				new PointF(0.253f, 0.623f), true));
		bmBtns.add(new ImageButton(R.drawable.btn_setwifi2_light,
				R.drawable.btn_setwifi2, SELECTED_SETWIFI,
				SELECTED_SETWIFI, new PointF(0.376f, 0.623f),
				true));

		bmBtns.add(new ImageButton(R.drawable.info_down, R.drawable.info_up,
				PRESS_INFO, PRESS_INFO, new PointF(0.833f, 0.752f), true));

		backImageID = R.drawable.selectbackpage;
	}
}
