// Stand-in for the Umeng update service: the listener told which button of the update dialog
// was pressed.
package com.umeng.update;

public interface UmengDialogButtonListener {
	/** status: 5 update, 6 cancel, 7 ignore. */
	void onClick(int status);
}
