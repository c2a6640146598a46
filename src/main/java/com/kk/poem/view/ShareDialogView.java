/*
 * Presents a title-less share dialog from the share_dialog layout, with one clickable item per
 * social target. All view lookups, TextStyler styling and click wiring happen once in the
 * constructor, so show and dismiss only toggle the same dialog. A click on an item is translated
 * into the Umeng SHARE_MEDIA value for that target and passed to the optional ShareListener, and
 * then the dialog closes.
 */
package com.kk.poem.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.poem.util.ResourceHelper;
import com.kk.poem.util.TextStyler;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareDialogView implements OnClickListener{
	
	private Dialog dialog;
	private Context context;
	
	private RelativeLayout weixinCircleItem;
	private RelativeLayout weixinItem;
	private RelativeLayout weiboItem;
	private RelativeLayout qzoneItem;
	private RelativeLayout tencentWeiboItem;
	private RelativeLayout qqItem;
	
	private TextView wxCircleText;
	private TextView wechatText;
	private TextView sinaText;
	private TextView qzoneText;
	private TextView tencentText;
	private TextView qqText;
	
	/**
	 * Receives the chosen share target. The dialog has already decided the target and closes
	 * itself right after this call returns.
	 */
	public static interface ShareListener{
		public void onShare(SHARE_MEDIA shareMedia);
	}
	private ShareListener shareListener;
	
	public ShareDialogView(Context context) {
		this.context = context;
		// The helper is only needed for resource ids during construction, so it is kept local
		// rather than stored as a field.
		ResourceHelper resHelper = new ResourceHelper(context.getResources(), context);
		dialog = new Dialog(this.context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(resHelper.getLayoutId("share_dialog"));
		weixinCircleItem = (RelativeLayout) dialog.findViewById(resHelper.getViewId("relative_weixin_circle"));
		weixinItem = (RelativeLayout) dialog.findViewById(resHelper.getViewId("relative_weixin"));
		weiboItem = (RelativeLayout) dialog.findViewById(resHelper.getViewId("relative_sina_weibo"));
		qzoneItem = (RelativeLayout) dialog.findViewById(resHelper.getViewId("relative_qzone"));
		tencentWeiboItem = (RelativeLayout) dialog.findViewById(resHelper.getViewId("relative_tencent_weibo"));
		qqItem = (RelativeLayout) dialog.findViewById(resHelper.getViewId("relative_qq"));
		
		wxCircleText = (TextView) dialog.findViewById(resHelper.getViewId("text_wxcircle"));
		wechatText = (TextView) dialog.findViewById(resHelper.getViewId("text_wechat"));
		sinaText = (TextView) dialog.findViewById(resHelper.getViewId("text_sina"));
		qzoneText = (TextView) dialog.findViewById(resHelper.getViewId("text_qzone"));
		tencentText = (TextView) dialog.findViewById(resHelper.getViewId("text_tx"));
		qqText = (TextView) dialog.findViewById(resHelper.getViewId("text_qq"));
		
		TextStyler.apply(this.context, wxCircleText, wechatText, sinaText, 
				qzoneText, tencentText, qqText);
		
		weixinCircleItem.setOnClickListener(this);
		weixinItem.setOnClickListener(this);
		weiboItem.setOnClickListener(this);
		qzoneItem.setOnClickListener(this);
		tencentWeiboItem.setOnClickListener(this);
		qqItem.setOnClickListener(this);
	}
	
	public void show(){
		dialog.show();
	}
	
	public void dismiss(){
		dialog.dismiss();
	}

	public void setShareListener(ShareListener listener){
		this.shareListener = listener;
	}
	@Override
	public void onClick(View v) {
		// Starts at WEIXIN_CIRCLE, so a view matching none of the six items is reported as that
		// target. Views are compared by identity against the stored item fields.
		SHARE_MEDIA shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
		if(v.equals(weixinCircleItem)){
			shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
		}else if(v.equals(weixinItem)){
			shareMedia = SHARE_MEDIA.WEIXIN;
		}else if(v.equals(weiboItem)){
			shareMedia = SHARE_MEDIA.SINA;
		}else if(v.equals(qzoneItem)){
			shareMedia = SHARE_MEDIA.QZONE;
		}else if(v.equals(tencentWeiboItem)){
			shareMedia = SHARE_MEDIA.TENCENT;
		}else if(v.equals(qqItem)){
			shareMedia = SHARE_MEDIA.QQ;
		}
		if(shareListener != null){
			shareListener.onShare(shareMedia);
		}
		// The dialog closes after every item click, whether or not a listener is set.
		dismiss();
	}
	
}
