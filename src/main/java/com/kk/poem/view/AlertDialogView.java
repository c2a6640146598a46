/*
 * Wraps a title-less Android Dialog built from the alert_dialog layout as a yes/no prompt. Callers
 * set the message, button labels, button visibility and listeners through the setters, then call
 * show, which binds all of these to the views. Setters called after show have no effect until show
 * runs again. The instance itself is the dialog's click and cancel listener: it routes clicks on
 * the two buttons to the caller's listeners and forwards cancel events.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.poem.util.ResourceHelper;

public class AlertDialogView implements DialogInterface.OnCancelListener,OnClickListener{
	
	private Dialog dialog;
	
	private TextView contentView;
	private Button cancelButton;
	private Button okButton;
	private ImageView splitLine;
	
	private ResourceHelper resHelper;
	private Context context;
	/**
	 * Shown as the dialog's body text in text_content, not as a window title, because the dialog
	 * has no title bar.
	 */
	private String title;
	private String confirmText;
	private String cancelText;
	/**
	 * Both buttons are visible unless they are turned off before show.
	 */
	private boolean showCancelButton = true;
	private boolean showOkButton = true;
	private View.OnClickListener cancelListener;
	private View.OnClickListener okListener;
	private DialogInterface.OnCancelListener onCancelListener;
	
	public AlertDialogView(Context context) {
		this.resHelper = new ResourceHelper(context.getResources(), context);
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(resHelper.getLayoutId("alert_dialog"));
		this.context = context;
	}
	
	public void setTitleRes(int resId){
		title = context.getResources().getString(resId);
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public void setCancelTextRes(int resId){
		cancelText = context.getResources().getString(resId);
	}
	
	public void setCancelText(String text){
		cancelText = text;
	}
	
	public void setConfirmTextRes(int resId){
		confirmText = context.getResources().getString(resId);
	}
	
	public void setConfirmText(String text){
		confirmText = text;
	}
	
	public void setShowCancelButton(boolean showCancelButton){
		this.showCancelButton = showCancelButton;
	}
	
	public void setShowOkButton(boolean showOkButton){
		this.showOkButton = showOkButton;
	}
	
	public void setCancelListener(View.OnClickListener listener){
		this.cancelListener = listener;
	}
	
	public void setOkListener(View.OnClickListener listener){
		this.okListener = listener;
	}
	
	public void setOnCancelListener(DialogInterface.OnCancelListener listener){
		this.onCancelListener = listener;
	}
	
	public void show(){
		contentView = (TextView) dialog.findViewById(resHelper.getViewId("text_content"));
		splitLine = (ImageView) dialog.findViewById(resHelper.getViewId("image_split_line"));
		cancelButton = (Button) dialog.findViewById(resHelper.getViewId("button_cancel"));
		okButton = (Button) dialog.findViewById(resHelper.getViewId("button_ok"));
		contentView.setText(title);
		splitLine.setVisibility(View.VISIBLE);
		// A null or empty label falls back to the no/yes string resources. The fallback is stored
		// in the field, so it stays in use on later show calls.
		if(TextUtils.isEmpty(cancelText)){
			cancelText = context.getString(resHelper.getStringId("no"));
		}
		if(TextUtils.isEmpty(confirmText)){
			confirmText = context.getString(resHelper.getStringId("yes"));
		}
		
		// The split line between the buttons stays visible only when both buttons are shown;
		// hiding either one hides it.
		if(showCancelButton){
			cancelButton.setText(cancelText);
			cancelButton.setVisibility(View.VISIBLE);
		}else {
			splitLine.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
		}
		if(showOkButton){
			okButton.setText(confirmText);
			okButton.setVisibility(View.VISIBLE);
		}else {
			splitLine.setVisibility(View.GONE);
			okButton.setVisibility(View.GONE);
		}
		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		// Cancel events, such as the back key, reach onCancel only through this registration made
		// in show.
		dialog.setOnCancelListener(this);
		dialog.show();
	}
	
	public void dismiss(){
		dialog.dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if(onCancelListener != null){
			onCancelListener.onCancel(dialog);
		}
	}

	@Override
	public void onClick(View v) {
		// With a cancel listener set, the click goes only to that listener, and the dialog stays
		// open until something calls dismiss. Without one, the cancel button just closes the
		// dialog.
		if(v.equals(cancelButton)){
			if(cancelListener != null)
				cancelListener.onClick(v);
			else
				dismiss();
		}else if(v.equals(okButton)){
			// Without an ok listener the ok button just dismisses. With one, the dialog closes
			// after the listener returns.
			if(okListener != null){
				okListener.onClick(v);
			}
			dismiss();
		}
	}
}
