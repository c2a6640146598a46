package com.kk.poem.yiwen;

import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.data.DataLoader;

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
		entry.text = DataLoader.queryText(db, "yiwen", id, label);
		return entry;
	}
}
