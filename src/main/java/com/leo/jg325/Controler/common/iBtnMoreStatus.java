/*
 * Builds an ImageButton from six arguments, passing null, false and 0 for the base constructor's
 * three other parameters.
 */
package com.leo.jg325.Controler.common;

import android.graphics.PointF;

public class iBtnMoreStatus extends ImageButton {

	public iBtnMoreStatus(int imageDownId, int imageUpId, String cmd,
			String toolTip, PointF centerPoint, boolean isShow) {
		super(imageDownId, imageUpId, cmd, toolTip, centerPoint, null, isShow,
				false, 0);
	}
}
