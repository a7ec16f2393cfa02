/*
 * Ordering tab host that starts LocationActivity as its first child. When the result with request
 * code 2 comes back, it stops the application's map manager. If that result is RESULT_OK and
 * carries a location with a city, it pushes SearchActivity with the same extras.
 */
package com.brivanex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brivanex.vo.LocationInfo;

public class OrderingGroupActivity extends TabGroupActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity("LocationActivity", new Intent(this,
				LocationActivity.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only request code 2 is handled here; every other result goes straight to super.
		if(requestCode==2)
		{
			BrivaNexApplication app=(BrivaNexApplication)getApplication();
			// The map manager is stopped whatever the result code, even when the user cancelled.
			if (app.bMapManager != null) {
				app.bMapManager.stop();
			}
			if(resultCode==Activity.RESULT_OK){
				LocationInfo locationInfo=(LocationInfo)data.getExtras().getSerializable("location");
				// Without a city, nothing new is pushed and LocationActivity stays on top.
				if(locationInfo!=null&&locationInfo.getCity()!=null){
					Intent intent=new Intent(this, SearchActivity.class);
					intent.putExtras(data.getExtras());
					startChildActivity("SearchActivity", intent);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
