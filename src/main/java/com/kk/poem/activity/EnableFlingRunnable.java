/*
 * Runnable that sets DetailActivity.flingEnabled to true, after which DetailGestureListener starts
 * acting on flings.
 */
package com.kk.poem.activity;

class EnableFlingRunnable implements Runnable {

	private final DetailActivity mDetailActivity;
	
	EnableFlingRunnable(DetailActivity detailActivity) {
		super();
		mDetailActivity = detailActivity;
	}
	


	@Override
	public void run() {
		mDetailActivity.flingEnabled = true;
	}

}
