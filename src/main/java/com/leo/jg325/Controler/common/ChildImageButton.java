/*
 * Adds to the image button a link back to an owning ImageButton. Every constructor only forwards
 * its arguments to the matching ImageButton constructor, so drawing, commands and touch handling
 * come from the superclass, and the one added piece of state is the parent reference.
 */
package com.leo.jg325.Controler.common;

import android.graphics.PointF;

public class ChildImageButton extends ImageButton {

	/**
	 * Stays null after construction and is filled only by setParent or by direct assignment, since
	 * it is public, so code reading it must handle a button with no parent.
	 */
	public ImageButton parent;

	public ChildImageButton(int imageDownId, int imageUpId, String cmd, String cancelCmd,
			PointF position, boolean isShow) {
		super(imageDownId, imageUpId, cmd, cancelCmd, position, isShow);
	}

	public ChildImageButton(int imageId, String cmd, PointF position,
			boolean isShow, boolean isSlide, boolean isOnlyShow) {
		super(imageId, cmd, position, isShow, isSlide, isOnlyShow);
	}

	public ChildImageButton(int imageDownId, int imageUpId, String cmd, String cancelCmd,
			PointF position, ScaleSizeF sizeF, boolean isShow,
			boolean isSlide, int style) {
		super(imageDownId, imageUpId, cmd, cancelCmd, position, sizeF, isShow, isSlide, style);
	}

	public ChildImageButton(int imageId, String cmd, PointF position,
			boolean isShow, boolean isSlide) {
		super(imageId, cmd, position, isShow, isSlide);
	}

	public ChildImageButton(int imageId, String cmd, PointF position,
			boolean isShow) {
		super(imageId, cmd, position, isShow);
	}

	public ChildImageButton(int imageId, String cmd, String cancelCmd, PointF position,
			boolean isShow) {
		super(imageId, cmd, cancelCmd, position, isShow);
	}

	public ChildImageButton(int imageDownId, int imageUpId, String cmd, String cancelCmd,
			PointF position, ScaleSizeF sizeF, boolean isShow,
			boolean isSlide, boolean isOnlyShow) {
		super(imageDownId, imageUpId, cmd, cancelCmd, position, sizeF, isShow, isSlide, isOnlyShow);
	}

	public ChildImageButton(int imageId, String cmd, String cancelCmd, PointF position) {
		super(imageId, cmd, cancelCmd, position);
	}

	/**
	 * Replaces any earlier parent without checks; passing null detaches the button.
	 */
	public void setParent(ImageButton parent) {
		this.parent = parent;
	}
}
