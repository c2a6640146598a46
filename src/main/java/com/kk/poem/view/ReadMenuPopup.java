/*
 * Builds and shows a bottom-anchored reading menu popup for a chapter, with previous and next
 * buttons, the chapter title and four icon buttons. Each showMenu call inflates the meun_window
 * layout afresh and replaces popupWindow, so the view fields always refer to the latest menu. All
 * buttons share one dispatch path: ButtonClickListener maps the clicked view's id to the matching
 * MenuListener callback and then closes the popup.
 */
package com.kk.poem.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.kk.poem.data.poem.PoemTable.BookChapter;
import com.kk.poem.util.ResourceHelper;

public class ReadMenuPopup {
	/**
	 * Callbacks the host implements. Each one fires once per button click, just before the popup
	 * is dismissed.
	 */
	public static interface MenuListener{
		public void onPreClick();
		public void onNextClick();
		public void onMenuClick();
		public void onTransferClick();
		public void onDictClick();
		public void onFontSizeChange();
	}
	
	private Activity activity;
	private MenuListener listener;
	
	private TextView preButton;
	private TextView nextButton;
	private ImageView menuButton;
	private ImageView transferButton;
	private ImageView fontButton;
	private ImageView dictButton;
	private TextView currentName;
	private ResourceHelper resHelper;
	
	PopupWindow popupWindow;
	boolean menuShowing;
	BookChapter pageInfo;
	
	public ReadMenuPopup(Activity activity,MenuListener listener,BookChapter pageInfo){
		this.activity = activity;
		this.listener = listener;
		this.pageInfo = pageInfo;
		this.resHelper = new ResourceHelper(activity.getResources(), activity);
	}
	
	/**
	 * Returns false before the first showMenu call, since popupWindow is still null then.
	 */
	public boolean isMenuShowing(){
		if(popupWindow != null){
			return popupWindow.isShowing();
		}else {
			return false;
		}
	}
	
	public void dismissMenu(){
		if(popupWindow != null){
			popupWindow.dismiss();
		}
	}
	
	public void showMenu(){
		View menuView = LayoutInflater.from(activity).inflate(resHelper.getLayoutId("meun_window"), null);
		preButton = (TextView) menuView.findViewById(resHelper.getViewId("pre_btn"));
		nextButton = (TextView) menuView.findViewById(resHelper.getViewId("next_btn"));
		currentName = (TextView) menuView.findViewById(resHelper.getViewId("current_name"));

		// The title comes from the BookChapter given at construction, so it is the same on every
		// showMenu unless pageInfo is reassigned.
		currentName.setText(pageInfo.title);
		currentName.setTextColor(Color.RED);
		transferButton = (ImageView) menuView.findViewById(resHelper.getViewId("transer_btn"));
		fontButton = (ImageView) menuView.findViewById(resHelper.getViewId("font_btn"));
		menuButton = (ImageView) menuView.findViewById(resHelper.getViewId("menu_btn"));
		dictButton = (ImageView) menuView.findViewById(resHelper.getViewId("dict_btn"));
		
		preButton.setOnClickListener(new ButtonClickListener());
		nextButton.setOnClickListener(new ButtonClickListener());
		transferButton.setOnClickListener(new ButtonClickListener());
		fontButton.setOnClickListener(new ButtonClickListener());
		menuButton.setOnClickListener(new ButtonClickListener());
		dictButton.setOnClickListener(new ButtonClickListener());
		// The final true makes the popup focusable, so it receives key events such as back while
		// it is open.
		popupWindow = new PopupWindow(menuView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
		popupWindow.setOutsideTouchable(true);
		// A background drawable is set so that, together with setOutsideTouchable, touches outside
		// the popup dismiss it.
		popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(resHelper.getDrawableId("spiner_bg")));
		popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		popupWindow.setOnDismissListener(new MenuDismissListener(this));
		
	}
	
	class ButtonClickListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			// Ids are resolved by name through ResourceHelper on every click rather than compared
			// with compiled constants. A view whose id matches none of them triggers no callback
			// but still closes the popup.
			int menuButtonId = resHelper.getViewId("menu_btn");
			int preButtonId = resHelper.getViewId("pre_btn");
			int nextButtonId = resHelper.getViewId("next_btn");
			int transferId = resHelper.getViewId("transer_btn");
			int fontId = resHelper.getViewId("font_btn");
			int dictId = resHelper.getViewId("dict_btn");
			int id = v.getId();
			if(id == menuButtonId){
				listener.onMenuClick();
			}else if(id == preButtonId){
				listener.onPreClick();
			}else if(id == nextButtonId){
				listener.onNextClick();
			}else if(id == transferId){
				listener.onTransferClick();
			}else if(id == fontId){
				listener.onFontSizeChange();
			}else if(id == dictId){
				listener.onDictClick();
			}
			popupWindow.dismiss();
		}
		
	}
}
