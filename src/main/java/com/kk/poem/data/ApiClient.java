package com.kk.poem.data;

import android.content.Context;

import com.kk.poem.api.ApiCallback;
import com.kk.poem.db.guji.GujiDatabase;
import com.kk.poem.util.AppConfig;

/**
 * Loads the book's chapters and the poems from guji.db. The mask is a bit set of accepted poem
 * types (bit n accepts type n); a missing database gives null.
 */
public class ApiClient extends DataLoader {

	private static ApiClient instance;

	private ApiClient() {
	}

	/**
	 * The context is not kept: the database lives under StoragePath.rootDir.
	 */
	public static ApiClient getInstance(Context context) {
		if (instance == null) {
			instance = new ApiClient();
		}
		return instance;
	}

	/**
	 * One chapter or poem by id, a BookChapter; null when it is missing or its type is not in the
	 * mask.
	 */
	public void load(int what, final int id, final long mask, ApiCallback.Callback callback) {
		execute(what, callback, new Query() {
			@Override
			public Object run() {
				return GujiDatabase.getInstance().getPoemById(id, mask);
			}
		});
	}

	/**
	 * A List of BookChapter matching every non-empty filter, and AppConfig.chongshuSql when that
	 * is set. limit is an SQL limit such as "0, 10"; orderBy comes from AppConfig.getSortOrder().
	 */
	public void query(int what, final String dynasty, final String author, final String category,
			final String type, final String tag, final String limit, final String stage,
			final long mask, final String orderBy, ApiCallback.Callback callback) {
		final String condition = AppConfig.chongshuSql;
		execute(what, callback, new Query() {
			@Override
			public Object run() {
				return GujiDatabase.getInstance().queryPoems(dynasty, author, category, type, tag,
						limit, stage, mask, orderBy, condition);
			}
		});
	}
}
