package com.kk.poem.activity;

import android.view.View;

import com.kk.poem.download.DownloadManager;
import com.kk.poem.util.FileUtil;
import com.kk.poem.view.AlertDialogView;

/**
 * 若尚未下载且存储空间足够，则开始下载，然后关闭对话框
 * 
 */
class DownloadToggleClickListener implements View.OnClickListener {
	
	final DownloadActivity activity ;
	
	final int downloadType ;
	
	final AlertDialogView dialog ;

	
	DownloadToggleClickListener(DownloadActivity activity, int downloadType, AlertDialogView dialog) {
		this.activity = activity ;
		this.downloadType = downloadType ;
		this.dialog = dialog ;
	}

	/**
	 * Skips the download if one is running or the storage lacks room, so taps never start it twice; the
	 * dialog closes either way.
	 */
	@Override
	public void onClick(View v) {
		if (!DownloadManager.isDownloading(downloadType) && FileUtil.checkStorage(activity, downloadType)) {
			DownloadManager.download(activity, downloadType, false) ;
		}
		
		dialog.dismiss() ;
	}

}
