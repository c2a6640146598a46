/*
 * Toggles the bookmark for the poem shown in a ReadingActivity when the bookmark image is tapped.
 * The state is kept in the activity's isBookmarked field, which is reached through the pager
 * adapter. Each click flips that flag, swaps the image background and mirrors the change in
 * BookmarkStore. When the flag was set, the bookmark is removed; otherwise a BookRecord copied
 * from the activity's poemInfo is added.
 */
package com.kk.poem.activity;

import android.view.View;
import android.widget.ImageView;

import com.kk.poem.util.BookmarkStore;
import com.kk.poem.util.AppConfig.BookRecord;

class BookmarkClickListener implements View.OnClickListener {

    final ImageView bookmarkView;

    final ReadingActivity.ReadingPagerAdapter adapter;

    BookmarkClickListener(ReadingActivity.ReadingPagerAdapter adapter, ImageView bookmarkView) {
        this.adapter = adapter;
        this.bookmarkView = bookmarkView;
    }

    @Override
    public void onClick(View v) {
        if (adapter.activity.isBookmarked) {
            bookmarkView.setBackgroundResource(adapter.activity.resIdUtil.getDrawableId("bookmarrk_pressed"));
            adapter.activity.isBookmarked = false;
            BookmarkStore.removeBookmark(adapter.activity.context);
        } else {
            bookmarkView.setBackgroundResource(adapter.activity.resIdUtil.getDrawableId("bookmarrk_normal"));
            adapter.activity.isBookmarked = true;
            // The record takes the id, title, content and author of the poem currently held in
            // poemInfo, so it describes whatever poem the activity shows at click time.
            BookRecord record = new BookRecord();
            record.id = adapter.activity.poemInfo.id;
            record.title = adapter.activity.poemInfo.title;
            record.content = adapter.activity.poemInfo.content;
            record.author = adapter.activity.poemInfo.author;
            // Stamped with the click time in epoch milliseconds.
            record.time = System.currentTimeMillis();
            BookmarkStore.addBookmark(adapter.activity.context, record);
        }
    }

}
