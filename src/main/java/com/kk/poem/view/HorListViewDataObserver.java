/*
 * Adapter observer for HorListView: a change sets dataChanged under the view's lock, an
 * invalidation calls reset, and both then invalidate and request layout.
 */
package com.kk.poem.view;

import android.database.DataSetObserver;

class HorListViewDataObserver extends DataSetObserver{

	final HorListView listView;

	HorListViewDataObserver(HorListView listView)
	{
		super();
		this.listView = listView;
	}

	public void onChanged()
	{
		synchronized(listView)
		{
			listView.dataChanged = true;
		}
		listView.invalidate();
		listView.requestLayout();
	}

	public void onInvalidated()
	{
		listView.reset();
		listView.invalidate();
		listView.requestLayout();
	}
	
}
