/*
 * Runnable that tells the fragment's adapter its data changed, so the list view redraws.
 */
package com.kk.poem.activity;

/**
 * 刷新诗词列表
 * 
 */
class ListRefreshRunnable implements Runnable {

	final PoemListFragment fragment ;

	ListRefreshRunnable(PoemListFragment fragment) {
		this.fragment = fragment ;
	}

	@Override
	public void run() {
		fragment.adapter.notifyDataSetChanged() ;
	}
}
