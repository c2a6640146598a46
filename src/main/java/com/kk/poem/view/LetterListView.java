/*
 * A plain View with no drawing or touch code; its constructor only passes context and attributes
 * on.
 */
package com.kk.poem.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 字母索引条；LetterComparator 为它排序
 */
public class LetterListView extends View {

	public LetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
