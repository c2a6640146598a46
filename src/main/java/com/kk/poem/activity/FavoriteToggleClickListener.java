package com.kk.poem.activity;

import android.app.Activity;
import android.view.View;

import com.kk.poem.download.DownloadManager;
import com.kk.poem.util.FileUtil;
import com.kk.poem.view.AlertDialogView;

/**
 * 若尚未解包且文件存在，则开始解包，然后关闭对话框
 * 
 */
final class FavoriteToggleClickListener implements View.OnClickListener {
	
	final int poemId ;
	
	final Activity activity ;
	
	final AlertDialogView dialog ;

	
	FavoriteToggleClickListener(int poemId, Activity activity, AlertDialogView dialog) {
		this.poemId = poemId ;
		this.activity = activity;
		this.dialog = dialog ;
	}

	/**
	 * Unpacking starts only when none is running for this poem and its file exists; the dialog
	 * closes in every case.
	 */
	@Override
	public void onClick(View v) {
		if (!DownloadManager.isUnpacking(poemId) && FileUtil.fileExists(activity, poemId)) {
			DownloadManager.startUnpack(activity, poemId, false) ;
		}
		
		dialog.dismiss() ;
	}
}
