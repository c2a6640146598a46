/*
 * Page-change listener for SplashGuildView's ViewPager. When a page is selected, it starts the
 * animation stored as a Linklist tag on that page's view.
 */
package com.kk.poem.view;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.kk.poem.bean.Linklist;

class SplashGuildPageListener implements ViewPager.OnPageChangeListener {

	final SplashGuildView owner;
	
	SplashGuildPageListener(SplashGuildView owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	
	}

	@Override
	public void onPageSelected(int position) {
		// The position indexes owner.pageViews directly, so that list must hold one view per pager
		// page, in the same order.
		View view = owner.pageViews.get(position);
		// play the page's animation only once
		if(view.getTag()!=null){
			((Linklist)view.getTag()).startAnim(owner.getContext());
			view.setTag(null);
		}
	}

}
