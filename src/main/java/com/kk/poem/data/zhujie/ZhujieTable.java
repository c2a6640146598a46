package com.kk.poem.data.zhujie;

import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.data.DataLoader;

/**
 * The zhujie table of the zhujie note package, dict/zhujie.db: the notes of a poem, one row per
 * poem id and label, in zhujie(poem_id INTEGER, label INTEGER, text TEXT).
 */
public class ZhujieTable {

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
		entry.text = DataLoader.queryText(db, "zhujie", id, label);
		return entry;
	}
}
