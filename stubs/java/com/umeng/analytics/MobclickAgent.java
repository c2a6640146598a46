// Stand-in for the Umeng analytics service (com.umeng.analytics.MobclickAgent): page sessions,
// events, error reports and the online config parameters. Nothing is sent anywhere; every call is
// recorded in the static lists below, which a test can read (and clear).
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

	/** "resume ClassName" / "pause ClassName", one entry a call. */
	public static final List<String> sessions = new ArrayList<String>();
	/** The event id, followed by its parameters when it has any: "id{key=value}". */
	public static final List<String> events = new ArrayList<String>();
	/** The error texts reported. */
	public static final List<String> errors = new ArrayList<String>();
	/** How many times the online config was asked to update. */
	public static int onlineConfigUpdates;

	private static final Map<String, String> configParams = new HashMap<String, String>();

	public static synchronized void onResume(Context context) {
		sessions.add("resume " + context.getClass().getSimpleName());
	}

	public static synchronized void onPause(Context context) {
		sessions.add("pause " + context.getClass().getSimpleName());
	}

	public static synchronized void onEvent(Context context, String eventId) {
		events.add(eventId);
	}

	public static synchronized void onEvent(Context context, String eventId, Map<String, String> params) {
		events.add(eventId + params);
	}

	public static synchronized void reportError(Context context, String error) {
		errors.add(error);
	}

	public static synchronized void updateOnlineConfig(Context context) {
		onlineConfigUpdates++;
	}

	/** The online parameter of that name; null unless a test set it with {@link #setConfigParam}. */
	public static synchronized String getConfigParams(Context context, String key) {
		return configParams.get(key);
	}

	/** Test hook: the value the online config gives for key (null removes it). */
	public static synchronized void setConfigParam(String key, String value) {
		if (value == null) {
			configParams.remove(key);
		} else {
			configParams.put(key, value);
		}
	}
}
