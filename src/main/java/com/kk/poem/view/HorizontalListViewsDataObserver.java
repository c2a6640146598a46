/*
 * Adapter observer for HorListView: onChanged sets dataChanged while holding the view's monitor,
 * the same lock the gesture listeners take for scrollOffset, and onInvalidated calls reset. Both
 * then redraw and request layout.
 */
package com.kk.poem.view;

import android.database.DataSetObserver;

class HorizontalListViewsDataObserver extends DataSetObserver
{
    final HorListView listView;
    
    HorizontalListViewsDataObserver(final HorListView listView) {
        super();
        this.listView = listView;
    }
    
    public void onChanged() {
        synchronized (listView) {
            listView.dataChanged = true;
        }
        listView.invalidate();
        listView.requestLayout();
    }
    
    public void onInvalidated() {
        listView.reset();
        listView.invalidate();
        listView.requestLayout();
    }
}
