// Stand-in for the Umeng update service: the listener that receives an update check's answer.
package com.umeng.update;

public interface UmengUpdateListener {
	/** updateStatus: 0 has update, 1 no update, 2 not on wifi, 3 timeout. */
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
