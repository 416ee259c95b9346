package com.leo.jg325.Controler.common;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * A button drawn by BaseImageView: two bitmaps (down and up), placed by the top-left corner of its
 * rect relative to the view's size, or sized relative to the view when sizeF is given.
 */
public class ImageButton {
	public int imageDownId;
	public int imageUpId;
	public String cmd = "";
	public String cancelCmd = "";
	/** Relative top-left position (0..1 of the view's width and height). */
	public PointF position;
	public ScaleSizeF sizeF = null;
	public boolean isShow = true;
	public boolean isVisible = true;
	public boolean isPress = false;
	public boolean isSlide = false;
	public boolean isOnlyShow = false;
	public boolean isNotNeedSend = true;
	public int style = 0;
	public RectF rect = new RectF();
	public RectF orgRect = new RectF();
	public Bitmap downBmp = null;
	public Bitmap upBmp = null;

	public ImageButton(int imageDownId, int imageUpId, String cmd, String cancelCmd,
			PointF position, ScaleSizeF sizeF, boolean isShow, boolean isSlide, int style) {
		this.imageDownId = imageDownId;
		this.imageUpId = imageUpId;
		this.cmd = cmd == null ? "" : cmd;
		this.cancelCmd = cancelCmd == null ? "" : cancelCmd;
		this.position = position;
		this.sizeF = sizeF;
		this.isShow = isShow;
		this.isSlide = isSlide;
		this.style = style;
		// A button whose release command differs from its press command is one the device acts
		// on; one that repeats its command, or has none, is handled by the view itself.
		this.isNotNeedSend = "".equals(this.cancelCmd) || this.cancelCmd.equals(this.cmd);
	}

	public ImageButton(int imageDownId, int imageUpId, String cmd, String cancelCmd,
			PointF position, boolean isShow) {
		this(imageDownId, imageUpId, cmd, cancelCmd, position, null, isShow, false, 0);
	}

	public ImageButton(int imageDownId, int imageUpId, String cmd, String cancelCmd,
			PointF position, boolean isShow, int style) {
		this(imageDownId, imageUpId, cmd, cancelCmd, position, null, isShow, false, style);
	}

	public ImageButton(int imageDownId, int imageUpId, String cmd, String cancelCmd,
			PointF position, ScaleSizeF sizeF, boolean isShow, boolean isSlide, boolean isOnlyShow) {
		this(imageDownId, imageUpId, cmd, cancelCmd, position, sizeF, isShow, isSlide, 0);
		this.isOnlyShow = isOnlyShow;
	}

	public ImageButton(int imageId, String cmd, PointF position, boolean isShow,
			boolean isSlide, boolean isOnlyShow) {
		this(imageId, imageId, cmd, cmd, position, null, isShow, isSlide, isOnlyShow);
	}

	public ImageButton(int imageId, String cmd, PointF position, boolean isShow, boolean isSlide) {
		this(imageId, imageId, cmd, cmd, position, null, isShow, isSlide, 0);
	}

	public ImageButton(int imageId, String cmd, PointF position, boolean isShow) {
		this(imageId, imageId, cmd, cmd, position, isShow);
	}

	public ImageButton(int imageId, String cmd, String cancelCmd, PointF position, boolean isShow) {
		this(imageId, imageId, cmd, cancelCmd, position, isShow);
	}

	public ImageButton(int imageId, String cmd, String cancelCmd, PointF position) {
		this(imageId, imageId, cmd, cancelCmd, position, true);
	}

	public RectF getRect() {
		return rect;
	}

	public PointF getCenter() {
		return new PointF(rect.centerX(), rect.centerY());
	}

	public PointF getOrgCenter() {
		return new PointF(orgRect.centerX(), orgRect.centerY());
	}

	/** Moves the button so that its centre is at p; resetRect brings it back. */
	public void setCenter(PointF p) {
		rect.offset(p.x - rect.centerX(), p.y - rect.centerY());
	}

	/** Moves the button and makes that place its original one. */
	public void resetCenter(PointF p) {
		setCenter(p);
		orgRect.set(rect);
	}

	public void resetRect() {
		rect.set(orgRect);
	}
}
