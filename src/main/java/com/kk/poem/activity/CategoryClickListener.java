/*
 * Click listener that makes the shared fragment's stageSpinner visible; hiding it is done
 * elsewhere.
 */
package com.kk.poem.activity;

import android.view.View;

/**
 * 显示学习阶段的选择框；点它一下又会隐藏（见 PoemListFragment.onClick）
 * 
 */
class CategoryClickListener implements View.OnClickListener {

	final PoemListFragment fragment ;

	CategoryClickListener(PoemListFragment fragment) {
		this.fragment = fragment ;
	}

	@Override
	public void onClick(View v) {
		fragment.stageSpinner.setVisibility(View.VISIBLE) ;
	}
}
