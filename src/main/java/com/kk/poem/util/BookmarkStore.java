/*
 * Stores two BookRecords, the last one read and one bookmark, each in its own preferences file.
 * Both go through put and get, which use the same six keys. Each save or addBookmark overwrites
 * the one record in its file, so there is at most one bookmark. get treats a missing "id" as no
 * record.
 */
package com.kk.poem.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps two records, each in its own preferences file: the last poem or chapter read, and the
 * bookmark.
 */
public class BookmarkStore {

	private static final String LAST_RECORD = "last_record";
	private static final String BOOKMARK = "bookmark";

	/** Stores the record as the last one read. */
	public static void save(Context context, AppConfig.BookRecord record) {
		put(context, LAST_RECORD, record);
	}

	/** The last record read, or null. */
	public static AppConfig.BookRecord getLastRecord(Context context) {
		return get(context, LAST_RECORD);
	}

	public static void addBookmark(Context context, AppConfig.BookRecord record) {
		put(context, BOOKMARK, record);
	}

	public static void removeBookmark(Context context) {
		// Clearing the file removes "id", so getBookmark returns null afterwards.
		context.getSharedPreferences(BOOKMARK, Context.MODE_PRIVATE).edit().clear().commit();
	}

	/** The bookmark, or null. */
	public static AppConfig.BookRecord getBookmark(Context context) {
		return get(context, BOOKMARK);
	}

	/**
	 * This writes all six keys in one commit and replaces whatever record the file held.
	 */
	private static void put(Context context, String name, AppConfig.BookRecord record) {
		context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
				.putInt("id", record.id)
				.putString("title", record.title)
				.putString("author", record.author)
				.putString("content", record.content)
				.putString("detail", record.detail)
				.putLong("time", record.time)
				.commit();
	}

	private static AppConfig.BookRecord get(Context context, String name) {
		SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		// Only "id" is checked, because put always writes it. A record whose id is 0 still counts
		// as present.
		if (!prefs.contains("id")) {
			return null;
		}
		AppConfig.BookRecord record = new AppConfig.BookRecord();
		record.id = prefs.getInt("id", 0);
		// A string field that was null when saved comes back null here.
		record.title = prefs.getString("title", null);
		record.author = prefs.getString("author", null);
		record.content = prefs.getString("content", null);
		record.detail = prefs.getString("detail", null);
		record.time = prefs.getLong("time", 0);
		return record;
	}
}
