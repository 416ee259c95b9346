/*
 * A subclass adds its buttons and sets the background in doBeforeLoadImage. initUI then scales the
 * bitmaps to the view's size, places each button from its relative position and restores, by cmd,
 * the toggle and visibility each button had before. A drawing thread started when the surface is
 * created redraws every 40 ms until the surface is destroyed, and surfaceChanged lays the view out
 * again. Touches are tracked per pointer: a pointer that lands on a button keeps that button for
 * its moves and its release. Layout, drawing and touch handling all lock the view.
 */
package com.leo.jg325.Controler.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A SurfaceView that draws a background and a list of ImageButtons from a drawing thread, and
 * turns touches into press, move and release calls on the button under each finger.
 */
public class BaseImageView extends SurfaceView implements SurfaceHolder.Callback {
	protected String Tag = getClass().getSimpleName();
	protected SurfaceHolder sfh;
	protected Canvas canvas;
	protected Paint paint = new Paint();
	protected int backImageID = 0;
	protected Bitmap backBmp = null;
	protected List<ImageButton> bmBtns = new ArrayList<ImageButton>();
	public boolean isTurnRound = false;
	/** The button each pointer pressed, by pointer id. */
	private final SparseArray<ImageButton> pressed = new SparseArray<ImageButton>();
	private Thread drawThread = null;
	private volatile boolean isDrawing = false;

	public BaseImageView(Context context) {
		super(context);
		init();
	}

