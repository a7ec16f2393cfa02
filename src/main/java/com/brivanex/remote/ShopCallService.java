/*
 * Posts a ShopCall for a shop to the REST API as a form-encoded body and reports success as a
 * boolean.
 */
package com.brivanex.remote;

import android.content.Context;
import android.util.Log;

import com.brivanex.R;
import com.brivanex.vo.RestReturn;
import com.brivanex.vo.ShopCall;

import java.text.MessageFormat;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class ShopCallService {

	private Context context;

	public ShopCallService(Context context) {
		this.context = context;
	}

	public boolean Submit(int shopId, ShopCall shopCall) {

		// The shop id goes in as a String so MessageFormat inserts it without locale grouping.
		String uri = context.getString(R.string.api_host)
				+ MessageFormat.format(context.getString(R.string.uri_shopcall),
						String.valueOf(shopId));

		try {

			RestTemplate restTemplate = new RestTemplate(true);
			HttpHeaders header = new HttpHeaders();
			header.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
			HttpEntity<MultiValueMap<String, Object>> req = new HttpEntity<MultiValueMap<String, Object>>(
					shopCall.toMap(), header);
			// The RestReturn body is not read. true only means exchange returned without throwing;
			// any failure, including an HTTP error status, is logged and gives false.
			restTemplate.exchange(uri, HttpMethod.POST, req, RestReturn.class);

			return true;
		} catch (Exception err) {

			Log.e(ShopCallService.class.getName(), err.getMessage(), err);

		}

		return false;
	}
}
