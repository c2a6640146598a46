package com.kk.poem.activity;

import android.view.View;

import com.kk.poem.download.DownloadManager;
import com.kk.poem.util.FileUtil;
import com.kk.poem.view.AlertDialogView;

/**
 * 若尚未解包且文件存在，则开始解包并更新列表状态，然后关闭对话框
 * 
 */
class ReadToggleClickListener implements View.OnClickListener {
	
	final DownloadActivity activity ;
	
	final int poemId ;
	
	final AlertDialogView dialog ;

	
	ReadToggleClickListener(DownloadActivity activity, int poemId, AlertDialogView dialog) {
		this.activity = activity ;
		this.poemId = poemId ;
		this.dialog = dialog ;
	}

	/**
	 * State 2 is applied only when an unpack is actually started here; otherwise the list keeps
	 * its state.
	 */
	@Override
	public void onClick(View v) {
		if (!DownloadManager.isUnpacking(poemId) && FileUtil.fileExists(activity, poemId)) {
			DownloadManager.startUnpack(activity, poemId, false) ;
			activity.applyState(poemId, 2) ;
		}
		
		dialog.dismiss() ;
	}

}
