/*
 * Runnable whose run only calls requestLayout on the HorListView it was built with.
 */
package com.kk.poem.view;

class HorListViewLayoutTask implements Runnable
{
    final HorListView listView;
    
    HorListViewLayoutTask(final HorListView listView) {
        super();
        this.listView = listView;
    }
    
    public void run() {
        listView.requestLayout();
    }
}
