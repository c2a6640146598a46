package com.kk.poem.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

/**
 * The user's settings, kept in preferences.
 */
public class PreferenceStore {

	/** The reader's text sizes in sp for font size 1, 2 and 3. */
	public static final int FONT_SMALL = 16;
	public static final int FONT_MEDIUM = 18;
	public static final int FONT_LARGE = 20;

	private static final String PREFS_NAME = "settings";
	private static final String KEY_FONT_SIZE = "font_size";
	private static final String KEY_RECORD_HISTORY = "record_history";
	private static final String KEY_AUTO_DOWNLOAD = "auto_download";
	private static final String KEY_STORAGE_PATH = "storage_path";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** 1 small, 2 medium (the default), 3 large. */
	public static int getFontSize(Context context) {
		return prefs(context).getInt(KEY_FONT_SIZE, 2);
	}

	/** Stores the font size; true when it differs from the stored one. */
	public static boolean setFontSize(Context context, int size) {
		if (getFontSize(context) == size) {
			return false;
		}
		prefs(context).edit().putInt(KEY_FONT_SIZE, size).commit();
		return true;
	}

	/** Whether opened poems go into the search history; on by default. */
	public static boolean isHistoryEnabled(Context context) {
		return prefs(context).getBoolean(KEY_RECORD_HISTORY, true);
	}

	public static void setRecordHistoryEnabled(Context context, boolean enabled) {
		prefs(context).edit().putBoolean(KEY_RECORD_HISTORY, enabled).commit();
	}

	/** Whether packages download by themselves on wifi; off by default. */
	public static boolean isAutoDownload(Context context) {
		return prefs(context).getBoolean(KEY_AUTO_DOWNLOAD, false);
	}

	public static void setAutoDownload(Context context, boolean enabled) {
		prefs(context).edit().putBoolean(KEY_AUTO_DOWNLOAD, enabled).commit();
	}

	/** The chosen storage root; the external storage until one is chosen. */
	public static String getStoragePath(Context context) {
		return prefs(context).getString(KEY_STORAGE_PATH, Environment.getExternalStorageDirectory().getPath());
	}

	public static void setStoragePath(Context context, String path) {
		prefs(context).edit().putString(KEY_STORAGE_PATH, path).commit();
	}
}
