/*
 * Opens SettingActivity, building the intent from the activity's stored context and starting it
 * through the MainActivity reached via the parent more-button listener.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.view.View;

/**
 * 显示设置界面
 * 
 */
class SettingsClickListener implements View.OnClickListener {
	
	final MoreButtonClickListener parent ;
	
	SettingsClickListener(MoreButtonClickListener parent) {
		this.parent = parent ;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(parent.activity.activityContext, SettingActivity.class) ;
		parent.activity.startActivity(intent);
	}
}
