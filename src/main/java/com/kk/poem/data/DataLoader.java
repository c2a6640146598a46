package com.kk.poem.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.kk.poem.api.ApiCallback;
import com.kk.poem.util.StoragePath;

import java.io.File;

/**
 * Base of the loaders: runs a query off the UI thread and hands (what, result) to the callback on
 * the UI thread.
 */
public abstract class DataLoader {

	/**
	 * One query, run on a background thread.
	 */
	protected interface Query {
		Object run();
	}

	protected void execute(int what, ApiCallback.Callback callback, Query query) {
		new LoadTask(what, callback, query).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * One query on an open database.
	 */
	protected interface TableQuery {
		Object run(SQLiteDatabase db);
	}

	/**
	 * Runs the query on a database of the dict directory, opened read-only for this load only, so a
	 * deleted or upgraded package is never held open; null when the file is missing.
	 */
	protected void executeOnDict(int what, ApiCallback.Callback callback, final String fileName,
			final TableQuery query) {
		execute(what, callback, new Query() {
			@Override
			public Object run() {
				String filePath = StoragePath.rootDir + "dict/" + fileName;
				if (!new File(filePath).exists()) {
					return null;
				}
				SQLiteDatabase db = SQLiteDatabase.openDatabase(filePath, null,
						SQLiteDatabase.OPEN_READONLY, new DbErrorHandler());
				try {
					return query.run(db);
				} finally {
					db.close();
				}
			}
		});
	}

	/**
	 * The text of poem id under label in a table (poem_id, label, text); "" when it has none.
	 */
	public static String queryText(SQLiteDatabase db, String table, int id, long label) {
		Cursor cursor = db.rawQuery("SELECT text FROM " + table + " WHERE poem_id = ? AND label = ?",
				new String[] { String.valueOf(id), String.valueOf(label) });
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : "";
		} finally {
			cursor.close();
		}
	}

	private static class LoadTask extends AsyncTask<Void, Void, Object> {
		private final int what;
		private final ApiCallback.Callback callback;
		private final Query query;

		LoadTask(int what, ApiCallback.Callback callback, Query query) {
			this.what = what;
			this.callback = callback;
			this.query = query;
		}

		@Override
		protected Object doInBackground(Void... params) {
			return query.run();
		}

		@Override
		protected void onPostExecute(Object result) {
			callback.onDataLoaded(what, result);
		}
	}
}
