package com.quararex.recommend.model;

import java.util.ArrayList;

/**
 * The recommended apps, in list order; looked up by app id.
 */
public class AppInfoList {
	private final ArrayList<AppInfo> list = new ArrayList<AppInfo>();

	public int size() {
		return list.size();
	}

	public AppInfo get(int index) {
		return list.get(index);
	}

	/**
	 * Returns the first match; a null id and null entries never match.
	 */
	public AppInfo find(String appId) {
		if (appId == null) {
			return null;
		}
		for (int i = 0; i < list.size(); i++) {
			AppInfo app = list.get(i);
			if (app != null && appId.equals(app.appId)) {
				return app;
			}
		}
		return null;
	}

	public void add(AppInfo app) {
		list.add(app);
	}

	/**
	 * AppInfo keeps Object's equals, so only this very instance is removed.
	 */
	public boolean remove(AppInfo app) {
		return list.remove(app);
	}

	/** The backing list itself (sorted in place by RecommendState). */
	public ArrayList<AppInfo> getList() {
		return list;
	}
}
