/*
 * Close button of the reading pager. It starts a fresh ReadingActivity for the same poem id, with
 * a top-to-bottom transition, and finishes the current one.
 */
package com.kk.poem.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;

class ReadingCloseClickListener implements View.OnClickListener {

    final ReadingActivity.ReadingPagerAdapter adapter;

    ReadingCloseClickListener(ReadingActivity.ReadingPagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {

        Log.d(ReadingActivity.TAG, "close onClick");
        Intent intent = new Intent();
        intent.setClass(adapter.activity, ReadingActivity.class);
        intent.putExtra("_id", adapter.activity.poemInfo.id);
        adapter.activity.startActivity(intent);
        // The transition is applied right after startActivity and before finish, so it replaces
        // the default animation for this switch.
        adapter.activity.overridePendingTransition(adapter.activity.resIdUtil.getAnimId("in_from_top"), adapter.activity.resIdUtil.getAnimId("out_to_bottom"));
        adapter.activity.finish();// 退出当前activity
    }

}
