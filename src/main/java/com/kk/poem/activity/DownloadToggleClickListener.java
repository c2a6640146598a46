package com.kk.poem.activity;

import android.view.View;

import com.kk.poem.download.DownloadManager;
import com.kk.poem.util.FileUtil;
import com.kk.poem.view.AlertDialogView;

/**
 * 若尚未解包且文件存在，则开始解包，然后关闭对话框
 * 
 */
class DownloadToggleClickListener implements View.OnClickListener {
	
	final DownloadActivity activity ;
	
	final int poemId ;
	
	final AlertDialogView dialog ;

	
	DownloadToggleClickListener(DownloadActivity activity, int poemId, AlertDialogView dialog) {
		this.activity = activity ;
		this.poemId = poemId ;
		this.dialog = dialog ;
	}

	/**
	 * Skips the unpack if one is running or the file is missing, so taps never start it twice; the
	 * dialog closes either way.
	 */
	@Override
	public void onClick(View v) {
		if (!DownloadManager.isUnpacking(poemId) && FileUtil.fileExists(activity, poemId)) {
			DownloadManager.startUnpack(activity, poemId, false) ;
		}
		
		dialog.dismiss() ;
	}

}
