/*
 * Base activity that puts a WebView into the layout's webViewContent container and exposes itself
 * to page JavaScript as DeviceFramework. Subclasses call loadUrl or reload, which first push the
 * app's cookies through BrivaNexApplication.SyncCookie. Page start and finish show and hide a
 * fullscreen progress dialog, and the capitalised public methods let scripts show toasts and
 * progress, go back, press keys and start activities described by JSON. Most bridge calls post
 * their work to the handler made in onCreate so it runs on the UI thread.
 */
package com.brivanex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import gueei.binding.Command;
import gueei.binding.app.BindingActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BindingActivity {
	
	/**
	 * Subclasses can change these before initWebView runs to choose which scrollbars the WebView
	 * shows.
	 */
	protected boolean HorizontalScrollBarEnabled = false;
	protected boolean VerticalScrollBarEnabled = true;
	
	protected WebView webView;
	private Dialog progressDialog;
	protected Handler handler;
	private Context self;
	
	/**
	 * Bindable command, e.g. from the options menu bound in onCreate, that reloads the page with
	 * fresh cookies.
	 */
	public Command Reload = new Command() {
		@Override
		public void Invoke(View arg0, Object... arg1) {
			reload();
		}	
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		self=this;
		super.onCreate(savedInstanceState);
		
        initWebView();
        setAndBindOptionsMenu(R.menu.shop_search_menu, this);
        // Created on the UI thread, so every Runnable posted to it runs there; the WebViewClient
        // callbacks post to it once a page loads.
        handler=new Handler();
	}
	
	@Override
	protected void onDestroy(){
		// The dialog is dismissed before the activity goes so its window is not leaked; the
		// WebView is destroyed and nulled.
		if (progressDialog!=null){
			progressDialog.dismiss();
			progressDialog=null;
		}
		
		if (webView!=null){
			webView.destroy();
			webView=null;
		}
		
		super.onDestroy();
	}
	
	protected void loadUrl(String url){
		// Creates the WebView if none exists yet; the null check in initWebView keeps it to one
		// per activity.
		initWebView();
		syncCookie();
        webView.loadUrl(url);
	}
	
	protected void reload(){
		syncCookie();		
		webView.reload();
	}
	
	protected void syncCookie(){
		((BrivaNexApplication)this.getApplication()).SyncCookie();
	}
	
	private void initWebView(){
		if (webView==null){
			
			RelativeLayout container =(RelativeLayout)findViewById(R.id.webViewContent); 
			webView=new WebView(this); 
			webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT)); 
			webView.setInitialScale(100);
			webView.setHorizontalScrollBarEnabled(HorizontalScrollBarEnabled);
			webView.setVerticalScrollBarEnabled(VerticalScrollBarEnabled);
			webView.requestFocusFromTouch();
			webView.setVerticalScrollbarOverlay(true);
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			settings.setAllowFileAccess(false);
			settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
			// Pages always load from the network rather than the cache, and file URLs cannot be
			// read.
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.setWebChromeClient(new WebCompatibleClient());						
					
			webView.setWebViewClient(new WebViewClient(){
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					// WebViewClient callbacks post through the handler so the dialog is touched
					// only on the UI thread.
					handler.post(new Runnable(){
						public void run(){
							showProgress("");
						}
					});
				}
				
				@Override
				public void onLoadResource(WebView view, String url){
					Log.d("WebView", "load resource:"+url);
					super.onLoadResource(view, url);
				}
				
				@Override
				public void onPageFinished(WebView view, String url){
					super.onPageFinished(view, url);
					handler.post(new Runnable(){
						public void run(){
							hideProgress();
						}
					});
				}
			});
			

			// Page JavaScript calls into this activity through the DeviceFramework object; those
			// calls arrive on a background thread, hence the handler posts below.
			webView.addJavascriptInterface(this, "DeviceFramework");
	        
			container.addView(webView);
			webView.requestFocus();
		}
	}
	
	public void ClearHistory(){
		webView.clearHistory();
	}

	public void GoBack(){
		handler.post(new Runnable(){
			public void run(){
				// With no history left, going back finishes the activity.
				if (webView.canGoBack()){
					webView.goBack();
				}else{
					finish();
				}
			}
		});
	}
	
	/**
	 * True after ShowProgressDialog and false after HideProgressDialog; the delayed hide reads it
	 * so a later show wins.
	 */
	private boolean showStatus=false;
	private void showProgress(String message){			
		if (progressDialog==null){
			// When this activity is hosted inside another, the parent supplies the dialog's
			// context; otherwise this activity does.
			Context context=getParent()==null?self:getParent();
			progressDialog=new Dialog(context, R.style.Dialog_Fullscreen);
			progressDialog.setCancelable(true);
			progressDialog.setContentView(R.layout.fullscreen_progress_dialog);
			TextView txt=(TextView)progressDialog.findViewById(R.id.messageLable);
			txt.setText(message);		
			progressDialog.show();
		}else{
			TextView txt=(TextView)progressDialog.findViewById(R.id.messageLable);
			txt.setText(message);
		}
	}
	
	private void hideProgress(){		
		// No dismiss while finishing; onDestroy then dismisses the dialog.
		if (progressDialog!=null && this!=null && !this.isFinishing()){
			progressDialog.dismiss();
			progressDialog=null;
		}
	}

	public void ShowProgressDialog(final String message){
		showStatus=true;
		handler.post(new Runnable(){
			public void run(){
				showProgress(message);
			}
		});
	}
	
	public void HideProgressDialog(){
		showStatus=false;
		// Hide waits 1000 ms and is skipped if a show came meanwhile, e.g. Hide at 0 ms then Show
		// at 300 ms leaves showStatus true and the dialog stays.
		handler.postDelayed(new Runnable(){
			public void run(){
				if (!showStatus)
					hideProgress();
			}
		}, 1000);
	}

	public void ShowToast(final String message, final int duration){
		handler.post(new Runnable(){
			public void run(){
				Toast.makeText(getParent()==null?self:getParent(), message, duration).show();
			}
		});
	}
	
	public void StartActivityInGroup(final String action, final String args){
		handler.post(new Runnable(){
			public void run(){
				// Needs a TabGroupActivity parent; a failed cast or a rejected makeIntent is
				// logged, not passed back to the page.
				try{
					((TabGroupActivity)getParent()).startChildActivity(action, makeIntent(action, args));
				}catch(Exception ex){
					Log.e("webview", ex.getMessage(), ex);
				}
			}
		});
	}
	
	public void StartActivity(final String action, final String args){
		handler.post(new Runnable(){
			public void run(){
				try{				
					startActivity(makeIntent(action, args));
				}catch(Exception ex){
					Log.e("webview", ex.getMessage(), ex);
				}
			}
		});
	}
	
	public void StartActivityForResult(final String action, final String args, final int requestCode){
		handler.post(new Runnable(){
			public void run(){
				try{				
					startActivityForResult(makeIntent(action, args), requestCode);
				}catch(Exception ex){
					Log.e("webview", ex.getMessage(), ex);
				}
			}
		});
	}
	
	public void PressKey(final int keyCode){
		handler.post(new Runnable(){
			public void run(){
				// Sends a full press, down then up, through the activity's normal key handling,
				// e.g. KEYCODE_BACK reaches onKeyDown.
				KeyEvent keyEvent=new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
				dispatchKeyEvent(keyEvent);
				dispatchKeyEvent(KeyEvent.changeAction(keyEvent, KeyEvent.ACTION_UP));
			}
		});
	}
	
	private Intent makeIntent(String action, String args) throws JSONException{
		// only the app's own pages may start activities through the bridge
		if (!String.valueOf(webView.getUrl()).startsWith(getString(R.string.app_dingfan_host) + "/"))
			throw new SecurityException("bridge call from " + webView.getUrl());
		// args is a JSON object with optional keys type, url, flags and extras; e.g.
		// {"url":"tel:123","extras":{"id":"5"}} gives new Intent(action, tel:123) with the string
		// extra id=5.
		JSONObject obj=new JSONObject(args);
		
		String type=null;
		if (obj.has("type"))
			type=obj.getString("type");
		
		Uri uri=null;
		if (obj.has("url"))
			uri=Uri.parse(obj.getString("url"));
		
		int flags=0;
		// flags arrives as a string and is parsed, so a non-numeric value throws
		// NumberFormatException, which the callers' catch logs.
		if (obj.has("flags"))
			flags=Integer.parseInt(obj.getString("flags"));
		
		JSONObject extras=null;
		if (obj.has("extras"))
			extras=obj.getJSONObject("extras");
		
		Map<String, String> extrasMap=new HashMap<String, String>();
		if (extras!=null){
			JSONArray extraNames = extras.names();
			if ( extraNames!=null ){
				for( int i=0; i<extraNames.length(); i++ ){
					String key = extraNames.getString(i);
					// Values are read with getString, so every extra is a string, e.g. a JSON
					// number 5 becomes "5".
					String value=extras.getString(key);
					extrasMap.put(key, value);
				}
			}
		}
		
		Intent intent=null;
		if (uri!=null)
			intent=new Intent(action, uri);
		else
			intent=new Intent(action);
		
		if (type!=null)
			intent.setType(type);
		
		for(String key : extrasMap.keySet()){
			String value=extrasMap.get(key);
			intent.putExtra(key, value);
		}
		
		// Only positive flags are applied; 0 or a negative value leaves the intent's flags unset.
		if (flags>0)
			intent.setFlags(flags);
		
		return intent;
	}
}
