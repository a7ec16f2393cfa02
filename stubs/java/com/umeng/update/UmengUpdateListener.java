package com.umeng.update;

/**
 * Stand-in for com.umeng.update.UmengUpdateListener of the Umeng update SDK: told the result of
 * an update check (0 update, 1 no update, 2 not on Wi-Fi, 3 time-out).
 */
public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
