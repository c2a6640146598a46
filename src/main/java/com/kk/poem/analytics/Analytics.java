package com.kk.poem.analytics;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's statistics: page sessions, events and error reports, handed to the analytics service.
 */
public class Analytics {

	public static void onResume(Context context) {
		MobclickAgent.onResume(context);
	}

	public static void onPause(Context context) {
		MobclickAgent.onPause(context);
	}

	public static void onEvent(Context context, String eventId) {
		MobclickAgent.onEvent(context, eventId);
	}

	/** An event with one parameter. */
	public static void onEvent(Context context, String eventId, String key, String value) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(key, value);
		MobclickAgent.onEvent(context, eventId, params);
	}

	/** An error, with where it was caught ("File.java:123"). */
	public static void reportError(String location, String error) {
		MobclickAgent.reportError(null, location + " " + error);
	}
}
