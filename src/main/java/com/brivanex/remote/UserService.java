/*
 * Holds the user's session on the device and performs the account calls: sign-in, profile loading,
 * sign-out, password change, mobile registration, verification and verify-code requests. Session
 * state lives in three fields: the sign-in result with its token and account status, the profile,
 * and a cart key. These are mirrored in a private SharedPreferences file so they survive restarts.
 * The constructor restores them; sign-in and verification store a new sign-in result and then
 * fetch the profile with its token, and sign-out clears them. Other services read the token from
 * the profile returned by getUserProfile.
 */
package com.brivanex.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brivanex.AuthenticateException;
import com.brivanex.R;
import com.brivanex.RestResultException;
import com.brivanex.vo.RestReturn;
import com.brivanex.vo.SignInResult;
import com.brivanex.vo.UserProfile;

import java.io.IOException;
import java.util.UUID;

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

public class UserService {

	/**
	 * Null until a profile is restored or loaded; the delivery and favorite services skip their
	 * calls while it is null.
	 */
	private UserProfile userProfile;
	private Context context;
	private SharedPreferences preferences;
	private String tokenHeaderKey;
	/**
	 * Random UUID created on first run and persisted, so the same key is returned across restarts
	 * until the preferences are cleared.
	 */
	private UUID shopCarKey;
	/**
	 * Sign-in result holding the token used by LoadUserProfile, Signout and ChangePassword; null
	 * when nobody has signed in.
	 */
	private SignInResult signInFlag;

	/**
	 * Order matters: preferences must be assigned before initUserProfile reads them.
	 */
	public UserService(Context context) {
		this.context = context;
		preferences = getPreferences();
		tokenHeaderKey = context.getString(R.string.token_header_key);
		initUserProfile();
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(
				context.getString(R.string.user_profile_key),
				Context.MODE_PRIVATE);
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}
	
	public UUID getShopCarKey(){
		return shopCarKey;
	}

