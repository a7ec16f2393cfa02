/*
 * Lets the user choose the current city from the GPS-detected location, a fixed list of five
 * cities, or a province screen. init reads the auto location once and fills the bound GpsCityName
 * and CityItems; each click command writes the chosen LocationInfo into the application's current
 * location service and finishes. A RESULT_OK from the province screen is passed straight on to
 * this screen's caller.
 */
package com.brivanex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.brivanex.utils.Analytics;
import com.brivanex.utils.StaticListViewHelper;
import com.brivanex.vo.City;
import com.brivanex.vo.LocationInfo;

import gueei.binding.Command;
import gueei.binding.app.BindingActivity;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.StringObservable;

public class SwitchCityActivity extends BindingActivity {

	public StringObservable GpsCityName = new StringObservable();

	public ArrayListObservable<City> CityItems = new ArrayListObservable<City>(City.class);

	private LocationInfo gpsLocation;

	public Command GpsCityClick = new Command() {

		@Override
		public void Invoke(View arg0, Object... arg1) {
			if (gpsLocation != null) {
				((BrivaNexApplication) SwitchCityActivity.this.getApplication()).getCurrentLocationService()
						.SetLocation(gpsLocation);
				SwitchCityActivity.this.finish();
			} else {
				Toast.makeText(SwitchCityActivity.this, "尚未定位", Toast.LENGTH_SHORT).show();
			}
		}

	};

	public Command CityItemClick = new Command() {

		@Override
		public void Invoke(View view, Object... args) {
			// The second command argument is taken as the clicked row's position, e.g. 2 selects
			// the third city in the array built in init.
			int index = (Integer) args[1];
			City city = CityItems.get(index);
			LocationInfo location;
			// Reusing gpsLocation when the names match keeps the full detected location; otherwise
			// a LocationInfo holding only the city is built.
			if (gpsLocation != null && gpsLocation.getCity().getCityName().equals(city.getCityName())) {
				location = gpsLocation;
			} else {
				location = new LocationInfo();
				location.setCity(city);
			}
			((BrivaNexApplication) SwitchCityActivity.this.getApplication()).getCurrentLocationService()
					.SetLocation(location);
			((BrivaNexApplication) SwitchCityActivity.this.getApplication()).getCurrentLocationService()
			.setManualLocation(true);
			// Unlike GpsCityClick, this path also sets the manual flag and returns RESULT_OK.
			SwitchCityActivity.this.setResult(RESULT_OK);
			SwitchCityActivity.this.finish();
		}

	};

	public Command SwitchByProvince = new Command() {

		@Override
		public void Invoke(View arg0, Object... arg1) {

			Intent intent = new Intent(SwitchCityActivity.this, ProvinceActivity.class);
			// Request code 0 is not checked in onActivityResult; only the result code matters
			// there.
			startActivityForResult(intent, 0);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAndBindRootView(R.layout.switch_city, this);

		init();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Closes together with the province screen when it returns OK; a cancelled province screen
		// leaves this list open.
		if (resultCode == RESULT_OK) {
			this.setResult(RESULT_OK);
			this.finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.onEndSession(this);
	}

	private void init() {
		// Read once, so a location fix that arrives while this screen is open is not shown.
		gpsLocation = ((BrivaNexApplication) getApplication()).getCurrentLocationService().getAutoLocation();
		if (gpsLocation != null) {
			GpsCityName.set(gpsLocation.getCity().getCityName());
		} else {
			GpsCityName.set("未知");
		}
		City[] items = new City[] { new City("上海"), new City("北京"), new City("广州"), new City("杭州"), new City("重庆") };
		CityItems.setArray(items);

		StaticListViewHelper.SetListViewHeightBasedOnChildren((ListView) this.findViewById(R.id.cityList));
	}
}
