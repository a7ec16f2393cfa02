/*
 * Sends the local cart contents for one shop to the REST API and returns the server's
 * ShoppingCart. The request is a form POST carrying shopId and an encoded lineItems string. The
 * user token, cart key and location go as headers whose names come from string resources. A
 * signed-in user is required, and an HTTP error reply is turned into an exception carrying the
 * server's message.
 */
package com.brivanex.remote;

import android.content.Context;
import android.util.Log;

import com.brivanex.R;
import com.brivanex.BrivaNexApplication;
import com.brivanex.vo.LocalShoppingCartProductItem;
import com.brivanex.vo.LocationInfo;
import com.brivanex.vo.RestReturn;
import com.brivanex.vo.ShoppingCart;
import com.brivanex.vo.UserProfile;

import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

public class ShoppingCartService {
	private String TAG = ShoppingCartService.class.getName();
	private Context context;
	private String tokenHeaderKey;
	private String shoppingCartIdHeaderKey;
	private String locationHeadereKey;
	
	public ShoppingCartService(Context context)
	{
		this.context =context;
		tokenHeaderKey = this.context.getString(R.string.token_header_key);
		shoppingCartIdHeaderKey =this.context.getString(R.string.shopping_cart_header_key);
		locationHeadereKey =context.getString(R.string.location_header_key);
	}
	/**
	 * Throws when no user profile exists, and throws an Exception with the server's message when
	 * an HTTP error body parses as RestReturn. Returns null only when that error body is not valid
	 * JSON.
	 */
	public ShoppingCart SetShoppingCar(int shopId,List<LocalShoppingCartProductItem> items, LocationInfo location) throws Exception
	{
		//get the current user profile
		UserService userService = ((BrivaNexApplication)context.getApplicationContext()).getUserService();
		UserProfile userProfile = userService.getUserProfile();
		
    	if(userProfile == null)
    	{
    		throw new Exception("您还未登录..");
    	}
		String url = context.getString(R.string.api_host) + 
				context.getString(R.string.uri_shopping_car);
		try {
			RestTemplate restTemplate = new RestTemplate(true);
			 HttpHeaders requestHeaders = new HttpHeaders();
             requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
             //The following lines set the token, shopping cart and location headers
             requestHeaders.add(tokenHeaderKey, userProfile.getToken());
             requestHeaders.add(shoppingCartIdHeaderKey, userService.getShopCarKey().toString());
             // Requires a non-null location; values are scaled down by one million as in the shop
             // request, e.g. 121470000 becomes 121.47.
             requestHeaders.add(locationHeadereKey, String.valueOf(location.getLon() / 1e6) +"," + String.valueOf(location.getLat() / 1e6));
			 
			 MultiValueMap<String, String> body = new LinkedMultiValueMap<String, String>();
             body.add("shopId", String.valueOf(shopId));
             String lineItems = "";
             for(LocalShoppingCartProductItem shoppingCarItem : items)
             {
            	 // Each entry is productId#quantity, so products 5 with quantity 2 and 9 with
            	 // quantity 1 give "5#2,9#1," before the trailing comma is dropped.
            	 lineItems += String.valueOf(shoppingCarItem.getProductId()) + "#" + shoppingCarItem.getQuantity();
			 	 lineItems += ",";
             }
             // Drops the trailing comma; an empty items list sends an empty value.
             body.add("lineItems",lineItems.substring(0, Math.max(0, lineItems.length() - 1)));
              
             HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(body,
                     requestHeaders);
             
			 // Sends the form body and maps the JSON reply to ShoppingCart through the template's
			 // converters.
			 ResponseEntity<ShoppingCart> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, ShoppingCart.class);
			 return responseEntity.getBody();
		} catch (HttpStatusCodeException ex) {

			// Only HTTP status errors are handled here; other request failures propagate to the
			// caller.
			String content = ex.getResponseBodyAsString();
			ObjectMapper mapper = new ObjectMapper();
			try {
				RestReturn ret = mapper.readValue(content, RestReturn.class);
				// This Exception is not a JsonParseException, so it escapes the inner catch and
				// reaches the caller.
				throw new Exception(ret.getMsg());
			} catch (JsonParseException e) {
				// A non-JSON error body is only logged, and the method then returns null.
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return null;
	}
}
