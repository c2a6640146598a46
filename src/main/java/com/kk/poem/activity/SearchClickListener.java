/*
 * Passes a click on to the fragment's openSearch, along with the clicked view.
 */
package com.kk.poem.activity;

import android.view.View;

/**
 * 打开搜索界面
 * 
 */
class SearchClickListener implements View.OnClickListener {

	final PoemListFragment fragment ;

	SearchClickListener(PoemListFragment fragment) {
		this.fragment = fragment ;
	}

	@Override
	public void onClick(View v) {
		fragment.openSearch(v) ;
	}
}
