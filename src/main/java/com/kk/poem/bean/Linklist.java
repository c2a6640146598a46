/*
 * Chains one animation resource across a list of text lines: createlink sets the lines and
 * startAnim begins the chain. The chain moves forward through NextLineListener callbacks, each
 * holding the next index, not through a loop.
 */
package com.kk.poem.bean;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.kk.poem.util.ResourceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 引导页上的一组文字行：按顺序一行接一行地播放 splash_text 动画
 */
public class Linklist {

	private List<TextView> views = new ArrayList<TextView>();

	public void createlink(TextView... textViews) {
		// Clearing first means a second createlink replaces the lines instead of appending to
		// them.
		views.clear();
		Collections.addAll(views, textViews);
	}

	/**
	 * Hides every line, then shows and animates them in order; each line starts when the one
	 * before it ends.
	 */
	public void startAnim(Context context) {
		ResourceHelper resHelper = new ResourceHelper(context.getResources(), context);
		int animId = resHelper.getAnimId("splash_text");
		for (TextView view : views) {
			view.setVisibility(View.INVISIBLE);
		}
		play(context, animId, 0);
	}

	private void play(Context context, int animId, int index) {
		// The stop case: nothing plays after the last line, and nothing plays at all when the list
		// is empty.
		if (index >= views.size()) {
			return;
		}
		TextView view = views.get(index);
		// Each line gets a fresh Animation because each one carries its own listener pointing at
		// the next index.
		Animation anim = AnimationUtils.loadAnimation(context, animId);
		anim.setAnimationListener(new NextLineListener(context, animId, index + 1));
		view.setVisibility(View.VISIBLE);
		view.startAnimation(anim);
	}

	/** 一行的动画结束后播放下一行 */
	private class NextLineListener implements Animation.AnimationListener {
		private Context context;
		private int animId;
		private int next;

		NextLineListener(Context context, int animId, int next) {
			this.context = context;
			this.animId = animId;
			this.next = next;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			play(context, animId, next);
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
}
