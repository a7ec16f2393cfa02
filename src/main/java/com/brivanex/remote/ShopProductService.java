/*
 * Fetches a shop's product categories and pages of its products from the REST API. The host and
 * path templates come from Android string resources. Each call builds its URL from the Context and
 * uses a new RestTemplate. Both methods report failure by logging and returning null, not by
 * throwing. Products are parsed by hand from the JSON into ProductItem view models, and each
 * item's total price is its base price plus any extra charges.
 */
package com.brivanex.remote;

import android.content.Context;
import android.util.Log;

import com.brivanex.R;
import com.brivanex.viewmodels.PagingResult;
import com.brivanex.viewmodels.ProductItem;
import com.brivanex.vo.Category;
import com.brivanex.vo.CategoryList;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

public class ShopProductService {
	
	/**
	 * Used only to read string resources for building URLs.
	 */
	private Context context;
	public ShopProductService(Context context)
	{
		this.context = context;
	}
	/**
	 * Every exception is caught and logged, so any failure returns null; the response body is
	 * deserialised straight into a CategoryList by the template's message converters.
	 */
	public List<Category> GetProductCategoryList(int shopId)
	{
		// The shop id is passed as a string so MessageFormat inserts it without locale digit
		// grouping.
		String url = context.getString(R.string.api_host) + 
				MessageFormat.format(context.getString(R.string.uri_shop_category_list), 
						Integer.toString(shopId));
		List<Category> list =null;
		try {
			RestTemplate restTemplate = new RestTemplate(true);
			ResponseEntity<CategoryList> responseEntity = restTemplate.exchange(url, HttpMethod.GET, null, CategoryList.class);
			list = responseEntity.getBody();
		}catch(Exception e)
		{
			Log.e(ShopProductService.class.getName(), e.getMessage(),e);
		}
		return list;
	}
	
	public PagingResult<ProductItem> GetProducts(int shopId, int pageIndex, int pageSize, int categoryId)
	{
		String url = context.getString(R.string.api_host) + 
				MessageFormat.format(context.getString(R.string.uri_shop_products),
						Integer.toString(shopId), pageIndex, pageSize);
		 // A zero or negative category id means no category filter, so the parameter is left off.
		 if(categoryId > 0)
		 {
			 url = url +"&categoryId="+categoryId;
		 }
		try
		{
			RestTemplate restTemplate = new RestTemplate(true);
			// Times the blocking request and logs the elapsed milliseconds at debug level.
			Date date = new Date();
			String content = restTemplate.getForObject(url, String.class);
			Date date1 = new Date();
			Log.d("profile time:", String.valueOf(date1.getTime() - date.getTime()));
			
			// A null or empty body falls through to return null.
			if(content != null && !content.equals(""))
			{
				PagingResult<ProductItem> result = new PagingResult<ProductItem>();
				JSONObject jsonObject = new  JSONObject(content);
				// A missing "totalItems" or "items" key throws JSONException, which is caught
				// below, so the whole page yields null.
				result.Total = jsonObject.getInt("totalItems");
				JSONArray array = jsonObject.getJSONArray("items");
				if(array  != null)
				{
					int len = array.length();
					result.Items = new ProductItem[len];
					for(int i=0; i< len;i++)
					{
						JSONObject item = array.getJSONObject(i);
						ProductItem pitem = new ProductItem();
						pitem.ShopId = shopId;
						pitem.Name.set(item.getString("productName"));
						pitem.Id = item.getInt("productId");
						pitem.ProductPrice.set((float) item.getDouble("productPrice"));
						
						// Status 0 marks the product as inside its service time and any other
						// status as outside; when the settings are absent or null the flag keeps
						// its default.
						if(item.has("serviceTimeSettings")
								&& !item.isNull("serviceTimeSettings"))
						{
							JSONObject obj = item.getJSONObject("serviceTimeSettings");
							int status = obj.getInt("status");
							pitem.IsInServiceTime.set(status == 0 ? true : false);
						}
						
						// A missing "extraCharges" key throws JSONException. Example: price 10
						// with charges 1.5 and 2 gives TotalPrice 13.5 and a content string
						// listing each name with Float.toString of its expense, such as "2.0",
						// followed by a unit label.
						JSONArray extra_charges = item.getJSONArray("extraCharges");
						if(extra_charges != null && extra_charges.length()>0)
						{
							float totalprice = pitem.ProductPrice.get();
							String extra_charge_content = "";
							 for(int j=0; j< extra_charges.length(); j++)
							 {
								 float expense = (float)extra_charges.getJSONObject(j).getDouble("expense");
								 String new_name =extra_charges.getJSONObject(j).getString("name");
								 totalprice = totalprice + expense;
								 extra_charge_content = extra_charge_content + new_name + ":" + Float.toString(expense) + "元/份   ";
							 }
							pitem.TotalPrice = totalprice;
							pitem.ExtraChargesContent.set(extra_charge_content);
						}
						else
						{
							// Without charges the total equals the base price and
							// ExtraChargesContent is left untouched.
							pitem.TotalPrice = pitem.ProductPrice.get();
						}
						result.Items[i] = pitem;
					}
				}
				return result;
			}
		}
		catch (HttpStatusCodeException ex) {

			Log.e(ShopSearchService.class.getName(), ex.getMessage(), ex);
		} catch (JSONException e) {
			Log.e(ShopSearchService.class.getName(), e.getMessage(), e);
		}
		// Reached on an empty body or a caught HTTP status or JSON error; other runtime exceptions
		// from the request propagate to the caller.
		return null;
	}
}