	public BaseImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		sfh = getHolder();
		sfh.addCallback(this);
		sfh.setFormat(PixelFormat.TRANSLUCENT);
		paint.setAntiAlias(true);
	}

	/** Lays the view out for its current size; does nothing before the view has one. */
	public void initUI() {
		initUI(getWidth(), getHeight());
	}

	public synchronized void initUI(int w, int h) {
		if (w <= 0 || h <= 0)
			return;
		// A new layout keeps each button's toggle and whether it is shown.
		Map<String, boolean[]> states = new HashMap<String, boolean[]>();
		// States are keyed by cmd, so two buttons with the same cmd share one saved state, the
		// later button's.
		for (ImageButton btn : bmBtns)
			states.put(btn.cmd, new boolean[] { btn.isPress, btn.isVisible });
		// Bitmaps are recycled before the list is cleared, because after the clear they can no
		// longer be reached.
		recycleBitmap();
		bmBtns.clear();
		doBeforeLoadImage(w, h);
		float sx = 1, sy = 1;
		// The scale factors come from the background. A 400x300 image on an 800x600 view gives sx
		// = sy = 2, and buttons without sizeF are scaled by the same factors. With no background
		// the factors stay 1 and buttons keep their decoded size.
		if (backImageID > 0) {
			Bitmap org = BitmapFactory.decodeResource(getResources(), backImageID);
			sx = w / (float) org.getWidth();
			sy = h / (float) org.getHeight();
			backBmp = Bitmap.createScaledBitmap(org, w, h, true);
		}
		for (ImageButton btn : bmBtns) {
			btn.downBmp = loadBitmap(btn.imageDownId, btn, w, h, sx, sy);
			btn.upBmp = loadBitmap(btn.imageUpId, btn, w, h, sx, sy);
			Bitmap any = btn.downBmp != null ? btn.downBmp : btn.upBmp;
			// Position is a fraction of the view: (0.5, 0.25) on 800x600 puts the top-left corner
			// at (400, 150). The size is that of the down bitmap, else the up bitmap, else zero.
			float left = btn.position.x * w, top = btn.position.y * h;
			btn.orgRect.set(left, top, left + (any == null ? 0 : any.getWidth()),
					top + (any == null ? 0 : any.getHeight()));
			btn.resetRect();
		}
		doAfterLoadImage(w, h);
		for (ImageButton btn : bmBtns) {
			boolean[] state = states.get(btn.cmd);
			if (state != null) {
				btn.isPress = state[0];
				btn.isVisible = state[1];
			}
		}
	}

	private Bitmap loadBitmap(int id, ImageButton btn, int w, int h, float sx, float sy) {
		if (id <= 0)
			return null;
		Bitmap org = BitmapFactory.decodeResource(getResources(), id);
		// sizeF, when given, is a fraction of the view: sx 0.1 on an 800-wide view gives 80
		// pixels. The max with 1 keeps a size that rounds to zero valid for createScaledBitmap.
		int bw = btn.sizeF != null ? (int) (btn.sizeF.sx * w) : Math.round(org.getWidth() * sx);
		int bh = btn.sizeF != null ? (int) (btn.sizeF.sy * h) : Math.round(org.getHeight() * sy);
		return Bitmap.createScaledBitmap(org, Math.max(1, bw), Math.max(1, bh), true);
	}

	public synchronized void recycleBitmap() {
		if (backBmp != null)
			backBmp.recycle();
		backBmp = null;
		for (ImageButton btn : bmBtns) {
			if (btn.downBmp != null)
				btn.downBmp.recycle();
			if (btn.upBmp != null)
				btn.upBmp.recycle();
			btn.downBmp = null;
			btn.upBmp = null;
		}
	}

	/** Draws the background and every visible button. */
	public void draw() {
		try {
			canvas = sfh.lockCanvas();
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			if (backBmp != null)
				canvas.drawBitmap(backBmp, 0, 0, paint);
			for (ImageButton btn : bmBtns) {
				// A toggle (style 1) shows its state, the others whether they are shown.
				Bitmap b = (btn.style == 1 ? btn.isPress : btn.isShow) ? btn.downBmp : btn.upBmp;
				if (btn.isVisible && b != null)
					canvas.drawBitmap(b, btn.rect.left, btn.rect.top, paint);
			}
		} catch (Exception e) {
		} finally {
			if (canvas != null)
				sfh.unlockCanvasAndPost(canvas);
		}
	}

	/** The topmost visible button under (x, y), or null. */
	public ImageButton getButton(float x, float y) {
		// Searched from the end, so where buttons overlap the one added last, which is drawn on
		// top, takes the touch. Display-only buttons never take touches.
		for (int i = bmBtns.size() - 1; i >= 0; i--) {
			ImageButton btn = bmBtns.get(i);
			if (btn.isVisible && !btn.isOnlyShow && btn.getRect().contains(x, y))
				return btn;
		}
		return null;
	}

	public ImageButton getButton(String cmd) {
		for (ImageButton btn : bmBtns) {
			if (btn.cmd.equals(cmd))
				return btn;
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int idx = event.getActionIndex();
		int id = event.getPointerId(idx);
		PointF p = new PointF(event.getX(idx), event.getY(idx));
		synchronized (this) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN: {
				ImageButton btn = getButton(p.x, p.y);
				if (btn != null) {
					// The button stays with this pointer id until the pointer lifts, even if the
					// finger slides off it.
					pressed.put(id, btn);
					doPressButton(btn, p);
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < event.getPointerCount(); i++) {
					ImageButton btn = pressed.get(event.getPointerId(i));
					if (btn != null)
						doMoveButton(btn, new PointF(event.getX(i), event.getY(i)));
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			// A cancel is handled as a release, so no button is left pressed.
			case MotionEvent.ACTION_CANCEL: {
				ImageButton btn = pressed.get(id);
				// Removed before the release callback, so each press gets at most one release.
				pressed.remove(id);
				if (btn != null)
					doReleaseButton(btn, p);
				break;
			}
			}
		}
		return true;
	}

	protected void doPressButton(ImageButton btn, PointF point) {
		MyLog.i(Tag, "press " + btn.cmd);
	}

	protected void doMoveButton(ImageButton btn, PointF point) {
	}

	protected void doReleaseButton(ImageButton btn, PointF point) {
		MyLog.i(Tag, "release " + btn.cmd);
	}

	/** Adds the buttons and sets backImageID before the bitmaps load. */
	protected void doBeforeLoadImage(int bitmapWidth, int bitmapHeight) {
	}

	protected void doAfterLoadImage(int bitmapWidth, int bitmapHeight) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		isDrawing = true;
		drawThread = new Thread(new Runnable() {
			public void run() {
				while (isDrawing) {
					synchronized (BaseImageView.this) {
						// isDrawing is checked again under the lock, because surfaceDestroyed may
						// clear it while this thread waits. Nothing is drawn until buttons exist.
						if (isDrawing && !bmBtns.isEmpty())
							draw();
					}
					try {
						Thread.sleep(40);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, Tag + "-draw");
		drawThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		initUI(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		isDrawing = false;
		if (drawThread != null)
			drawThread.interrupt();
		drawThread = null;
	}
}
