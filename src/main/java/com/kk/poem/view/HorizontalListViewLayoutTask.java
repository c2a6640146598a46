package com.kk.poem.view;

/**
 * Runnable that asks the list for a new layout when it runs.
 */
class HorizontalListViewLayoutTask implements Runnable
{
    final HorListView listView;
    
    HorizontalListViewLayoutTask(final HorListView listView) {
        super();
        this.listView = listView;
    }
    
    public void run() {
        listView.requestLayout();
    }
}
