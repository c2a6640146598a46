// Stand-in for the Umeng update service (com.umeng.update.UmengUpdateAgent): checks for a newer
// version of the app and offers it in a dialog. No server is asked: every check is recorded in
// `checks` and answered "no update" (status 1) unless a test set another answer with
// setUpdateAnswer. The answer reaches the listener registered when the check was asked, on the main
// thread, as a posted message (as a network answer would arrive later).
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class UmengUpdateAgent {

	/** One entry per check: "update", "silent" or "force". */
	public static final List<String> checks = new ArrayList<String>();
	/** The updates offered in a dialog by showUpdateDialog. */
	public static final List<UpdateResponse> shownDialogs = new ArrayList<UpdateResponse>();
	/** The last value given to setUpdateAutoPopup. */
	public static boolean autoPopup = true;

	private static UmengUpdateListener updateListener;
	private static UmengDialogButtonListener dialogListener;
	private static int answerStatus = 1;
	private static UpdateResponse answerResponse;

	/** Test hook: the answer later checks give (status 0 has update, 1 none, 2 not on wifi, 3 timeout). */
	public static synchronized void setUpdateAnswer(int status, UpdateResponse response) {
		answerStatus = status;
		answerResponse = response;
	}

	public static synchronized void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static synchronized void setDialogListener(UmengDialogButtonListener listener) {
		dialogListener = listener;
	}

	public static synchronized void setUpdateAutoPopup(boolean popup) {
		autoPopup = popup;
	}

	public static void update(Context context) {
		check("update");
	}

	/** A check whose update would be fetched without asking the user. */
	public static void silentUpdate(Context context) {
		check("silent");
	}

	/** A check that the user asked for. */
	public static void forceUpdate(Context context) {
		check("force");
	}

	private static synchronized void check(String kind) {
		checks.add(kind);
		final UmengUpdateListener listener = updateListener;
		final int status = answerStatus;
		final UpdateResponse response = answerResponse;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onUpdateReturned(status, response);
				}
			});
		}
	}

	/** Offers the update; the button pressed is told to the dialog listener (5 update, 6 cancel, 7 ignore). */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
		synchronized (UmengUpdateAgent.class) {
			shownDialogs.add(response);
		}
		String version = response == null || response.version == null ? "" : response.version;
		String log = response == null || response.updateLog == null ? "" : response.updateLog;
		new AlertDialog.Builder(context)
				.setTitle("发现新版本 " + version)
				.setMessage(log)
				.setPositiveButton("立即更新", new ButtonListener(5))
				.setNegativeButton("以后再说", new ButtonListener(6))
				.setNeutralButton("忽略此版本", new ButtonListener(7))
				.show();
	}

	private static class ButtonListener implements DialogInterface.OnClickListener {
		private final int status;

		ButtonListener(int status) {
			this.status = status;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			UmengDialogButtonListener listener;
			synchronized (UmengUpdateAgent.class) {
				listener = dialogListener;
			}
			if (listener != null) {
				listener.onClick(status);
			}
		}
	}
}
