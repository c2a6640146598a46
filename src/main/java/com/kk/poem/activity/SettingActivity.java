/*
 * Settings screen that binds its widgets by resource name, saves the font size and
 * history-recording choices to PreferenceStore, and sends other taps to the download, feedback,
 * about and share screens. initViews must run after setContentView, because it looks up every view
 * and presets the controls from the stored settings before any listener is attached. onClick
 * dispatches on which widget was tapped. onCheckedChanged saves the new font size, then redraws
 * the three radio buttons from the stored value, so the screen shows what PreferenceStore holds
 * rather than only the raw click.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.kk.poem.analytics.Analytics;
import com.kk.poem.util.ActivityResultHandler;
import com.kk.poem.util.DebugUtils;
import com.kk.poem.util.FileUtil;
import com.kk.poem.util.NetworkUtil;
import com.kk.poem.provider.PreferenceStore;
import com.kk.poem.view.ShareDialogView;
import com.umeng.fb.FeedbackAgent;

/**
 * Acts as its own click and radio-group listener; both callbacks compare events against the view
 * fields assigned in initViews, so those fields must be set before any event arrives.
 */
public class SettingActivity extends ResIDActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{
	private TextView titleView = null;
	private ImageButton closeButton = null;
	private TextView fontSizeTitleView = null;
	private TextView fontSizeDetailView = null;
	private RadioGroup fontSizeGroup = null;
	private TextView recordHistoryTitleView = null;
	private TextView recordHistoryDetailView = null;
	private ToggleButton recordHistoryToggle = null;
	private TextView downloadTitleView = null;
	private TextView downloadDetailView = null;
	private RelativeLayout downloadButton = null;
	private TextView feedbackTitleView = null;
	private TextView feedbackDetailView = null;
	private TextView feedbackQunDetailView = null;
	private TextView aboutTextView = null;
	private RelativeLayout feedbackButton = null;
	private RelativeLayout aboutButton = null;
	private Button shareButton = null;
	private Button guliButton = null;
	/**
	 * Created in onCreate after initViews; onActivityResult forwards every result delivered to
	 * this screen to it.
	 */
	ActivityResultHandler resultHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(resIdUtil.getLayoutId("setting_main"));
		// Must follow setContentView, because every lookup in initViews searches the inflated
		// layout.
		initViews();
		resultHandler = new ActivityResultHandler(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.onResume(this);
		Analytics.onEvent(this, "setting_resume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Analytics.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		resultHandler.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view){
		// Each branch compares the tapped view with a field from initViews; a view that matches no
		// branch is ignored.
		if(view.equals(closeButton)){
			finish();
		}else if(view.equals(recordHistoryToggle)){
			// A ToggleButton flips its state before its click listener runs, so isChecked already
			// gives the new state that is saved.
			boolean enabled = recordHistoryToggle.isChecked();
			PreferenceStore.setRecordHistoryEnabled(this, enabled);
			Analytics.onEvent(this, "setting_save_history");
		}else if(view.equals(downloadButton)){
			Intent intent = new Intent(SettingActivity.this, DownloadActivity.class);
			startActivity(intent);
		}else if(view.equals(feedbackButton)){
			FeedbackAgent agent = new FeedbackAgent(this);
			agent.startFeedbackActivity();
		}else if(view.equals(aboutButton)){
			Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
			startActivity(intent);
		}else if(view.equals(shareButton)){
			// Sharing needs a network; without one, only a short message is shown and no dialog
			// opens.
			if(!NetworkUtil.isNetworkAvailable(this)){
				showToastShortMsgByIdStr("network_disabled");
			}else{
				ShareDialogView dialogView = new ShareDialogView(this);
				dialogView.setShareListener(new SettingShareListener(this));
				dialogView.show();
			}
		}else if(view.equals(guliButton)){
			// Opens the feedback screen only when FileUtil.isAppInstalled returns false; otherwise
			// the tap does nothing.
			if(!FileUtil.isAppInstalled(this)){
				FeedbackAgent agent = new FeedbackAgent(this);
				agent.startFeedbackActivity();
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each known radio id maps to a stored size code of 1, 2 or 3. setFontSize reports whether
		// the value changed, and the toast appears only then, while the analytics event is sent
		// either way.
		if(checkedId == resIdUtil.getViewId("fontsize_radiobutton_small_id")){
			boolean changed = PreferenceStore.setFontSize(this, 1);
			if(changed){
				Toast.makeText(this, resIdUtil.getStringId("fontsize_change_small"), Toast.LENGTH_SHORT).show();
			}
			Analytics.onEvent(this, "setting_fontsize_small");
		}else if(checkedId == resIdUtil.getViewId("fontsize_radiobutton_medium_id")){
			boolean changed = PreferenceStore.setFontSize(this, 2);
			if(changed){
				Toast.makeText(this, resIdUtil.getStringId("fontsize_change_medium"), Toast.LENGTH_SHORT).show();
			}
			Analytics.onEvent(this, "setting_fontsize_middle");
		}else if(checkedId == resIdUtil.getViewId("fontsize_radiobutton_big_id")){
			boolean changed = PreferenceStore.setFontSize(this, 3);
			if(changed){
				Toast.makeText(this, resIdUtil.getStringId("fontsize_change_big"), Toast.LENGTH_SHORT).show();
			}
			Analytics.onEvent(this, "setting_fontsize_large");
		}else{
			// An unrecognized id writes nothing, but the buttons below are still redrawn from the
			// stored size.
			DebugUtils.logUnknownType(checkedId);
		}
		// Re-reads the stored size and uses size minus one as the child index, so a stored 3
		// selects child 2. The group must hold the small, medium and large buttons as its first
		// three children, in that order.
		int settingFontSize = PreferenceStore.getFontSize(this);
		RadioButton radioButton = (RadioButton) fontSizeGroup.getChildAt(settingFontSize-1);
		radioButton.setChecked(true);
		// Example: choosing large stores 3, so child 2 gets the big selected background and
		// children 0 and 1 get the plain small and mid backgrounds. Each branch resets the two
		// unselected buttons, which clears an earlier highlight.
		if(settingFontSize == 1){
			RadioButton rb1 = (RadioButton)fontSizeGroup.getChildAt(1);
			RadioButton rb2 = (RadioButton)fontSizeGroup.getChildAt(2);
			rb1.setBackgroundResource(resIdUtil.getDrawableId("setting_mid"));
			rb2.setBackgroundResource(resIdUtil.getDrawableId("setting_big"));
			radioButton.setBackgroundResource(resIdUtil.getDrawableId("setting_small_selected"));
		}else if(settingFontSize == 2){
			radioButton.setBackgroundResource(resIdUtil.getDrawableId("setting_mid_selected"));
			RadioButton rb1 = (RadioButton)fontSizeGroup.getChildAt(0);
			RadioButton rb2 = (RadioButton)fontSizeGroup.getChildAt(2);
			rb1.setBackgroundResource(resIdUtil.getDrawableId("setting_small"));
			rb2.setBackgroundResource(resIdUtil.getDrawableId("setting_big"));
		}else if(settingFontSize == 3){
			radioButton.setBackgroundResource(resIdUtil.getDrawableId("setting_big_selected"));
			RadioButton rb1 = (RadioButton)fontSizeGroup.getChildAt(0);
			RadioButton rb2 = (RadioButton)fontSizeGroup.getChildAt(1);
			rb1.setBackgroundResource(resIdUtil.getDrawableId("setting_small"));
			rb2.setBackgroundResource(resIdUtil.getDrawableId("setting_mid"));
		}
	}

	private void initViews() {
		closeButton = (ImageButton)findViewByIdStr("setting_close_button_id");
		titleView = (TextView) findViewByIdStr("text_title");
		fontSizeTitleView = (TextView) findViewByIdStr("fontsize_title_textview_id");
		fontSizeDetailView = (TextView) findViewByIdStr("fontsize_detail_title_textview_id");
		fontSizeGroup = (RadioGroup) findViewByIdStr("fontsize_radiogroup_id");
		recordHistoryTitleView = (TextView) findViewByIdStr("record_history_tv");
		recordHistoryDetailView = (TextView) findViewByIdStr("record_history_detail_tv");
		recordHistoryToggle = (ToggleButton)findViewByIdStr("setting_record_history_togglebutton_id");
		downloadTitleView = (TextView) findViewByIdStr("functionpackagedownload_tv");
		downloadDetailView = (TextView) findViewByIdStr("functionpackagedownload_detail_tv");
		downloadButton = (RelativeLayout)findViewByIdStr("setting_functionpackagedownload_button_id");
		feedbackTitleView = (TextView) findViewByIdStr("function_feedback_tv");
		feedbackDetailView = (TextView) findViewByIdStr("function_feedback_detail_tv");
		feedbackQunDetailView = (TextView) findViewByIdStr("function_feedback_detail_tv_qun");
		aboutTextView = (TextView)findViewByIdStr("text_about");
		feedbackButton = (RelativeLayout)findViewByIdStr("setting_feedback_button_id");
		aboutButton = (RelativeLayout) findViewByIdStr("setting_about_button_id");
		shareButton = (Button)findViewByIdStr("setting_fenxiang_button_id");
		guliButton = (Button)findViewByIdStr("setting_guli_button_id");
		closeButton.setOnClickListener(this);
		recordHistoryToggle.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		feedbackButton.setOnClickListener(this);
		aboutButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		guliButton.setOnClickListener(this);
		// The stored size must be 1 to 3 for getChildAt to find a button. The group is preset
		// before the listener is attached at the end of this method, so this first check does not
		// save the preference, show a toast or log an event.
		int settingFontSize = PreferenceStore.getFontSize(this);
		RadioButton radioButton = (RadioButton) fontSizeGroup.getChildAt(settingFontSize - 1);
		radioButton.setChecked(true);
		// Only the chosen button gets a selected background here; the other two keep whatever
		// background the layout gave them.
		if(settingFontSize == 1){
			radioButton.setBackgroundResource(resIdUtil.getDrawableId("setting_small_selected"));
		}else if(settingFontSize == 2){
			radioButton.setBackgroundResource(resIdUtil.getDrawableId("setting_mid_selected"));
		}else if(settingFontSize == 3){
			radioButton.setBackgroundResource(resIdUtil.getDrawableId("setting_big_selected"));
		}
		fontSizeGroup.setOnCheckedChangeListener(this);
		// setChecked does not invoke an OnClickListener, so loading the saved state does not save
		// it again.
		boolean enabled = PreferenceStore.isHistoryEnabled(this);
		recordHistoryToggle.setChecked(enabled);
	}
}
