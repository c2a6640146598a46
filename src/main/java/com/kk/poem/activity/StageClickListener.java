/*
 * One listener per stage choice: it hides the spinner, writes its stage into the fragment's
 * existing query object and passes that same object back through setQuery.
 */
package com.kk.poem.activity;

import android.view.View;

/**
 * 选择学习阶段：隐藏选择框，按所选阶段重新查询（"" 为全部阶段）
 * 
 */
class StageClickListener implements View.OnClickListener {

	final PoemListFragment fragment ;

	/** 所选的学习阶段 */
	final String stage ;

	StageClickListener(PoemListFragment fragment, String stage) {
		this.fragment = fragment ;
		this.stage = stage ;
	}

	@Override
	public void onClick(View v) {
		fragment.stageSpinner.setVisibility(View.GONE) ;
		fragment.query.stage = stage ;
		fragment.setQuery(fragment.query) ;
	}
}
