/*
 * Adapter observer for HorListView that clears dataNotified and calls resetState on any
 * notification. onChanged also sets dataChanged, while onInvalidated additionally calls reset.
 * Each path ends by invalidating and requesting layout.
 */
package com.kk.poem.view;

import android.database.DataSetObserver;

class HorizontalListViewDataObserver extends DataSetObserver
{
    final HorListView listView;
    
    HorizontalListViewDataObserver(final HorListView listView) {
        super();
        this.listView = listView;
    }
    
    @Override
    public void onChanged() {
        listView.dataChanged = true;
        listView.dataNotified = false;
        listView.resetState();
        listView.invalidate();
        listView.requestLayout();
    }
    
    @Override
    public void onInvalidated() {
        listView.dataNotified = false;
        listView.resetState();
        listView.reset();
        listView.invalidate();
        listView.requestLayout();
    }
}
