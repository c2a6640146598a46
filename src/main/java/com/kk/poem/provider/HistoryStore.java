/*
 * Keeps the poems opened from search in one SQLite table, one row per poem id. addRecord inserts
 * with CONFLICT_REPLACE against the unique id column, so an existing row for that poem is deleted
 * and a new row takes a fresh _id. getRecords orders by _id descending, which puts the latest
 * insert first. Both go through getDatabase, which lazily builds one helper that all calls share.
 */
package com.kk.poem.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The poems opened from search, in the app's own history database: one row a poem, newest first.
 */
public class HistoryStore {

	public static class Record {
		public int id;
		public String title;
	}

	private static final String DB_NAME = "history.db";
	private static final String TABLE = "history";

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The UNIQUE on id is what CONFLICT_REPLACE collides on. AUTOINCREMENT never reuses an
			// _id, so each insert gets a larger _id than any before it. Nothing here reads extra
			// back.
			db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER UNIQUE, title TEXT, extra TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private static DbHelper helper;

	private static synchronized SQLiteDatabase getDatabase(Context context) {
		if (helper == null) {
			// The application context is used so the static helper does not hold on to an
			// activity.
			helper = new DbHelper(context.getApplicationContext());
		}
		return helper.getWritableDatabase();
	}

	/** Adds the poem; one already there is replaced, so it moves to the top. */
	public static void addRecord(Context context, int id, String title, String extra) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("title", title);
		values.put("extra", extra);
		getDatabase(context).insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static List<Record> getRecords(Context context) {
		List<Record> records = new ArrayList<Record>();
		// The indexes 0 and 1 read below follow this projection's order.
		Cursor cursor = getDatabase(context).query(TABLE, new String[] { "id", "title" }, null, null, null,
				null, "_id DESC");
		try {
			while (cursor.moveToNext()) {
				Record record = new Record();
				record.id = cursor.getInt(0);
				record.title = cursor.getString(1);
				records.add(record);
			}
		} finally {
			cursor.close();
		}
		return records;
	}
}
