/*
 * Runnable that hides the fragment's toastView with GONE, so it no longer takes layout space.
 */
package com.kk.poem.activity;

import android.view.View;

/**
 * 隐藏筛选条件的提示
 * 
 */
class ToastHideRunnable implements Runnable {

	final PoemListFragment fragment ;

	ToastHideRunnable(PoemListFragment fragment) {
		this.fragment = fragment ;
	}

	@Override
	public void run() {
		fragment.toastView.setVisibility(View.GONE) ;
	}
}
