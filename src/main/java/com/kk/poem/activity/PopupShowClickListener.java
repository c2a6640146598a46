/*
 * Shows the fragment's shared popupWindow as a drop-down below the anchor given at construction,
 * not below the clicked view.
 */
package com.kk.poem.activity;

import android.view.View;

/**
 * 在“更多”按钮下方弹出菜单
 * 
 */
class PopupShowClickListener implements View.OnClickListener {

	final PoemListFragment fragment ;

	/** 弹出菜单的位置依据 */
	final View anchor ;

	PopupShowClickListener(PoemListFragment fragment, View anchor) {
		this.fragment = fragment ;
		this.anchor = anchor ;
	}

	@Override
	public void onClick(View v) {
		fragment.popupWindow.showAsDropDown(anchor) ;
	}
}
