package com.kk.poem.data.shangxi;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The shangxi table of the shangxi note package, dict/shangxi.db: the appreciation of a poem,
 * one row per poem id and label, in shangxi(poem_id INTEGER, label INTEGER, text TEXT).
 */
public class ShangxiTable {

	/**
	 * One entry; its text is "" when there is none.
	 */
	public static class Entry {
		public String text = "";
	}

	/**
	 * The entry of poem id under this label, or an empty entry when it has none.
	 */
	public static Entry query(SQLiteDatabase db, int id, long label) {
		Entry entry = new Entry();
		Cursor cursor = db.rawQuery("SELECT text FROM shangxi WHERE poem_id = ? AND label = ?",
				new String[] { String.valueOf(id), String.valueOf(label) });
		try {
			if (cursor.moveToFirst()) {
				entry.text = cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		return entry;
	}
}
