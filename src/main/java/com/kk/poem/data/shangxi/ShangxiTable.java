package com.kk.poem.data.shangxi;

import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.data.DataLoader;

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
		entry.text = DataLoader.queryText(db, "shangxi", id, label);
		return entry;
	}
}
