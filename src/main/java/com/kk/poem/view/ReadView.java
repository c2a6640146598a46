/*
 * A TextView subclass that adds nothing; its constructor passes context and attributes straight to
 * TextView.
 */
package com.kk.poem.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 诗词详情页显示正文、注释、译文和赏析的文本框
 */
public class ReadView extends TextView {

	public ReadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
