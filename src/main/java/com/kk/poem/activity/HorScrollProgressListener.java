/*
 * Moves the activity's progress bar as the horizontal list scrolls, scaling the current index by
 * the chapter count.
 */
package com.kk.poem.activity;

import com.kk.poem.view.HorListView;

/**
 * 横向列表滚动时更新进度条
 * 
 * 
 */
class HorScrollProgressListener implements HorListView.ScrollListener {
	
	/** 主 Activity */
	final MainActivity activity ;
	
	HorScrollProgressListener(MainActivity activity) {
		this.activity = activity ;
	}

	@Override
	public void onScrollProgress(int current, int total) {
		int max = 200 ;
		if (activity.menuAdapter != null && activity.menuAdapter.isSingleColumn()) {
			max = 100 ;
		}
		
		// Integer math: at item 5 of 20 chapters, 200 * 5 / 20 gives 50, or 25 when single-column
		// mode sets the scale to 100.
		activity.progressBar.setProgress((max * current / activity.chapters.size())) ;
	}

}
