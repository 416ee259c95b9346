/*
 * Shows the version string as the activity's whole content: one centred TextView, sized 24 sp,
 * built in code rather than from a layout.
 */
package com.melvevel.ihawk.Controler.jgremoter;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.melvevel.ihawk.hd.R;

/**
 * Shows the app's version.
 */
public class InfoActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView version = new TextView(this);
		version.setText(R.string.version);
		version.setTextSize(24);
		version.setGravity(Gravity.CENTER);
		setContentView(version);
	}
}
