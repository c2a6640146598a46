/*
 * Wraps a title-less Dialog built from the loading_dialog layout that shows a message and a
 * loading label. The setters only store values. show looks up the two text views, styles them with
 * TextStyler, fills in the stored text and applies the cancelable flag before displaying the
 * dialog.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.kk.poem.util.ResourceHelper;
import com.kk.poem.util.TextStyler;

public class LoadingDialogView {

	private Dialog dialog;
	
	private TextView messageView;
	private TextView loadingView;

	private ResourceHelper resHelper;
	private Context context;
	private String message;
	private String loadingText;
	/**
	 * Defaults to false, so unless setCancelable(true) is called, the back key does not close the
	 * dialog and only dismiss does.
	 */
	private boolean cancelable;
	
	public LoadingDialogView(Context context) {
		this.context = context;
		this.resHelper = new ResourceHelper(context.getResources(), context);
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(resHelper.getLayoutId("loading_dialog"));
	}
	
	public void setMessageRes(int resId){
		message = context.getResources().getString(resId);
	}
	
	public void setMessage(String message){
		this.message = message;
	}
	
	public void setLoadingTextRes(int resId){
		loadingText = context.getResources().getString(resId);
	}
	
	public void setLoadingText(String loadingText){
		this.loadingText = loadingText;
	}
	
	public void setCancelable(boolean cancelable){
		this.cancelable = cancelable;
	}
	
	public void show(){
		messageView = (TextView) dialog.findViewById(resHelper.getViewId("text_content"));
		loadingView = (TextView) dialog.findViewById(resHelper.getViewId("text_loading"));
		TextStyler.apply(context, messageView, loadingView);
		messageView.setText(message);
		loadingView.setText(loadingText);
		dialog.setCancelable(cancelable);
		dialog.show();
	}
	
	public void dismiss(){
		dialog.dismiss();
	}
}
