package com.kk.poem.yiwen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The whole translation of one chapter or poem from the yiwen table of guji_yiwen.db.
 */
public class yiwenPageTable {

	/**
	 * The texts of every label of poem id, in label order, one per line; "" when it has none.
	 */
	public static String query(SQLiteDatabase db, int id) {
		StringBuilder page = new StringBuilder();
		Cursor cursor = db.rawQuery("SELECT text FROM yiwen WHERE poem_id = ? ORDER BY label",
				new String[] { String.valueOf(id) });
		try {
			while (cursor.moveToNext()) {
				if (page.length() > 0) {
					page.append('\n');
				}
				page.append(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return page.toString();
	}
}
