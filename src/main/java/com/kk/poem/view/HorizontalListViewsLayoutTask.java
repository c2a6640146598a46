/*
 * Runnable that only calls requestLayout on the HorListView passed to its constructor.
 */
package com.kk.poem.view;

class HorizontalListViewsLayoutTask implements Runnable
{
    final HorListView listView;
    
    HorizontalListViewsLayoutTask(final HorListView listView) {
        super();
        this.listView = listView;
    }
    
    public void run() {
        listView.requestLayout();
    }
}
