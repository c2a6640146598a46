/*
 * Menu click listener that closes the fragment's popup first, then opens SettingActivity with the
 * fragment's activity as the intent's context.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.view.View;

/**
 * 关闭弹出菜单并显示设置界面
 * 
 */
class PopupSettingClickListener implements View.OnClickListener {

	final PoemListFragment fragment ;

	PopupSettingClickListener(PoemListFragment fragment) {
		this.fragment = fragment ;
	}

	@Override
	public void onClick(View v) {
		fragment.popupWindow.dismiss() ;
		fragment.startActivity(new Intent(fragment.activity, SettingActivity.class)) ;
	}
}
