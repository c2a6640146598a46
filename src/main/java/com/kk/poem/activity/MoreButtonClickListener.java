/*
 * Shows the chapter menu in place of the logo, reveals the settings button wired to a
 * SettingsClickListener that points back here, then has the activity load its chapters.
 */
package com.kk.poem.activity;

import android.view.View;

/**
 * 显示目录菜单并加载章节
 * 
 */
class MoreButtonClickListener implements View.OnClickListener {
	
	/** 主 Activity */
	final MainActivity activity ;
	
	MoreButtonClickListener(MainActivity activity) {
		this.activity = activity ;
	}

	@Override
	public void onClick(View v) {
		activity.menuList.setVisibility(View.VISIBLE) ;
		activity.logoImage.setVisibility(View.GONE) ;
		activity.settingsButton.setVisibility(View.VISIBLE) ;
		activity.settingsButton.setOnClickListener(new SettingsClickListener(this));
		activity.loadChapters() ;
	}
}
