/*
 * Toggles the reading menu popup. A visible popup is dismissed; otherwise the ReadMenuPopup is
 * created once, stored in the activity and reused on later clicks.
 */
package com.kk.poem.activity;

import android.view.View;

import com.kk.poem.view.ReadMenuPopup;

class ReadingMenuClickListener implements View.OnClickListener {

    final ReadingActivity.ReadingPagerAdapter adapter;

    ReadingMenuClickListener(ReadingActivity.ReadingPagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        if (adapter.activity.menuDialog != null && adapter.activity.menuDialog.isMenuShowing()) {
            adapter.activity.menuDialog.dismissMenu();
        } else {
            if (adapter.activity.menuDialog == null) {
                adapter.activity.menuDialog = new ReadMenuPopup(adapter.activity, adapter.activity, adapter.activity.poemInfo);
            }
            // The menu is shown only while isYuanwen is set; otherwise the click does nothing once
            // the popup exists.
            if (adapter.activity.isYuanwen) {// 显示浮动窗
                adapter.activity.menuDialog.showMenu();
            }
        }
	}

}
