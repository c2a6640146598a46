package com.kk.poem.view;

import android.database.DataSetObserver;

class HorizontalListViewsDataObserver extends DataSetObserver
{
    final HorListView listViews;
    
    HorizontalListViewsDataObserver(final HorListView listViews) {
        super();
        this.listViews = listViews;
    }
    
    /**
     * Flag set under the same lock the gesture listener holds while changing scrollOffset.
     */
    public void onChanged() {
        synchronized (listViews) {
            listViews.dataChanged = true;
        }
        listViews.invalidate();
        listViews.requestLayout();
    }
    
    /**
     * Invalidation resets the view without setting dataChanged.
     */
    public void onInvalidated() {
        listViews.reset();
        listViews.invalidate();
        listViews.requestLayout();
    }
}
