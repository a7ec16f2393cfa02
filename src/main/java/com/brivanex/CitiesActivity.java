/*
 * Lists the cities of a province passed in the intent and stores the user's pick as the current
 * location. An AsyncTask fetches the list behind a full-screen progress dialog and fills the bound
 * CityItems collection; a failed fetch shows a toast and closes the screen. Tapping a city updates
 * the location service, marks the location as manual and returns RESULT_OK.
 */
package com.brivanex;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.brivanex.remote.CityService;
import com.brivanex.utils.Analytics;
import com.brivanex.vo.City;
import com.brivanex.vo.CityCollection;
import com.brivanex.vo.LocationInfo;
import com.brivanex.vo.Province;

import gueei.binding.Command;
import gueei.binding.app.BindingActivity;
import gueei.binding.collections.ArrayListObservable;

public class CitiesActivity extends BindingActivity {

	private Province province;
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAndBindRootView(R.layout.cities_view, this);
		init();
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

		Bundle extras = getIntent().getExtras();
		// The caller must put a serializable Province under the "province" key; its id drives the
		// fetch below.
		this.province = (Province) extras.getSerializable("province");
		// 读取城市列表
		new GetDataTask().execute();
	}

	public ArrayListObservable<City> CityItems = new ArrayListObservable<City>(
			City.class);

	private class GetDataTask extends AsyncTask<Object, Integer, CityCollection> {
		@Override
		protected void onPreExecute() {
			showProgressDialog("");
			super.onPreExecute();
		}

		@Override
		protected CityCollection doInBackground(Object... arg0) {
			// Stays null when the service call throws, which onPostExecute treats as failure.
			CityCollection source = null;
			try {
				CityService cityService = new CityService(
						CitiesActivity.this);

				source = cityService.GetCityList(province.getProvinceId());
			} catch (Exception e) {
				Log.e(ProvinceActivity.class.getName(), e.getMessage(), e);
			}
			return source;
		}

		@Override
		protected void onPostExecute(CityCollection result) {
			hideProgressDialog();
			if (result == null) {
				Toast.makeText(CitiesActivity.this,
						"获取数据失败，请重试..", Toast.LENGTH_SHORT).show();
				CitiesActivity.this.finish();
			} else {
				// Replaces the whole bound list contents with the fetched cities.
				CityItems.setArray(result.toArray(new City[0]));
			}
			super.onPostExecute(result);
		}
	}

	private void showProgressDialog(String message) {
		// Creates the dialog only once; a second call while it is open just updates its label
		// text.
		if (progressDialog == null) {
			progressDialog = new Dialog(this, R.style.Dialog_Fullscreen);
			progressDialog.setCancelable(true);
			progressDialog.setContentView(R.layout.fullscreen_progress_dialog);
			TextView txt = (TextView) progressDialog
					.findViewById(R.id.messageLable);
			txt.setText(message);
			progressDialog.show();
		} else {
			TextView txt = (TextView) progressDialog
					.findViewById(R.id.messageLable);
			txt.setText(message);
		}
	}

	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.hide();
			progressDialog.dismiss();
			// Cleared so the next show call builds a fresh dialog.
			progressDialog = null;
		}
	}

	// 城市列表项点击
	public Command CityItemClick = new Command() {
		@Override
		public void Invoke(View view, Object... args) {
			// The second command argument is taken as the tapped row's position in CityItems.
			City item = CityItems.get((Integer) args[1]);
			LocationInfo locationInfo = ((BrivaNexApplication)getApplication()).getCurrentLocationService().getAutoLocation();
			// Reuses the automatically detected location when it names the same city, replacing
			// only its City object; otherwise a new LocationInfo holding just the city is stored,
			// so an auto location in one city followed by a tap on another drops the auto data.
			if(locationInfo!=null && locationInfo.getCity().getCityName().equals(item.getCityName())){
				locationInfo.setCity(item);
			}else{
				locationInfo = new LocationInfo();
				locationInfo.setCity(item);
			}
			((BrivaNexApplication)getApplication()).getCurrentLocationService().SetLocation(
					locationInfo);
			((BrivaNexApplication)getApplication()).getCurrentLocationService().setManualLocation(true);
			setResult(Activity.RESULT_OK);
			finish();
		}
	};
}
