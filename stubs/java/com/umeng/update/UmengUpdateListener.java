// Stand-in for com.umeng.update.UmengUpdateListener (Umeng update SDK).
package com.umeng.update;

/**
 * Told the result of an update check (0 update, 1 no update, 2 not on Wi-Fi, 3 time-out).
 */
public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
