/*
 * Starts a download of the given package type when none is running and FileUtil.checkStorage
 * allows it, marks that row as downloading in DownloadActivity, and closes the dialog in every
 * case.
 */
package com.kk.poem.activity;

import android.view.View;

import com.kk.poem.download.DownloadManager;
import com.kk.poem.util.FileUtil;
import com.kk.poem.view.AlertDialogView;

/**
 * 若尚未下载且存储空间足够，则开始下载并更新列表状态，然后关闭对话框
 * 
 */
class ReadToggleClickListener implements View.OnClickListener {
	
	final DownloadActivity activity ;
	
	final int downloadType ;
	
	final AlertDialogView dialog ;

	
	ReadToggleClickListener(DownloadActivity activity, int downloadType, AlertDialogView dialog) {
		this.activity = activity ;
		this.downloadType = downloadType ;
		this.dialog = dialog ;
	}

	/**
	 * State 2, downloading, is applied only when a download is started here; otherwise the list keeps
	 * its state.
	 */
	@Override
	public void onClick(View v) {
		// The running check comes first, so storage is checked only when no download of this type
		// is active.
		if (!DownloadManager.isDownloading(downloadType) && FileUtil.checkStorage(activity, downloadType)) {
			DownloadManager.download(activity, downloadType, false) ;
			activity.applyState(downloadType, DownloadActivity.STATE_DOWNLOADING) ;
		}
		
		dialog.dismiss() ;
	}

}
