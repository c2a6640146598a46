package com.kk.poem.activity;

import android.view.View;

import com.kk.poem.view.AlertDialogView;

/**
 * 关闭对话框
 * 
 */
class BackClickListener implements View.OnClickListener {
	
	/** 对话框 */
	final AlertDialogView dialog ;
	
	/** 主界面 */
	final DownloadActivity activity ;
	
	BackClickListener(DownloadActivity activity, AlertDialogView dialog) {
		this.activity = activity ;
		this.dialog = dialog ;
	}

	/**
	 * Only dismisses the dialog; the activity is not used here.
	 */
	@Override
	public void onClick(View v) {
		dialog.dismiss() ;
	}

}
