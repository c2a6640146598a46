package com.kk.poem.yiwen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The yiwen table of guji_yiwen.db: the translation of a chapter or poem, one row per poem id and
 * label (schema in src/main/sql/guji_yiwen.sql).
 */
public class yiwenTable {

	/**
	 * One translation; its text is "" when there is none.
	 */
	public static class Entry {
		public String text = "";
	}

	/**
	 * The translation of poem id under this label, or an empty entry when it has none.
	 */
	public static Entry query(SQLiteDatabase db, int id, long label) {
		Entry entry = new Entry();
		Cursor cursor = db.rawQuery("SELECT text FROM yiwen WHERE poem_id = ? AND label = ?",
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
