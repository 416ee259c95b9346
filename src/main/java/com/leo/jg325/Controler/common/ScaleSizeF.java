/*
 * A mutable pair of public float scale factors, sx and sy, set by the constructor.
 */
package com.leo.jg325.Controler.common;

public class ScaleSizeF {
	public ScaleSizeF(float _sx, float _sy) {
		sx = _sx;
		sy = _sy;
	}

	public float sx = 1;
	public float sy = 1;
}
