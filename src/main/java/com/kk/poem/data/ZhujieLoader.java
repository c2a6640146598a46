package com.kk.poem.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.kk.poem.api.ApiCallback;
import com.kk.poem.data.zhujie.ZhujieTable;

/**
 * Loads the notes of a poem from the zhujie note package as a ZhujieTable.Entry; null when the
 * package is not there.
 */
public class ZhujieLoader extends DataLoader {

	private static final String DB_FILE_NAME = "zhujie.db";
	private static ZhujieLoader instance;

	private ZhujieLoader() {
	}

	/**
	 * The context is not kept: the package lives under StoragePath.rootDir.
	 */
	public static ZhujieLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ZhujieLoader();
		}
		return instance;
	}

	public void load(int what, final int id, final long label, ApiCallback.Callback callback) {
		executeOnDict(what, callback, DB_FILE_NAME, new TableQuery() {
			@Override
			public Object run(SQLiteDatabase db) {
				return ZhujieTable.query(db, id, label);
			}
		});
	}
}
