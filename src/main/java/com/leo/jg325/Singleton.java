package com.leo.jg325;

import com.dratelor.Consts;

import java.io.File;

/**
 * State shared by the control pages: where photos and videos go, the flags kept while the review
 * screen is open, and the screen size.
 */
public class Singleton {
	/** Recordings go where the review list looks for them. */
	public static String SAVE_ROOT_PATH = Consts.VIDEO_PATH;
	public static String SAVE_ROOT_PATH_VIDEOS = Consts.VIDEO_PATH;
	public static String SAVE_ROOT_PATH_PHOTOS = new File(Consts.VIDEO_PATH).getParent() + File.separator + "photo";
	public static boolean isOpeningReviewActivity = false;
	public static boolean controlSignBak = false;
	public static boolean gsensorSignBak = false;
	public static int screenW;
	public static int screenH;
}
