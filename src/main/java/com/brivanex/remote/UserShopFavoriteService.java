/*
 * Adds, lists and deletes the signed-in user's favorite shops through the REST API. Each method
 * takes the token from the profile held by the application's UserService. When there is no profile
 * it returns false or null without making a request. Requests go through
 * YWMRestTemplate.invokeRequest, and any exception raised while building or sending one is logged
 * and rethrown wrapped in a YWMRestClientException.
 */
package com.brivanex.remote;

import android.content.Context;
import android.util.Log;

import com.brivanex.R;
import com.brivanex.BrivaNexApplication;
import com.brivanex.rest.YWMRestClientException;
import com.brivanex.rest.YWMRestTemplate;
import com.brivanex.vo.RestReturn;
import com.brivanex.vo.UserProfile;
import com.brivanex.vo.UserShopFavoriteCollection;

import java.text.MessageFormat;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class UserShopFavoriteService {

	private Context context;
	/**
	 * Header name from a string resource, read once; each request carries the profile token under
	 * it.
	 */
	private String tokenHeaderKey;
	private String TAG=UserShopFavoriteService.class.getName();
	
	public UserShopFavoriteService(Context context){
		this.context=context;
		this.tokenHeaderKey=context.getString(R.string.token_header_key);
	}
	
	/**
	 * Sends shopId as a single form field; true means invokeRequest returned without throwing, and
	 * the RestReturn body is not read.
	 */
	public boolean Add(int shopId) throws YWMRestClientException{
		boolean success=false;

		// Looked up on every call, so a sign-in or sign-out done through UserService takes effect
		// on the next request.
		UserService userService=((BrivaNexApplication)context.getApplicationContext()).getUserService();
		UserProfile userProfile=userService.getUserProfile();
		if(userProfile==null) return false;	
		
		final String url = new StringBuilder(context.getString(R.string.api_host))
				.append(context.getString(R.string.uri_add_user_shop_favority)).toString();
		try{			
		    YWMRestTemplate restTemplate=new YWMRestTemplate();
		    HttpHeaders requestHeaders= new HttpHeaders();
		    requestHeaders.add(tokenHeaderKey, userProfile.getToken());
		    
		    MultiValueMap<String, Object> nameValuePairs = new LinkedMultiValueMap<String, Object>();
			nameValuePairs.add("shopId", String.valueOf(shopId));

		    HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(nameValuePairs, requestHeaders);
		    restTemplate.invokeRequest(url, HttpMethod.POST, requestEntity, RestReturn.class);
		    success=true;
		}catch(Exception e){
			Log.e(TAG,e.getMessage(), e);
			// The wrap happens inside the catch, so a failed call never returns false; false only
			// comes from the missing-profile check.
			throw new YWMRestClientException(e,false);
		}		
		return success;
	}
	
	public UserShopFavoriteCollection GetList() throws YWMRestClientException{
		UserShopFavoriteCollection list=null;

		UserService userService=((BrivaNexApplication)context.getApplicationContext()).getUserService();
		UserProfile userProfile=userService.getUserProfile();
		if(userProfile==null)
			return null;

		// Requests only page 1 with page size 30; no other page is fetched.
		int pageIndex=1;
		int pageSize=30;
				
		final String url = new StringBuilder(context.getString(R.string.api_host))
				.append(MessageFormat.format(context.getString(R.string.uri_user_shop_favority),pageIndex,pageSize)).toString();
		try{					
			YWMRestTemplate restTemplate=new YWMRestTemplate();
		    HttpHeaders requestHeaders= new HttpHeaders();
		    requestHeaders.add(tokenHeaderKey, userProfile.getToken());
		    HttpEntity<String> requestEntity=new HttpEntity<String>(null,requestHeaders);
		    	    
		    ResponseEntity<UserShopFavoriteCollection> returnValue=restTemplate.invokeRequest(url, HttpMethod.GET, requestEntity, UserShopFavoriteCollection.class);
		    list=returnValue.getBody();
		}catch(Exception e){
			Log.e(TAG,e.getMessage(), e);
			throw new YWMRestClientException(e,false);
		}		
		
		return list;
	}
	
	/**
	 * Returns false without a request when signed out; otherwise true, or a YWMRestClientException
	 * wrapping whatever failed.
	 */
	public boolean Delete(int id) throws YWMRestClientException{
		boolean success=false;

		UserService userService=((BrivaNexApplication)context.getApplicationContext()).getUserService();
		UserProfile userProfile=userService.getUserProfile();
		if(userProfile==null) return false;
		
		final String url = new StringBuilder(context.getString(R.string.api_host))
				.append(MessageFormat.format(context.getString(R.string.uri_del_user_shop_favority),String.valueOf(id))).toString();
		try{			
			YWMRestTemplate restTemplate=new YWMRestTemplate();		    

		    HttpHeaders requestHeaders= new HttpHeaders();
		    // the server reads DELETE from this header on a POST request
		    requestHeaders.set("X-HTTP-Method-Override", "DELETE");
		    requestHeaders.add(tokenHeaderKey, userProfile.getToken());
		    HttpEntity<String> requestEntity = new HttpEntity<String>(null,requestHeaders);

		    restTemplate.invokeRequest(url, HttpMethod.POST, requestEntity, RestReturn.class);
		    success=true;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			throw new YWMRestClientException(e,false);
		}		
		return success;			
	}	
}
