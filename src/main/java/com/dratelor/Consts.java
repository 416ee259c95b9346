package com.dratelor;

import android.os.Environment;

import java.io.File;

public class Consts {
	private static final String ROOT = Environment.getExternalStorageDirectory().getPath()
			+ File.separator + "iHawk";
	/** Recordings; the review list shows the .mp4 files here. */
	public static final String VIDEO_PATH = ROOT + File.separator + "video";
	public static final String LOG_PATH = ROOT + File.separator + "log";
}
