package com.kk.poem.data;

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
	 * Opens a database of the dict directory read-only; null when the file is missing. The caller
	 * closes it.
	 */
	protected static SQLiteDatabase openDictDatabase(String fileName) {
		String filePath = StoragePath.rootDir + "dict/" + fileName;
		if (!new File(filePath).exists()) {
			return null;
		}
		return SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY,
				new DbErrorHandler());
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
