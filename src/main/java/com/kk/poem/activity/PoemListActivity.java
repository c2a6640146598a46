package com.kk.poem.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.kk.poem.util.BookInfoLoader;

/**
 * 诗词列表界面：在内容区放入 PoemListFragment，用保存的查询条件加载
 */
public class PoemListActivity extends FragmentActivity {

	private PoemListFragment fragment;

	/**
	 * The fragment reads its query while it builds its view, so the query is set before the
	 * fragment is added (or on the one the fragment manager restored).
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment = (PoemListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (fragment == null) {
			fragment = new PoemListFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
		fragment.query = BookInfoLoader.load(this);
	}

	/**
	 * The fragment's view exists after onStart, so the first page is loaded here.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		fragment.loadPoems(fragment.query);
	}
}
