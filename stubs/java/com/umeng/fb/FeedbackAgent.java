// Stand-in for the Umeng feedback service (com.umeng.fb.FeedbackAgent): syncing replies and
// opening the feedback screen. Nothing is sent; each request is recorded in a static list, by the
// simple class name of the context that asked, for a test to read (and clear).
package com.umeng.fb;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FeedbackAgent {

	/** One entry per sync() call. */
	public static final List<String> syncs = new ArrayList<String>();
	/** One entry per startFeedbackActivity() call. */
	public static final List<String> feedbackRequests = new ArrayList<String>();

	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void sync() {
		synchronized (FeedbackAgent.class) {
			syncs.add(context.getClass().getSimpleName());
		}
	}

	public void startFeedbackActivity() {
		synchronized (FeedbackAgent.class) {
			feedbackRequests.add(context.getClass().getSimpleName());
		}
	}
}