	/**
	 * Needs signInFlag to be set; if it is null, or the request fails, the exception is logged and
	 * null is returned with the stored profile left as it was.
	 */
	public UserProfile LoadUserProfile() {
		final String url = new StringBuilder(context.getString(R.string.api_host))
				.append(context.getString(R.string.uri_user_profile)).toString();

		UserProfile result = null;
		try {
			RestTemplate restTemplate = new RestTemplate(true);
			HttpHeaders requestHeaders = new HttpHeaders();
			requestHeaders.add(tokenHeaderKey, signInFlag.getToken());
			HttpEntity<String> requestEntity = new HttpEntity<String>(null,
					requestHeaders);
			ResponseEntity<UserProfile> responseEntity = restTemplate.exchange(
					url, HttpMethod.GET, requestEntity, UserProfile.class);
			UserProfile userProfile = responseEntity.getBody();
			// The sign-in token is copied into the profile before it is saved, because the
			// delivery and favorite services take the token from the profile, not from signInFlag.
			userProfile.setToken(signInFlag.getToken());
			updateUserProfile(userProfile);
			Log.d("UserService",
					"load user profile result:" + responseEntity.getBody());
			result = responseEntity.getBody();
		} catch (Exception e) {			
			Log.e("UserService", e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Returns the server's SignInResult whatever its account status, but only status 0 is stored
	 * and followed by a profile load. Returns null when the response has no body or an error body
	 * cannot be parsed. A parsed error body becomes an AuthenticateException with its message and
	 * ret code.
	 */
	public SignInResult Signin(String userName, String password)
			throws AuthenticateException {
		final String url = new StringBuilder(context.getString(R.string.api_host))
				.append(context.getString(R.string.uri_user_signIn)).toString();

		try {
			RestTemplate restTemplate = new RestTemplate(true); 
			HttpHeaders requestHeaders = new HttpHeaders();
			requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
			MultiValueMap<String, String> signinInfoValues = new LinkedMultiValueMap<String, String>(); 				  
			signinInfoValues.add("accountName",userName); 		  
			signinInfoValues.add("password",password);
			HttpEntity<MultiValueMap<String,String>> requestEntity=new HttpEntity<MultiValueMap<String,String>>(signinInfoValues,requestHeaders);
			ResponseEntity<SignInResult> responseEntity = restTemplate.exchange(
					url, HttpMethod.POST, requestEntity, SignInResult.class);
			if (responseEntity.hasBody() && responseEntity.getBody() != null) {
				SignInResult result = responseEntity.getBody();
				if(result.getAccountStatus()==0)
				{
					updateSignInFlag(result);
					// Runs on the calling thread after updateSignInFlag, which it needs for the
					// token; its result is not checked, so a failed profile load still returns the
					// sign-in result.
					LoadUserProfile();
				}		
				return result;
			}
		}catch (HttpStatusCodeException hsce) {
			String responseMsg = hsce.getResponseBodyAsString();
			ObjectMapper mapper = new ObjectMapper();
			try {
				RestReturn r = mapper.readValue(responseMsg, RestReturn.class);
				throw new AuthenticateException(r.getMsg(), r.getRet());
			} catch (JsonParseException jpe) {
				Log.e("UserService", jpe.getMessage(), jpe);
			} catch (IOException ioe) {
				Log.e("UserService", ioe.getMessage(), ioe);
			}

		}
		return null;
	}

	/**
	 * Sends a GET with the current token and clears the local session only when the body's ret is
	 * 0. For any other ret, or on an error status, it returns false and keeps the session.
	 */
	public boolean Signout() {
		final String url = new StringBuilder(context.getString(R.string.api_host))
				.append(context.getString(R.string.uri_user_signOut)).toString();

		try {
			RestTemplate restTemplate = new RestTemplate(true);
			HttpHeaders requestHeaders = new HttpHeaders();
			requestHeaders.add(tokenHeaderKey, signInFlag.getToken());
			HttpEntity<String> requestEntity = new HttpEntity<String>(null,
					requestHeaders);
			ResponseEntity<RestReturn> responseEntity = restTemplate.exchange(
					url, HttpMethod.GET, requestEntity, RestReturn.class);
			if (responseEntity.getBody() == null
					|| responseEntity.getBody().getRet() != 0)
				return false;

			// updateSignInFlag(null) wipes every key in this preferences file, including the
			// stored profile and cart key, and nulls both session fields; updateUserProfile(null)
			// then sets the profile field to null even if that commit failed.
			updateSignInFlag(null);
			updateUserProfile(null);
			return true;
		} catch (HttpStatusCodeException hsce) {
			Log.e("UserService", hsce.getMessage(), hsce);
		}
		return false;
	}

	/**
	 * Returns true when the server answers with a success status; an error body becomes a
	 * RestResultException, and an unparseable one is logged and gives false.
	 */
	public boolean ChangePassword(String originalPassword,
			String newPassword) throws RestResultException {
		final String url = new StringBuilder(context.getString(R.string.api_host))
				.append(context.getString(R.string.uri_user_changepassword)).toString();
		try {
			RestTemplate restTemplate = new RestTemplate(true);
			HttpHeaders requestHeaders = new HttpHeaders();
			requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
			requestHeaders.add(tokenHeaderKey, signInFlag.getToken());
			
			MultiValueMap<String, String> signinInfoValues = new LinkedMultiValueMap<String, String>(); 				  
			signinInfoValues.add("oldPassword",originalPassword); 		  
			signinInfoValues.add("newPassword",newPassword);
			HttpEntity<MultiValueMap<String,String>> requestEntity=new HttpEntity<MultiValueMap<String,String>>(signinInfoValues,requestHeaders);
							
			restTemplate.exchange(url, HttpMethod.POST, requestEntity, RestReturn.class);
			return true;
		}catch (HttpStatusCodeException hsce) {
			String responseMsg = hsce.getResponseBodyAsString();
			ObjectMapper mapper = new ObjectMapper();
			try {
				RestReturn r = mapper.readValue(responseMsg, RestReturn.class);
				throw new RestResultException(r.getMsg(), r.getRet());
			} catch (JsonParseException jpe) {
				Log.e("UserService", jpe.getMessage(), jpe);
			} catch (IOException ioe) {
				Log.e("UserService", ioe.getMessage(), ioe);
			}
		}
		return false;
	}
	
	/**
	 * Sends the four fields as a form with no token header; success and error handling match
	 * ChangePassword.
	 */
	public boolean RegisterByMobile(String userName,String phoneNumber,String password,String passwordConfirm) throws RestResultException{
		final String url = new StringBuilder(context.getString(R.string.api_host))
				.append(context.getString(R.string.uri_account_register)).toString();
		try {
			RestTemplate restTemplate = new RestTemplate(true);
			HttpHeaders requestHeaders = new HttpHeaders();
			requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);			
			MultiValueMap<String, String> signinInfoValues = new LinkedMultiValueMap<String, String>(); 				  
			signinInfoValues.add("userName",userName); 		  
			signinInfoValues.add("mobilePhoneNumber",phoneNumber);
			signinInfoValues.add("password",password);
			signinInfoValues.add("passwordConfirm",passwordConfirm);
			HttpEntity<MultiValueMap<String,String>> requestEntity=new HttpEntity<MultiValueMap<String,String>>(signinInfoValues,requestHeaders);
			restTemplate.exchange(url, HttpMethod.POST, requestEntity, RestReturn.class);
			return true;
		}catch (HttpStatusCodeException hsce) {
			String responseMsg = hsce.getResponseBodyAsString();
			ObjectMapper mapper = new ObjectMapper();
			try {
				RestReturn r = mapper.readValue(responseMsg, RestReturn.class);
				throw new RestResultException(r.getMsg(), r.getRet());
			} catch (JsonParseException jpe) {
				Log.e("UserService", jpe.getMessage(), jpe);
			} catch (IOException ioe) {
				Log.e("UserService", ioe.getMessage(), ioe);
			}
		}
		return false;		
	}
	
	/**
	 * On success the returned SignInResult is stored without checking its account status, unlike
	 * Signin, and the profile is then loaded with its token.
	 */
	public boolean VerifyAccountByMobile(String accountName,String verifyCode) throws RestResultException{
		final String url = new StringBuilder(context.getString(R.string.api_host))
				.append(context.getString(R.string.uri_account_verify_by_mobile)).toString();
		try {
			RestTemplate restTemplate = new RestTemplate(true);
			HttpHeaders requestHeaders = new HttpHeaders();
			requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);			
			MultiValueMap<String, String> signinInfoValues = new LinkedMultiValueMap<String, String>(); 				  
			signinInfoValues.add("accountName",accountName); 		  
			signinInfoValues.add("verifyCode",verifyCode);
			HttpEntity<MultiValueMap<String,String>> requestEntity=new HttpEntity<MultiValueMap<String,String>>(signinInfoValues,requestHeaders);
			ResponseEntity<SignInResult> responseEntity =restTemplate.exchange(url, HttpMethod.POST, requestEntity, SignInResult.class);
			updateSignInFlag(responseEntity.getBody());
			LoadUserProfile();
			return true;
		}catch (HttpStatusCodeException hsce) {
			String responseMsg = hsce.getResponseBodyAsString();
			ObjectMapper mapper = new ObjectMapper();
			try {
				RestReturn r = mapper.readValue(responseMsg, RestReturn.class);
				Log.e("UserService", r.getMsg());
				throw new RestResultException(r.getMsg(), r.getRet());
			} catch (JsonParseException jpe) {
				Log.e("UserService", jpe.getMessage(), jpe);
			} catch (IOException ioe) {
				Log.e("UserService", ioe.getMessage(), ioe);
			}
		}
		return false;		
	}
	
	/**
	 * Posts only the account name; the response body is ignored, and errors are handled as in
	 * ChangePassword.
	 */
	public boolean SendMobileVerifyCode(String accountName) throws RestResultException{
		final String url = new StringBuilder(context.getString(R.string.api_host))
				.append(context.getString(R.string.uri_account_send_mobile_verify_code)).toString();
		try {
			RestTemplate restTemplate = new RestTemplate(true);
			HttpHeaders requestHeaders = new HttpHeaders();
			requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
			MultiValueMap<String, String> signinInfoValues = new LinkedMultiValueMap<String, String>(); 				  
			signinInfoValues.add("accountName",accountName); 		  
			HttpEntity<MultiValueMap<String,String>> requestEntity=new HttpEntity<MultiValueMap<String,String>>(signinInfoValues,requestHeaders);
			restTemplate.exchange(url, HttpMethod.POST, requestEntity, RestReturn.class);
		return true;
		}catch (HttpStatusCodeException hsce) {
			String responseMsg = hsce.getResponseBodyAsString();
			ObjectMapper mapper = new ObjectMapper();
			try {
				RestReturn r = mapper.readValue(responseMsg, RestReturn.class);
				Log.e("UserService", r.getMsg());
				throw new RestResultException(r.getMsg(), r.getRet());
			} catch (JsonParseException jpe) {
				Log.e("UserService", jpe.getMessage(), jpe);
			} catch (IOException ioe) {
				Log.e("UserService", ioe.getMessage(), ioe);
			}
		}
		return false;
	}
		
	/**
	 * Runs from the constructor on the calling thread. A stored value that fails to parse is
	 * logged and leaves its field null.
	 */
	private void initUserProfile() {
		String userSignInFlagDataStr = preferences.getString("signinflag", null);
		String userProfileDataStr = preferences.getString("profile", null);
		ObjectMapper mapper = new ObjectMapper();

		if (userSignInFlagDataStr != null) {
			try {
				signInFlag = mapper.readValue(userSignInFlagDataStr, SignInResult.class);
			} catch (Exception e) {
				Log.e("UserService", e.getMessage(), e);
			}
		}
		
		if (userProfileDataStr != null) {
			try {
				userProfile = mapper.readValue(userProfileDataStr,UserProfile.class);
			} catch (Exception e) {
				Log.e("UserService", e.getMessage(), e);
			}
		}
		
		// refresh the stored profile in the background when the saved sign-in is active
		if(signInFlag != null && signInFlag.getAccountStatus() == 0){
			// Until this thread finishes, getUserProfile returns the copy restored above; the
			// field is then replaced from this other thread.
			new Thread(new Runnable(){
				@Override
				public void run() {
					LoadUserProfile();
				}					
			}).start();
		}
		String shopCarKeyStr=preferences.getString("ywm-shopcar-key", null);
		if(shopCarKeyStr!=null){
			// The stored value must be a UUID string; fromString throws IllegalArgumentException
			// otherwise.
			shopCarKey=UUID.fromString(shopCarKeyStr);
		}
		else{
			// First run, or after the preferences were cleared: a new key is created and committed
			// at once so later starts reuse it.
			shopCarKey=UUID.randomUUID();
			SharedPreferences.Editor editor =preferences.edit();
			editor.putString("ywm-shopcar-key", shopCarKey.toString());
			editor.commit();
		}
	}
	
	/**
	 * Null signs out by clearing the whole preferences file; otherwise the result is serialized as
	 * JSON under signinflag. In both branches the in-memory fields change only when commit()
	 * succeeds, so memory does not run ahead of storage.
	 */
	private void updateSignInFlag(SignInResult result) {
		SharedPreferences.Editor editor = preferences.edit();
		if (result == null) {
			editor.clear();
			if (editor.commit()) {
				this.userProfile = null;
				this.signInFlag=null;
			}
		} else {
			ObjectMapper mapper = new ObjectMapper();
			try {
				String userSignInFlagDataStr = mapper.writeValueAsString(result);
				if (userSignInFlagDataStr != null) {
					editor.putString("signinflag", userSignInFlagDataStr);
					if (editor.commit()) {
						this.signInFlag = result;
					}
				}
			} catch (Exception e) {
				Log.e("UserService", e.getMessage(), e);
			}
		}
	}

	/**
	 * Unlike updateSignInFlag, the field is set first and kept even if serialization or commit
	 * fails, so memory can differ from storage.
	 */
	private void updateUserProfile(UserProfile userProfile) {
		SharedPreferences.Editor editor = preferences.edit();
		this.userProfile = userProfile;
		ObjectMapper mapper = new ObjectMapper();
		try {
			String userProfileDataStr = mapper.writeValueAsString(userProfile);
			if (userProfileDataStr != null) {
				editor.putString("profile", userProfileDataStr);
				editor.commit();
			}
		} catch (Exception e) {
			Log.e("UserService", e.getMessage(), e);
		}
	}
}
