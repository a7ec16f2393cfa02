/*
 * Keeps the user's current location in a private SharedPreferences file, stored as Jackson JSON
 * under a single key, and reads it back into a LocationInfo. SetLocation writes the value, or
 * clears the file when given null. GetLocation returns null when nothing is stored or the JSON
 * won't parse. The auto-detected location and the manual-location flag are plain fields held only
 * by this instance.
 */
package com.brivanex.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brivanex.R;
import com.brivanex.vo.LocationInfo;

import org.codehaus.jackson.map.ObjectMapper;

public class CurrentLocationService {

	private static final String TAG = CurrentLocationService.class.getName();

	private Context context;
	private LocationInfo autoLocation;

	public LocationInfo getAutoLocation() {
		return autoLocation;
	}

	public void setAutoLocation(LocationInfo autoLocation) {
		this.autoLocation = autoLocation;
	}

	private boolean isManualLocation = false;

	public boolean isManualLocation() {
		return isManualLocation;
	}

	public void setManualLocation(boolean isManualLocation) {
		this.isManualLocation = isManualLocation;
	}

	public CurrentLocationService(Context context) {
		this.context = context;
	}

	public void SetLocation(LocationInfo location) {

		final SharedPreferences prefs = getPreferences();

		final SharedPreferences.Editor editor = prefs.edit();

		// A null location erases everything in this preferences file, not just the "all" key.
		if (location != null) {

			ObjectMapper objMapper = new ObjectMapper();
			try {

				String value = objMapper.writeValueAsString(location);

				editor.putString("all", value);
				// commit writes synchronously and returns whether it succeeded; the result is only
				// logged.
				boolean ret = editor.commit();

				Log.d(TAG, "current location commit:" + String.valueOf(ret));
			} catch (Exception err) {
				Log.e(TAG, err.getMessage(), err);
			}
		} else {
			try {
				editor.clear();
				boolean ret = editor.commit();
				Log.d(TAG, "current location clear:" + String.valueOf(ret));
			} catch (Exception err) {
				Log.e(TAG, err.getMessage(), err);
			}
		}

	}

	public LocationInfo GetLocation() {

		final SharedPreferences prefs = getPreferences();
		String storedData = prefs.getString("all", null);
		LocationInfo li = null;

		if (storedData != null) {
			ObjectMapper objMapper = new ObjectMapper();
			try {
				li = objMapper.readValue(storedData, LocationInfo.class);
			} catch (Exception err) {
				Log.e(TAG, err.getMessage(), err);
			}
		}

		return li;
	}

	/**
	 * Reads and writes both go through this one file, whose name comes from the
	 * current_location_key resource.
	 */
	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(
				context.getString(R.string.current_location_key),
				Context.MODE_PRIVATE);
	}

}
