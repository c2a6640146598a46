package com.kk.poem.data;

import android.content.Context;

import com.kk.poem.api.ApiCallback;
import com.kk.poem.yiwen.YiwenDatabase;

/**
 * Loads the translation of a chapter or poem from guji_yiwen.db as a yiwenTable.Entry.
 */
public class ChapterLoader extends DataLoader {

	private static ChapterLoader instance;

	private ChapterLoader() {
	}

	/**
	 * The context is not kept: the database lives under StoragePath.rootDir.
	 */
	public static ChapterLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ChapterLoader();
		}
		return instance;
	}

	public void load(int what, final int id, final long label, ApiCallback.Callback callback) {
		execute(what, callback, new Query() {
			@Override
			public Object run() {
				return YiwenDatabase.getInstance().getDetailById(id, label);
			}
		});
	}
}
