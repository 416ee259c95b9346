package com.melvevel.ihawk.Controler.jgremoter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A prompt with a title, a message and an OK button that closes it.
 */
public class CustomDialog {
	private final Context context;

	public CustomDialog(Context context) {
		this.context = context;
	}

	public AlertDialog ShowOK(String title, String message) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
}
