/*
 * Calls the remote delivery API for the signed-in user: it lists the user's deliveries, saves one
 * as a form post, and deletes one by id. Each method first asks the application's UserService for
 * the current profile. When there is no profile it returns null or false without making any
 * network call. The profile's token is sent in a header whose name comes from a string resource.
 * List and save turn an error status into an Exception that carries the server's message, while
 * delete only logs failures and reports false.
 */
package com.brivanex.remote;

import android.content.Context;
import android.util.Log;

import com.brivanex.R;
import com.brivanex.BrivaNexApplication;
import com.brivanex.vo.RestReturn;
import com.brivanex.vo.UserDelivery;
import com.brivanex.vo.UserDeliveryCollection;
import com.brivanex.vo.UserProfile;

import java.text.MessageFormat;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.ObjectMapper;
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

public class UserDeliveryService {

	private Context context;
	/**
	 * Header name read once in the constructor; every request puts the profile token under it.
	 */
	private String tokenHeaderKey;
	private String TAG= UserDeliveryService.class.getName();
	
	public UserDeliveryService(Context context)
	{
		this.context=context;
		this.tokenHeaderKey=context.getString(R.string.token_header_key);		
	}
	
	/**
	 * Returns the server's collection, or null in three cases: no profile is stored, the response
	 * has no body, or an error response body is not parseable JSON (that last case is only
	 * logged).
	 */
	public UserDeliveryCollection GetUserDeliveryList() throws Exception{
		UserDeliveryCollection userDeliveryCollection=null;

		UserService userService=((BrivaNexApplication)context.getApplicationContext()).getUserService();
		UserProfile userProfile=userService.getUserProfile();
		if(userProfile==null)
			return null;
		
		final String url = new StringBuilder(context.getString(R.string.api_host))
				.append(context.getString(R.string.uri_user_delivery)).toString();
		try{
						
		    RestTemplate restTemplate = new RestTemplate(true);
		    HttpHeaders requestHeaders= new HttpHeaders();
		    requestHeaders.add(tokenHeaderKey, userProfile.getToken());
		    HttpEntity<String> requestEntity=new HttpEntity<String>(null,requestHeaders);
		    	    
		    ResponseEntity<UserDeliveryCollection> returnValue=restTemplate.exchange(url, HttpMethod.GET, requestEntity, UserDeliveryCollection.class);
		    userDeliveryCollection=returnValue.getBody();
		}catch(HttpStatusCodeException e){
			// An error status such as 400 or 500 lands here; its body is read as a RestReturn so
			// the server's message can be rethrown as a plain Exception.
			String response=e.getResponseBodyAsString();
			ObjectMapper objectMapper=new ObjectMapper();
			try{
				RestReturn returns=objectMapper.readValue(response, RestReturn.class);
				throw new Exception(returns.getMsg());
			}catch(JsonParseException jpe){
				Log.e(TAG, jpe.getMessage(), jpe);
			}
		}		
		return userDeliveryCollection;		
	}
	
	/**
	 * Returns true only when the POST completes without an error status; the RestReturn in the
	 * response body is not inspected.
	 */
	public boolean SaveUserDelivery(UserDelivery userDelivery) throws Exception{
		boolean success=false;
		
		UserService userService=((BrivaNexApplication)context.getApplicationContext()).getUserService();
		UserProfile userProfile=userService.getUserProfile();
		if(userProfile==null)
			return false;
		
		final String url = new StringBuilder(context.getString(R.string.api_host))
				.append(context.getString(R.string.uri_user_delivery)).toString();
		try{			
		    RestTemplate restTemplate = new RestTemplate(true);

		    // The form converter is appended so the MultiValueMap from userDelivery.toMap() can be
		    // written as an application/x-www-form-urlencoded body.
		    List<HttpMessageConverter<?>> mc = restTemplate.getMessageConverters();
		    mc.add(new FormHttpMessageConverter());
		    restTemplate.setMessageConverters(mc);
		    HttpHeaders requestHeaders= new HttpHeaders();
		    requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		    requestHeaders.add(tokenHeaderKey, userProfile.getToken());
		    HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(userDelivery.toMap(), requestHeaders);
		    restTemplate.exchange(url, HttpMethod.POST, request, RestReturn.class);
		    success=true;
		}catch(HttpStatusCodeException e){
			String response=e.getResponseBodyAsString();
			ObjectMapper objectMapper=new ObjectMapper();
			try{
				RestReturn returns=objectMapper.readValue(response, RestReturn.class);
				throw new Exception(returns.getMsg());
			}catch(JsonParseException jpe){
				Log.e(TAG, jpe.getMessage(), jpe);
			}
		}		
		return success;	
	}
	
	/**
	 * Unlike the other two methods, every failure, including an error status, is logged and
	 * reported as false rather than thrown.
	 */
	public boolean Delete(int id){
		boolean success=false;
		
		UserService userService=((BrivaNexApplication)context.getApplicationContext()).getUserService();
		UserProfile userProfile=userService.getUserProfile();
		if(userProfile==null) return false;
		
		final String url = new StringBuilder(context.getString(R.string.api_host))
				.append(MessageFormat.format(context.getString(R.string.uri_del_user_delivery),String.valueOf(id))).toString();
		try{
		    RestTemplate restTemplate = new RestTemplate(true);

		    List<HttpMessageConverter<?>> mc = restTemplate.getMessageConverters();
		    mc.add(new FormHttpMessageConverter());
		    restTemplate.setMessageConverters(mc);
		    HttpHeaders requestHeaders= new HttpHeaders();
		    // the server reads DELETE from this header on a POST request
		    requestHeaders.set("X-HTTP-Method-Override", "DELETE");
		    requestHeaders.add(tokenHeaderKey, userProfile.getToken());
		    HttpEntity<String> requestEntity = new HttpEntity<String>(null,requestHeaders);		    
		    restTemplate.exchange(url, HttpMethod.POST, requestEntity, RestReturn.class);
		    success=true;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}		
		return success;
	}
}
