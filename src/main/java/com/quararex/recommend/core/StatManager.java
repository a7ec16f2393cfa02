package com.quararex.recommend.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.quararex.recommend.store.RecommendState;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Keeps the hourly usage counters (prefs recommend_stat_prefs, keys "yyyy-MM-dd-HH|name...")
 * bounded: init drops counters older than a week, which the action-log upload never took.
 */
public class StatManager {
	private static final long MAX_AGE = 7L * 24 * 3600 * 1000;
	private static StatManager instance = new StatManager();

	private StatManager() {
	}

	public static StatManager getInstance() {
		return instance;
	}

	public void init() {
		Context context = RecommendState.getInstance().getContext();
		if (context == null) {
			return;
		}
		String oldest = new SimpleDateFormat("yyyy-MM-dd-HH").format(new Date(System.currentTimeMillis() - MAX_AGE));
		SharedPreferences prefs = context.getSharedPreferences("recommend_stat_prefs", 0);
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			int bar = e.getKey().indexOf('|');
			if (bar == 13 && e.getKey().substring(0, bar).compareTo(oldest) < 0) {
				editor.remove(e.getKey());
			}
		}
		editor.commit();
	}
}
