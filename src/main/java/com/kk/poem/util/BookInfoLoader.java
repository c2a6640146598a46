/*
 * Saves and restores the six poem list filters in the preferences file "book_info", each under a
 * key named like its field. load falls back to "" for any key never written, so a fresh install
 * gives an empty query.
 */
package com.kk.poem.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the poem list's filters in preferences.
 */
public class BookInfoLoader {

	private static final String PREFS_NAME = "book_info";

	/** The saved filters; all "" before anything was saved. */
	public static AppConfig.BookQuery load(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		AppConfig.BookQuery query = new AppConfig.BookQuery();
		query.dynasty = prefs.getString("dynasty", "");
		query.author = prefs.getString("author", "");
		query.category = prefs.getString("category", "");
		query.type = prefs.getString("type", "");
		query.tag = prefs.getString("tag", "");
		query.stage = prefs.getString("stage", "");
		return query;
	}

	public static void save(Context context, AppConfig.BookQuery query) {
		// All six keys go in one synchronous commit, so a load right after sees the whole query. A
		// null field removes its key, and load then reads "".
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("dynasty", query.dynasty)
				.putString("author", query.author)
				.putString("category", query.category)
				.putString("type", query.type)
				.putString("tag", query.tag)
				.putString("stage", query.stage)
				.commit();
	}
}
