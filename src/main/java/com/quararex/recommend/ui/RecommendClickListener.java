/*
 * Button handler on the test screen that opens the recommendation activity through RecommendAPI.
 */
package com.quararex.recommend.ui;

import android.view.View;

import com.quararex.recommend.api.RecommendAPI;

class RecommendClickListener implements View.OnClickListener {
	final TestActivity activity;

	RecommendClickListener(TestActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		RecommendAPI.openRecommendActivity(activity);
	}
}
