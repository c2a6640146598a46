package com.kk.poem.api;

/**
 * Holds the callback type of every loader.
 */
public class ApiCallback {

	/**
	 * Called on the UI thread with the request code the caller passed and the loaded result, which
	 * is null when the database is missing.
	 */
	public interface Callback {
		void onDataLoaded(int what, Object data);
	}
}
