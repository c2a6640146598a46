package com.kk.poem.util;

import android.util.Log;

/**
 * Logs what should not happen. The stack trace tells where it happened.
 */
public class DebugUtils {

	private static final String TAG = "DebugUtils";

	/** This is a release build. */
	private static final boolean DEBUG = false;

	public static boolean isDebugMode() {
		return DEBUG;
	}

	public static void log(String message) {
		Log.d(TAG, message);
	}

	/** A type, state or message code that no branch handles. */
	public static void logUnknownType(int value) {
		Log.w(TAG, "unexpected value: " + value, new Throwable());
	}

	/** A branch that should never be taken. */
	public static void reportUnexpected() {
		Log.w(TAG, "unexpected case", new Throwable());
	}
}
