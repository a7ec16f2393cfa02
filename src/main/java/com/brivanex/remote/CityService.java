/*
 * Fetches the city and province lists from the REST API over HTTP GET and converts each response
 * into a collection object. Each call builds its URI from string resources and uses a new
 * RestTemplate. If anything fails, the method logs the error and returns null.
 */
package com.brivanex.remote;

import android.content.Context;
import android.util.Log;

import com.brivanex.R;
import com.brivanex.vo.CityCollection;
import com.brivanex.vo.ProvinceCollection;

import java.text.MessageFormat;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class CityService {
	private Context context;

	public CityService(Context context) {
		this.context = context;
	}

	public CityCollection GetCityList(int provinceId) {

		// The id is passed as a String so MessageFormat inserts it verbatim; an Integer argument
		// would be formatted for the locale, e.g. 1234 as "1,234".
		String uri = context.getString(R.string.api_host)
				+ MessageFormat.format(context.getString(R.string.uri_cities),
						String.valueOf(provinceId));

		CityCollection cc = null;
		try {

			RestTemplate restTemplate = new RestTemplate(true);

			ResponseEntity<CityCollection> ret = restTemplate.exchange(uri,
					HttpMethod.GET, null, CityCollection.class);
			cc = ret.getBody();
		} catch (Exception err) {
			Log.e(CityService.class.getName(), err.getMessage(), err);
		}
		// Null means the request or the conversion failed, and the cause is only logged.
		return cc;
	}

	public ProvinceCollection GetProvinceList() {
		String uri = context.getString(R.string.api_host)
				+ context.getString(R.string.uri_provinces);

		ProvinceCollection pc = null;

		try {

			RestTemplate restTemplate = new RestTemplate(true);

			ResponseEntity<ProvinceCollection> ret = restTemplate.exchange(uri,
					HttpMethod.GET, null, ProvinceCollection.class);
			pc = ret.getBody();

		} catch (Exception err) {
			Log.e(CityService.class.getName(), err.getMessage(), err);
		}

		return pc;
	}

}
