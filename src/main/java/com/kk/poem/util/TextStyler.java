package com.kk.poem.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Gives text views the app's typeface, the system serif face.
 */
public class TextStyler {

	public static void apply(Context context, TextView... views) {
		for (TextView view : views) {
			view.setTypeface(Typeface.SERIF);
		}
	}
}
