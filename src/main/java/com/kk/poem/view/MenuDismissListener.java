/*
 * Dismiss listener that ReadMenuPopup attaches to its popup window, keeping a reference to that
 * menu.
 */
package com.kk.poem.view;

import android.widget.PopupWindow;

class MenuDismissListener implements PopupWindow.OnDismissListener {

	final ReadMenuPopup menu;
	
	MenuDismissListener(ReadMenuPopup menu) {
		super();
		this.menu = menu;
	}

	@Override
	public void onDismiss() {
	}

}
