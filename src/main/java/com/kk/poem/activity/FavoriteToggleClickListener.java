package com.kk.poem.activity;

import android.app.Activity;
import android.view.View;

import com.kk.poem.download.DownloadManager;
import com.kk.poem.util.FileUtil;
import com.kk.poem.view.AlertDialogView;

/**
 * 若尚未下载且存储空间足够，则开始下载，然后关闭对话框
 * 
 */
final class FavoriteToggleClickListener implements View.OnClickListener {
	
	final int downloadType ;
	
	final Activity activity ;
	
	final AlertDialogView dialog ;

	
	FavoriteToggleClickListener(int downloadType, Activity activity, AlertDialogView dialog) {
		this.downloadType = downloadType ;
		this.activity = activity;
		this.dialog = dialog ;
	}

	/**
	 * The download starts only when none is running for this type and there is room; the dialog
	 * closes in every case.
	 */
	@Override
	public void onClick(View v) {
		if (!DownloadManager.isDownloading(downloadType) && FileUtil.checkStorage(activity, downloadType)) {
			DownloadManager.download(activity, downloadType, false) ;
		}
		
		dialog.dismiss() ;
	}
}
