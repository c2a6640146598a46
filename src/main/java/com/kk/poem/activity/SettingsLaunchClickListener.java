/*
 * Starts SettingActivity from MainActivity, using its stored activityContext for the intent;
 * unlike SettingsClickListener it holds the activity directly.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.view.View;

/**
 * 显示设置界面
 * 
 */
class SettingsLaunchClickListener implements View.OnClickListener {
	final MainActivity activity ;
	
	SettingsLaunchClickListener(MainActivity activity) {
		this.activity = activity ;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity.activityContext, SettingActivity.class) ;
		activity.startActivity(intent);		
	}
}
