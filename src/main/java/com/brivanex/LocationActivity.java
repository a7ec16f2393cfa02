package com.brivanex;

import android.os.Bundle;

import com.brivanex.viewmodels.LocationViewModel;

import gueei.binding.app.BindingActivity;

/**
 * First child of the ordering tab group: the current address and city, that city's location
 * history, auto location, search by address and the map (all in LocationViewModel).
 */
public class LocationActivity extends BindingActivity {

	private LocationViewModel vm;
	/**
	 * The first onResume follows onCreate, which has already called Init, so only later resumes
	 * call it again.
	 */
	private boolean resumed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		vm = new LocationViewModel(this);
		setAndBindRootView(R.layout.location, vm);
		vm.Init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from the city picker, the map or the shop search the current location may have
		// changed; Init shows the stored one again.
		if (resumed) {
			vm.Init();
		}
		resumed = true;
	}

	@Override
	protected void onDestroy() {
		// The view model is released before the activity's own teardown runs.
		vm.Destroy();
		super.onDestroy();
	}
}
