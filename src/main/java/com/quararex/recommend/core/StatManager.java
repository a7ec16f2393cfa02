package com.quararex.recommend.core;

/**
 * The SDK's start-up hook for its usage statistics. StatHelper keeps the counters and
 * UploadActionLogTask uploads them, so init has nothing to set up.
 */
public class StatManager {
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static StatManager instance = new StatManager();

	private StatManager() {
	}

	public static StatManager getInstance() {
		return instance;
	}

	public void init() {
	}
}
