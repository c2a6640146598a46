package com.kk.poem.activity;

import android.view.View;

import com.kk.poem.download.DownloadManager;
import com.kk.poem.util.FileUtil;
import com.kk.poem.provider.DownloadProvider;
import com.kk.poem.view.AlertDialogView;

/**
 * 确保已开始删除数据包，并更新该文件的状态
 *
 *
 */
class DownloadPoemClickListener implements View.OnClickListener {
	
	final DownloadActivity activity ;
	
	final int downloadType ;
	
	/**
	 * 弹出的对话框
	 */
	final AlertDialogView dialog ;

	
	/**
	 * Holds the download type, which picks both the package to delete and the file whose stored
	 * status is reset.
	 */
	DownloadPoemClickListener(DownloadActivity activity, int downloadType, AlertDialogView dialog) {
		this.activity = activity ;
		this.downloadType = downloadType ;
		this.dialog = dialog ;
	}

	@Override
	public void onClick(View v) {		
		/**
		 * 如果没有在删除，首先启动删除
		 */
		if (!DownloadManager.isDeleting(downloadType)) {
			DownloadManager.deletePackage(activity, downloadType) ;
		}
		
		// The file name comes from the same type, so the status update matches the delete
		// started above.
		String fileName = FileUtil.getFileName(downloadType) ;
		
		// Status 0 and flag false are written on every tap, even when the delete was already
		// running.
		DownloadProvider.updateStatus(activity, fileName, 0) ;
		
		DownloadProvider.updateFlag(activity, fileName, false) ;
		
		dialog.dismiss() ;
	}

}
