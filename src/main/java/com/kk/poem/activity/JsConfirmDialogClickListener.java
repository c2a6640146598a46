/*
 * Confirms the pending JsResult so the page's blocked alert or confirm call returns, then
 * dismisses the AlertDialogView; it acts the same as JsConfirmClickListener.
 */
package com.kk.poem.activity;

import android.view.View;
import android.webkit.JsResult;

import com.kk.poem.view.AlertDialogView;

/**
 * 确认 JS 对话框并关闭
 * 
 *
 */
class JsConfirmDialogClickListener implements View.OnClickListener {
	
	final JsResult result ;
	
	final AlertDialogView dialog ;
	
	final EventActivity.DialogChromeClient handler ;
	
	JsConfirmDialogClickListener(EventActivity.DialogChromeClient handler, JsResult result, AlertDialogView dialog) {
		this.handler = handler ;
		this.result = result ;
		this.dialog = dialog ;
	}

	@Override
	public void onClick(View v) {
		result.confirm() ;
		dialog.dismiss();
	}

}
