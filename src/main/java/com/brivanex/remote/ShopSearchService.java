/*
 * Runs a paged shop search against the REST API and turns the JSON reply into ShopSearchItem view
 * models. The URL comes from a resource template filled with paging, coordinates, city and sort
 * type, plus an optional keyword bound as a URI template variable. Lite stores and common stores
 * are read differently: common stores carry delivery data and a stat block, lite stores a settings
 * block of their own.
 */
package com.brivanex.remote;

import android.content.Context;
import android.util.Log;

import com.brivanex.R;
import com.brivanex.viewmodels.PagingResult;
import com.brivanex.viewmodels.ShopSearchItem;

import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

public class ShopSearchService {
	private Context context;
	public ShopSearchService(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Returns null on an empty body, HTTP error status or malformed JSON; the keyword is sent as an
	 * encoded query value.
	 */
	public PagingResult<ShopSearchItem> GetList(int pageIndex,int pageSize,String cityName, int sortType,double lon,double lat,String keyword)
	{
		String url = context.getString(R.string.api_host) + 
				MessageFormat.format(context.getString(R.string.uri_shop_search),
						pageIndex, pageSize, Double.toString(lon), Double.toString(lat), cityName, sortType);
		if(keyword != null && !keyword.equals(""))
		{
			// RestTemplate expands the {keyword} placeholder from the extra argument passed below;
			// when no keyword is appended, that argument is simply unused.
			url = url +"&keyword={keyword}";
		}
		try
		{
			RestTemplate restTemplate = new RestTemplate(true);
			
			String content = restTemplate.getForObject(url, String.class, keyword);
			if(content != null && !content.equals(""))
			{
				PagingResult<ShopSearchItem> result = new PagingResult<ShopSearchItem>();
				JSONObject jsonObject = new  JSONObject(content);
				result.Total = jsonObject.getInt("totalItems");
				JSONArray array = jsonObject.getJSONArray("items");
				// A result is returned only from inside this branch; otherwise control falls
				// through to return null.
				if(array  != null)
				{
					int len = array.length();
					result.Items = new ShopSearchItem[len];
					for(int i=0; i< len;i++)
					{
						JSONObject item = array.getJSONObject(i);
						ShopSearchItem sitem = new ShopSearchItem();
						sitem.ShopId = item.getInt("shopId");
						sitem.ShopName.set(item.getString("shopName"));
						sitem.IsLite.set(item.getBoolean("isLite"));
						//get shopSettings
						JSONObject settingObj = item.getJSONObject("shopSettings");
						// The activity description is read only when isActivity is true;
						// shopSettings itself is required, and its absence throws JSONException so
						// the whole search returns null.
						if(settingObj.getBoolean("isActivity"))
						{
							sitem.setActivityDesc(settingObj.getString("activityDesc"));
						}
						if(!sitem.IsLite.get()) //the common stores
						{
							if(item.has("shopDelivery"))
							{
								JSONObject shopDeliveryObj = item.getJSONObject("shopDelivery");
								// The distance is truncated toward zero, e.g. 1234.9 becomes 1234.
								sitem.Distance.set((int)shopDeliveryObj.getDouble("distance"));
								sitem.ConsumeTime.set(shopDeliveryObj.getInt("consumeTime"));
								sitem.setExpense(shopDeliveryObj.getDouble("expense"));
							}
							// Common stores must carry shopStat; without it JSONException ends the
							// whole search with null.
							JSONObject shopStatObj = item.getJSONObject("shopStat");
							sitem.setScore(shopStatObj.getDouble("avgTasteScore"));
						}
						else //the lite store
						{
							//shopSettings
							if(settingObj.has("personAvgCost") &&
									!settingObj.isNull("personAvgCost"))
							{
								sitem.setPersonAvgCost( settingObj.getDouble("personAvgCost"));
							}
							//shopLiteSettings
							if(!item.isNull("shopLiteSettings"))
							{
								// Reached only when shopLiteSettings is present and non-null,
								// since isNull also reports missing keys; otherwise the service
								// time, expense and score keep their defaults.
								JSONObject shopLiteSettingsObj = item.getJSONObject("shopLiteSettings");
								sitem.ServiceTimeDesc.set(shopLiteSettingsObj.getString("serviceTimeDesc"));
								if(shopLiteSettingsObj.has("deliveryExpense"))
								{
									sitem.setExpense(shopLiteSettingsObj.getDouble("deliveryExpense"));
								}
								if(shopLiteSettingsObj.has("avgTasteScore"))
								{
									sitem.setScore(shopLiteSettingsObj.getDouble("avgTasteScore"));
								}
							}
						}
						result.Items[i] = sitem;
					}
					return result;
				}
			}
		}
		catch (HttpStatusCodeException ex) {
			
			Log.e(ShopSearchService.class.getName(), ex.getMessage(), ex);
		} catch (JSONException e) {
			Log.e(ShopSearchService.class.getName(), e.getMessage(), e);
		}
		// Reached on an empty body, a caught HTTP status or JSON error, or a null items array.
		return null;
	}
}
