// Stand-in for FBReader (org.geometerplus.android.fbreader.FBReader), the e-book reader that
// renders a chapter. This one only shows, in a TextView, the book id (extra "BookId") and the
// chapter name (extra "c_name") it was opened with.
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Set;

public class FBReader extends Activity {

	/** The ids of the book's chapters in menu order; MainActivity sets it. */
	public static Set<Integer> idlist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int bookId = getIntent().getIntExtra("BookId", -1);
		String chapterName = getIntent().getStringExtra("c_name");
		TextView textView = new TextView(this);
		String text = "书籍编号：" + bookId;
		if (chapterName != null) {
			text += "\n章节：" + chapterName;
		}
		textView.setText(text);
		setContentView(textView);
	}
}
