package com.leo.jg325.Controler.common;

import android.graphics.PointF;

public class ChildImageButton extends ImageButton {

	public ImageButton parent;

	public ChildImageButton(int id, int type, String name, String path,
			PointF position, boolean visible) {
		super(id, type, name, path, position, visible);
	}

	public ChildImageButton(int id, String name, PointF position,
			boolean visible, boolean alpha, boolean selected) {
		super(id, name, position, visible, alpha, selected);
	}

	public ChildImageButton(int id, int type, String name, String path,
			PointF position, ScaleSizeF sizeF, boolean visible,
			boolean alpha, int isOn) {
		super(id, type, name, path, position, sizeF, visible, alpha, isOn);
	}

	public ChildImageButton(int id, String name, PointF position,
			boolean visible, boolean alpha) {
		super(id, name, position, visible, alpha);
	}

	public ChildImageButton(int id, String name, PointF position,
			boolean visible) {
		super(id, name, position, visible);
	}

	public ChildImageButton(int id, String name, String path, PointF position,
			boolean visible) {
		super(id, name, path, position, visible);
	}

	public ChildImageButton(int id, int type, String name, String path,
			PointF position, ScaleSizeF sizeF, boolean visible,
			boolean mutual, boolean alpha) {
		super(id, type, name, path, position, sizeF, visible, mutual, alpha);
	}

	public ChildImageButton(int id, String name, String path, PointF position) {
		super(id, name, path, position);
	}

	public void setParent(ImageButton parent) {
		this.parent = parent;
	}
}
