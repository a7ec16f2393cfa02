/*
 * Sends an order for a shop to the REST API and fetches the signed-in user's orders for today.
 * Both methods get the UserService from the BrivaNexApplication instance and need a logged-in
 * profile, whose token goes in a header named by a string resource. Submit also sends the
 * shopping-cart key and the location, posting a form-encoded body through a RestTemplate and
 * turning HTTP error bodies into exceptions. GetOrdersByToday uses YWMRestTemplate and parses the
 * JSON by hand into OrderResult objects.
 */
package com.brivanex.remote;

import android.content.Context;
import android.util.Log;

import com.brivanex.R;
import com.brivanex.BrivaNexApplication;
import com.brivanex.rest.YWMRestTemplate;
import com.brivanex.vo.LocationInfo;
import com.brivanex.vo.OrderResult;
import com.brivanex.vo.OrderSubmitData;
import com.brivanex.vo.OrderSubmitResult;
import com.brivanex.vo.RestReturn;
import com.brivanex.vo.UserProfile;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

public class OrderService {

	private Context context;
	private String TAG = OrderService.class.getName();
	/**
	 * Header names are read once from resources in the constructor.
	 */
	private String tokenHeaderKey;
	private String shoppingCartIdHeaderKey;
	private String locationHeadereKey;

	public OrderService(Context context) {
		this.context = context;

		tokenHeaderKey = this.context.getString(R.string.token_header_key);

		shoppingCartIdHeaderKey = this.context
				.getString(R.string.shopping_cart_header_key);

		locationHeadereKey = this.context
				.getString(R.string.location_header_key);

	}

	// HttpPost
	public OrderSubmitResult Submit(int shopId, LocationInfo locationInfo,
			OrderSubmitData orderSubmitData) throws Exception {

		// The user service comes from the application object, so the context must belong to
		// BrivaNexApplication.
		UserService userService = ((BrivaNexApplication) context
				.getApplicationContext()).getUserService();

		UserProfile userProfile = userService.getUserProfile();

		// Without a profile no request is made, and the caller gets an exception with a
		// not-logged-in message.
		if (userProfile == null) {

			throw new Exception("您还未登录");
		}

		String uri = context.getString(R.string.api_host)
				+ MessageFormat.format(
						context.getString(R.string.uri_order_submit),
						String.valueOf(shopId));

		OrderSubmitResult ret = null;
		try {
			RestTemplate restTemplate = new RestTemplate(true);

			List<HttpMessageConverter<?>> mc = restTemplate
					.getMessageConverters();
			// Adding FormHttpMessageConverter lets the MultiValueMap from toMap() be written as an
			// application/x-www-form-urlencoded body.
			mc.add(new FormHttpMessageConverter());
			restTemplate.setMessageConverters(mc);

			HttpHeaders header = new HttpHeaders();
			header.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

			header.add(tokenHeaderKey, userProfile.getToken());

			// getShopCarKey() must be non-null, or toString() throws a NullPointerException; that
			// is not an HttpStatusCodeException, so it leaves the method.
			header.add(shoppingCartIdHeaderKey, userService.getShopCarKey()
					.toString());

			// Coordinates are held as integers in millionths of a degree; lon 121473701 and lat
			// 31230416 become the header "121.473701,31.230416".
			String location = String.valueOf(
					locationInfo.getLon() / 1000000d).concat(",");

			location = location.concat(String.valueOf(locationInfo
					.getLat() / 1000000d));

			header.add(locationHeadereKey, location);

			HttpEntity<MultiValueMap<String, Object>> req = new HttpEntity<MultiValueMap<String, Object>>(
					orderSubmitData.toMap(), header);
			ResponseEntity<OrderSubmitResult> resp = restTemplate.exchange(uri,
					HttpMethod.POST, req, OrderSubmitResult.class);

			ret = resp.getBody();
		} catch (HttpStatusCodeException e) {

			// For an HTTP error reply the body is read as a RestReturn and its msg is rethrown as
			// the exception message. A body that isn't valid JSON is only logged, and the method
			// then returns null.
			String responseBody = e.getResponseBodyAsString();

			ObjectMapper mapper = new ObjectMapper();

			try {
				RestReturn rr = mapper.readValue(responseBody, RestReturn.class);

				throw new Exception(rr.getMsg());
			} catch (JsonParseException pe) {
				Log.e(TAG, pe.getMessage(), pe);
			}

		}

		return ret;

	}

	public Collection<OrderResult> GetOrdersByToday() throws Exception {

		UserService userService = ((BrivaNexApplication) context
				.getApplicationContext()).getUserService();

		UserProfile userProfile = userService.getUserProfile();

		// Unlike Submit, a missing profile returns null here instead of throwing.
		if (userProfile == null) {
			return null;
		}

		String uri = context.getString(R.string.api_host)
				+ context.getString(R.string.uri_order_today);

		Collection<OrderResult> ret = null;

		HttpHeaders header = new HttpHeaders();
		header.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

		header.add(tokenHeaderKey, userProfile.getToken());

		HttpEntity<String> reqEntiry = new HttpEntity<String>(null, header);

		YWMRestTemplate yrt = new YWMRestTemplate();

		ResponseEntity<String> resp = yrt.invokeRequest(uri,
				HttpMethod.GET, reqEntiry, String.class);

		// A missing or empty body returns null without parsing.
		if (resp.hasBody() && !"".equals(resp.getBody())) {

			try {
				String json = resp.getBody();
				ret = new ArrayList<OrderResult>();
				JSONObject objs = new JSONObject(json);

				// An absent or null items field gives an empty list, which callers can tell apart
				// from the null returned on failure.
				if (objs.has("items") && !objs.isNull("items")) {

					JSONArray items = objs.getJSONArray("items");

					for (int i = 0; i < items.length(); i++) {
						JSONObject obj = items.getJSONObject(i);
						OrderResult itemResult = new OrderResult();

						itemResult.setOrderId(obj.getString("orderId"));

						// shop and customer are required. If either is missing, getJSONObject
						// throws, the catch logs it, and the whole call returns null instead of a
						// partial list.
						JSONObject shop = obj.getJSONObject("shop");
						itemResult.setShopId(shop.getString("id"));
						itemResult.setShopName(shop.getString("name"));

						JSONObject customer = obj.getJSONObject("customer");
						itemResult.setGender(customer.getInt("gender"));
						itemResult.setRealName(customer.getString("realName"));

						// processResult is optional; when it is absent, the item's process status
						// keeps whatever default OrderResult gives it.
						if (obj.has("processResult")) {
							JSONObject processResult = obj
									.getJSONObject("processResult");
							itemResult.setProcessStatus(processResult
									.getInt("processStatus"));

							if (processResult.has("processCustomerPrompt")
									&& !processResult
											.isNull("processCustomerPrompt")) {
								itemResult.setProcessCustomerPrompt(processResult
										.getString("processCustomerPrompt"));
							}

						}

						ret.add(itemResult);

					}
				}

				return ret;
			} catch (Exception err) {
				Log.e(TAG, err.getMessage(), err);
			}

		}

		return null;
	}

}
