/*
 * Click listener whose onClick does nothing; it only stores its owning PoemListFragment.
 */
package com.kk.poem.activity;

import android.view.View;

class NoOpClickListener implements View.OnClickListener {

	private final PoemListFragment mOwner;

	NoOpClickListener(PoemListFragment owner) {
		mOwner = owner;
	}

	@Override
	public void onClick(View v) {
	}

}
