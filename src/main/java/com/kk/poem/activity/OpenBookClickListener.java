/*
 * Opens the activity's current book in FBReader with an ACTION_VIEW intent built from the
 * activity's stored context, passing its bookId under the "BookId" extra.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.view.View;

import org.geometerplus.android.fbreader.FBReader;

/**
 * 用阅读器打开书籍
 * 
 */
class OpenBookClickListener implements View.OnClickListener {
	
	/** 主 Activity */
	final MainActivity activity ;
	
	OpenBookClickListener(MainActivity activity) {
		this.activity = activity ;
	}

	@Override
	public void onClick(View v) {
		activity.activityContext.startActivity (
				new Intent(activity.activityContext, FBReader.class)
				.setAction(Intent.ACTION_VIEW) 
				.putExtra("BookId", activity.bookId));
	}
}
