/*
 * Loads the details of one shop from the REST API, sending the signed-in user's token and the
 * device location as request headers. The header names are read from string resources once in the
 * constructor, and the user profile comes from the application's UserService. The JSON reply is
 * mapped into a Shop. Lite shops are read from shopLiteSettings; common shops from their delivery,
 * service-time, stat and extra-charge blocks. Parse failures are logged and rethrown as
 * YWMRestClientException.
 */
package com.brivanex.remote;

import android.content.Context;
import android.util.Log;

import com.brivanex.R;
import com.brivanex.BrivaNexApplication;
import com.brivanex.rest.YWMRestClientException;
import com.brivanex.rest.YWMRestTemplate;
import com.brivanex.vo.ExtraCharge;
import com.brivanex.vo.LocationInfo;
import com.brivanex.vo.Shop;
import com.brivanex.vo.UserProfile;

import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class ShopService {
	private Context context;
	/**
	 * Header names are cached at construction, so each request does not reread resources.
	 */
	private String tokenHeaderKey;
	private String locationHeadereKey;
	public ShopService(Context context)
	{
		this.context =context;
		tokenHeaderKey = this.context.getString(R.string.token_header_key);
		locationHeadereKey =context.getString(R.string.location_header_key);
	}
	
	/**
	 * Returns null when the response has no body.
	 */
	public Shop GetShopInfo(int shopId,LocationInfo location) throws YWMRestClientException
	{
		String url = context.getString(R.string.api_host) + 
				MessageFormat.format(context.getString(R.string.uri_shop),
						String.valueOf(shopId));
		
		//get the current user profile
		UserService userService = ((BrivaNexApplication)context.getApplicationContext()).getUserService();
		UserProfile userProfile = userService.getUserProfile();
		
		//add the token into the request headers
		HttpHeaders headers = new HttpHeaders();
		// Anonymous requests are still sent, just without the token header.
		if(userProfile != null && userProfile.getToken() != null)
		{
		    headers.add(tokenHeaderKey, userProfile.getToken());
		}
		//add the location
		if(location != null && location.getLat() >0 && location.getLon() >0)
		{
			// Coordinates are held as integers scaled by one million; e.g. lon 121470000 and lat
			// 31230000 give the header value "121.47,31.23". Both must be positive, so any
			// coordinate at or below zero sends no location header.
			headers.add(locationHeadereKey, String.valueOf(location.getLon() / 1e6) +"," + String.valueOf(location.getLat() / 1e6));
		}
		HttpEntity<String> requestEntity = new HttpEntity<String>(null,
				headers);
		YWMRestTemplate restTemplate = new YWMRestTemplate();
		// This call sits outside the try below, so exceptions it raises are not logged or wrapped
		// there.
		ResponseEntity<String> response = restTemplate.invokeRequest(url, HttpMethod.GET, requestEntity,String.class);
		String content = null;
		Shop shop = null;
		try
		{
		    if(response.hasBody())
		    {
		    	content = response.getBody();
		    	JSONObject jObj = new JSONObject(content);
		    	shop = new Shop();
		    	shop.setShopId(jObj.getInt("shopId"));
		    	shop.setShopName(jObj.getString("shopName"));
		    	// Optional text fields are set only when present and non-null, while required keys
		    	// such as isLocked, isLite and shopSettings throw and end in the catch below.
		    	if(jObj.has("logoFileKey") &&  !jObj.isNull("logoFileKey"))
		    	{
		    	    shop.setLogoFileKey(jObj.getString("logoFileKey"));
		    	}
		    	if(jObj.has("shopDesc") && !jObj.isNull("shopDesc"))
		    	{
		    	    shop.setShopDesc(jObj.getString("shopDesc"));
		    	}
		    	if(jObj.has("streetAddress") && !jObj.isNull("streetAddress"))
		    	{
		    	    shop.setStreetAddress(jObj.getString("streetAddress"));
		    	}
		    	shop.setLocked(jObj.getBoolean("isLocked"));
		    	shop.setLite(jObj.getBoolean("isLite"));
		    	JSONObject shopSetting = jObj.getJSONObject("shopSettings");
		    	shop.setActivity(shopSetting.getBoolean("isActivity"));
		    	if(shop.isActivity() && !shopSetting.isNull("activityDesc"))
		    	{
		    		shop.setActivityDesc(shopSetting.getString("activityDesc"));
		    	}
		    	if(shop.isLite())//lite version
		    	{
		    		// Lite shops must have shopLiteSettings with limit price, delivery expense and
		    		// score, while the average cost per person is read from shopSettings instead.
		    		JSONObject liteSettings = jObj.getJSONObject("shopLiteSettings");
		    		if(!liteSettings.isNull("phoneNumber"))
		    		{
		    			shop.setPhoneNumber(liteSettings.getString("phoneNumber"));
		    		}
		    		shop.setLimitPrice(liteSettings.getDouble("limitPrice"));
		    		shop.setExpense(liteSettings.getDouble("deliveryExpense"));
		    		if(!liteSettings.isNull("serviceTimeDesc"))
		    		{
		    			shop.setServiceTimeDesc(liteSettings.getString("serviceTimeDesc"));
		    		}
		    		shop.setAvgTasteScore(liteSettings.getDouble("avgTasteScore"));
		    		shop.setPersonAvgCost(shopSetting.getDouble("personAvgCost"));
		    	}
		    	else //common version
		    	{
		    		// Presence of shopDelivery decides InDeliveryRange; when it is null or
		    		// missing, distance, time, expense and limit price are left unset.
		    		if(!jObj.isNull("shopDelivery"))
		    		{
		    			JSONObject dl = jObj.getJSONObject("shopDelivery");
		    			shop.setDistance(dl.getDouble("distance"));
		    			shop.setConsumeTime(dl.getInt("consumeTime"));
		    			shop.setExpense(dl.getDouble("expense"));
		    			shop.setLimitPrice(dl.getDouble("limitPrice"));
		    			shop.setInDeliveryRange(true);
		    		}
		    		else
		    		{
		    			shop.setInDeliveryRange(false);
		    		}
		    		//provide service
		    		if(!jObj.isNull("serviceTimeSettings"))
		    		{
		    			JSONObject st = jObj.getJSONObject("serviceTimeSettings");
		    			shop.setStatus(st.getInt("status"));
		    			if(!st.isNull("times"))
		    			{
		    				JSONArray times = st.getJSONArray("times");
		    				if(times.length() > 0)
		    				{
		    					// join keeps the JSON quotes around string elements, so
		    					// ["09:00-14:00","17:00-21:00"] becomes 09:00-14:00,17:00-21:00
		    					// once the quotes are stripped.
		    					shop.setServiceTimeDesc(times.join(",").replace("\"", ""));
		    				}
		    			}
		    		}
		    		
		    		//shop stat
		    		JSONObject shopStat = jObj.getJSONObject("shopStat");
		    		shop.setAvgTasteScore(shopStat.getDouble("avgTasteScore"));
		    		//extra charges
		    		if(!jObj.isNull("extraCharges"))
		    		{
		    			JSONArray extraCharges = jObj.getJSONArray("extraCharges");
		    			if(extraCharges.length()>0)
		    			{
		    				// An empty or null extraCharges array leaves the shop's extra charges
		    				// unset.
		    				ExtraCharge[] items = new ExtraCharge[extraCharges.length()];
		    				for(int i=0;i  < extraCharges.length(); i++)
		    				{
		    					JSONObject itemobj = extraCharges.getJSONObject(i);
		    					ExtraCharge item = new ExtraCharge();
		    					item.setExpense((float)itemobj.getDouble("expense"));
		    					item.setName(itemobj.getString("name"));
		    					items[i] = item;
		    				}
		    				shop.setExtraCharges(items);
		    			}
		    		}
		    	}
		    }
		}
		catch(Exception ex)
		{
			Log.e(ShopService.class.getName(), ex.getMessage(), ex);
			// Any parse failure, including a missing required key, is wrapped so callers handle a
			// single exception type.
			throw new YWMRestClientException(ex,false);
		}
		return shop;
	}
}
