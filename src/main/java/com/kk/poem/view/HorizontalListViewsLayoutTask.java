package com.kk.poem.view;

/**
 * Runnable that asks the views container for a new layout when it runs.
 */
class HorizontalListViewsLayoutTask implements Runnable
{
    final HorListView listViews;
    
    HorizontalListViewsLayoutTask(final HorListView listViews) {
        super();
        this.listViews = listViews;
    }
    
    public void run() {
        listViews.requestLayout();
    }
}
