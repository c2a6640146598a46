package com.kk.poem.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.api.ApiCallback;
import com.kk.poem.data.shangxi.ShangxiTable;

/**
 * Loads the appreciation of a poem from the shangxi note package as a ShangxiTable.Entry; null when the
 * package is not there.
 */
public class ShangxiLoader extends DataLoader {

	private static final String DB_FILE_NAME = "shangxi.db";
	private static ShangxiLoader instance;

	private ShangxiLoader() {
	}

	/**
	 * The context is not kept: the package lives under StoragePath.rootDir.
	 */
	public static ShangxiLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ShangxiLoader();
		}
		return instance;
	}

	public void load(int what, final int id, final long label, ApiCallback.Callback callback) {
		executeOnDict(what, callback, DB_FILE_NAME, new TableQuery() {
			@Override
			public Object run(SQLiteDatabase db) {
				return ShangxiTable.query(db, id, label);
			}
		});
	}
}
