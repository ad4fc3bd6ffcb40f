/*
 * Holds values shared across the app: the gallery request code, the static bitmap list that
 * CardLayout reads, preference key names, photo counts per difficulty, a device-type check,
 * external storage paths and the resource ids of the bundled default images. Every field is
 * static, and every field except imgList is final.
 */
package com.draroro.couplegame;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.util.ArrayList;

/**
 * imgList is never assigned here, so it stays null until other code sets it;
 * CardLayout.setPhotoIndex skips it while it is null or empty, and otherwise indexes it directly
 * by photo index.
 */
public class Constants {
	/**
	 * Image select activity code.
	 */
	public static final int RESULT_MULTIPLE_GALLERY = 1001;
	/**
	 * image list for all activity Using in CardLayout
	 */
	public static ArrayList<Bitmap> imgList;

	/**
	 * Lists of preferences store name
	 */
	public static final String PREF_CHOSEN_PRESET = "pref_preset";
	public static final String PREF_CHOSEN_CARD = "pref_card";
	public static final String PREF_TAKING_TIME = "pref_taking_time";
	public static final String PREF_PRESET_NAME = "pref_preset_name";
	public static final String PREF_FIRST = "pref_first";
	public static final String PREF_PLAYER_NUMBER = "pref_player_number";
	public static final String PREF_SOUND = "pref_sound";
	public static final String PREF_REVIEW_COUNT = "pref_review_count";
	public static final String PREF_DIFFICULTY = "pref_difficulty";
	public static final String PREF_BEST_TIME_EASY = "pref_best_time_easy";
	public static final String PREF_BEST_TIME_NORMAL = "pref_best_time_normal";
	public static final String PREF_BEST_TIME_HARD = "pref_best_time_hard";

	/**
	 * Counts of images per difficulty.
	 */
	public static final int PHONE_PHOTO_LOW = 6;
	public static final int PHONE_PHOTO_MID = 10;
	public static final int PHONE_PHOTO_HIGH = 15;
	/**
	 * Phones and tablets share the same top count of 15.
	 */
	public static final int TABLET_PHOTO_HIGH = 15;
	/**
	 * Store-scheme URI for this app's details page, built from its package name.
	 */
	public static final String MARKET_URI = "market://details?id=com.draroro.couplegame";

	/**
	 * Returns true unless the check_device string resource equals exactly "Phone", so any other
	 * value counts as a tablet; the answer follows whichever value that resource resolves to for
	 * the current configuration.
	 */
	public static boolean isTabletDevice(Context context) {
		boolean result = true;

		if (context.getString(R.string.check_device).equals("Phone"))
			result = false;

		return result;
	}

	/**
	 * Both paths are built once, when the class loads, from the external storage root. The preset
	 * folder sits inside the screenshot folder, and because it ends in a slash a file name can be
	 * appended directly.
	 */
	public static final String EXTERNAL_DIR_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/A_Pair/.Preset/";

	public static final String EXTERNAL_DIR_SCREENSHOT_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/A_Pair/";

	public static final int PRESET_MAX = 3;
	
	/**
	 * Sixty drawable ids in order, so index i holds img_default_(i + 1).
	 */
	public static final int[] DEFAULT_IMAGE = { R.drawable.img_default_1,
		R.drawable.img_default_2, R.drawable.img_default_3,
		R.drawable.img_default_4, R.drawable.img_default_5,
		R.drawable.img_default_6, R.drawable.img_default_7,
		R.drawable.img_default_8, R.drawable.img_default_9,
		R.drawable.img_default_10, R.drawable.img_default_11,
		R.drawable.img_default_12, R.drawable.img_default_13,
		R.drawable.img_default_14, R.drawable.img_default_15,
		R.drawable.img_default_16, R.drawable.img_default_17,
		R.drawable.img_default_18, R.drawable.img_default_19,
		R.drawable.img_default_20, R.drawable.img_default_21,
		R.drawable.img_default_22, R.drawable.img_default_23,
		R.drawable.img_default_24, R.drawable.img_default_25,
		R.drawable.img_default_26, R.drawable.img_default_27,
		R.drawable.img_default_28, R.drawable.img_default_29,
		R.drawable.img_default_30, R.drawable.img_default_31,
		R.drawable.img_default_32, R.drawable.img_default_33,
		R.drawable.img_default_34, R.drawable.img_default_35,
		R.drawable.img_default_36, R.drawable.img_default_37,
		R.drawable.img_default_38, R.drawable.img_default_39,
		R.drawable.img_default_40, R.drawable.img_default_41,
		R.drawable.img_default_42, R.drawable.img_default_43,
		R.drawable.img_default_44, R.drawable.img_default_45,
		R.drawable.img_default_46, R.drawable.img_default_47,
		R.drawable.img_default_48, R.drawable.img_default_49,
		R.drawable.img_default_50, R.drawable.img_default_51,
		R.drawable.img_default_52, R.drawable.img_default_53,
		R.drawable.img_default_54, R.drawable.img_default_55,
		R.drawable.img_default_56, R.drawable.img_default_57,
		R.drawable.img_default_58, R.drawable.img_default_59,
		R.drawable.img_default_60 };
}
