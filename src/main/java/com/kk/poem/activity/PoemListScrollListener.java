package com.kk.poem.activity;

import android.widget.AbsListView;

import java.util.List;

/**
 * 列表滚到底部时加载下一页
 * 
 */
class PoemListScrollListener implements AbsListView.OnScrollListener {

	final PoemListFragment fragment ;

	/** The list and its size when the last page was asked for; one request each until it grows. */
	private List<?> requestedList ;
	private int requestedSize ;

	PoemListScrollListener(PoemListFragment fragment) {
		this.fragment = fragment ;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * pageIndex passes 1 only after a full first page, so a short list asks for nothing more.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		List<?> poems = fragment.poems ;
		if (poems != null && fragment.pageIndex > 1 && firstVisibleItem + visibleItemCount >= totalItemCount
				&& (poems != requestedList || poems.size() != requestedSize)) {
			requestedList = poems ;
			requestedSize = poems.size() ;
			fragment.loadPoems(fragment.query) ;
		}
	}
}
