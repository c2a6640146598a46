/*
 * Shows the about screen with the app version, a close button, a manual update check and a long
 * press that reveals the distribution channel. When the remote config value "open_umeng_upgrade"
 * is "on", the activity turns off the update agent's automatic popup and registers itself as both
 * result and dialog listener. Update results then arrive in onUpdateReturned, which decides
 * between the update dialog and a toast, and dialog button choices arrive in onClick(int).
 * Analytics is told of each resume and pause.
 */
package com.kk.poem.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.poem.analytics.Analytics;
import com.kk.poem.util.FileUtil;
import com.kk.poem.util.NetworkUtil;
import com.kk.poem.util.StoragePath;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class AboutActivity extends ResIDActivity implements View.OnClickListener,
		View.OnLongClickListener, UmengDialogButtonListener, UmengUpdateListener {

	private static final String TAG = "KKPOEM_AboutActivity";

	private TextView titleView;
	private ImageButton closeButton;
	private Button updateButton;
	private View channelView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(resIdUtil.getLayoutId("about"));
		String updateConfig = MobclickAgent.getConfigParams(
				AboutActivity.this, "open_umeng_upgrade");
		// Comparing from the literal means a missing config value (null) leaves the listeners
		// unregistered instead of throwing.
		if ("on".equals(updateConfig)) {
			// With auto popup off, the update dialog appears only through case 0 of
			// onUpdateReturned, which also records the dialog analytics event.
			UmengUpdateAgent.setUpdateAutoPopup(false);
			UmengUpdateAgent.setUpdateListener(this);
			UmengUpdateAgent.setDialogListener(this);
		}
		closeButton = (ImageButton) findViewByIdStr("setting_close_button_id");
		titleView = (TextView) findViewByIdStr("text_title");
		TextView versionTv = (TextView) findViewByIdStr("version_tv_id");
		updateButton = (Button) findViewByIdStr("button_check_update");
		channelView = findViewByIdStr("view_channel");

		versionTv.setText("v" + StoragePath.versionName);
		closeButton.setOnClickListener(this);
		updateButton.setOnClickListener(this);
		channelView.setOnLongClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.onResume(this);
		Analytics.onEvent(this, "about_resume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Analytics.onPause(this);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(closeButton)) {
			finish();
		} else if (v.equals(updateButton)) {
			// The check is requested only with connectivity, and the "now updating" toast is shown
			// right after the request, before any result is reported.
			if (NetworkUtil.isNetworkAvailable(this)) {
				UmengUpdateAgent.forceUpdate(this);
				showToastShortMsgByIdStr("about_nowupdate_toast_text");
			} else {
				showToastShortMsgByIdStr("about_without_network");
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (v.equals(channelView)) {
			Toast.makeText(
					AboutActivity.this,
					getResources().getString(resIdUtil.getStringId("channel_id"))
							+ FileUtil.getChannel(AboutActivity.this),
					Toast.LENGTH_SHORT).show();
		}
		// Returning false reports the long press as not consumed, so the view's normal handling
		// still follows the toast.
		return false;
	}

	@Override
	public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
		// Only statuses 0 to 3 are handled and any other value is ignored. Case 2 only logs, while
		// 1 and 3 also show a toast.
		switch (updateStatus) {
		case 0:
			UmengUpdateAgent.showUpdateDialog(this, updateInfo);
			Analytics.onEvent(this, "update_dialog_resume");
			Log.i(TAG, "UpdateStatus: has update");
			break;
		case 1:
			showToastShortMsgByIdStr("app_without_update");
			Log.i(TAG, "UpdateStatus: has no update");
			break;
		case 2:
			Log.i(TAG, "UpdateStatus: none wifi");
			break;
		case 3:
			showToastShortMsgByIdStr("app_check_update_timeout");
			Log.i(TAG, "UpdateStatus: time out");
			break;
		}

	}

	@Override
	public void onClick(int status) {
		// Only the confirm choice (5) records an analytics event. Choices 6 and 7 are only logged.
		switch (status) {
		case 5:
			Analytics.onEvent(this, "update_dialog_confirm");
			Log.i(TAG, "UpdateChoose: User chooses update");
			break;
		case 6:
			Log.i(TAG, "UpdateChoose: User chooses cancel");
			break;
		case 7:
			Log.i(TAG, "UpdateChoose: User chooses ignore");
			break;
		}
	}

}
