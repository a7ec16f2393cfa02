/*
 * Opens a web page in the inherited WebViewActivity view, taking the URL, an optional title and an
 * optional info text from the starting intent's extras. initParams fills the bound observables and
 * sets the two BooleanObservable flags that control whether the title and info areas are shown.
 * The page is loaded only when a non-empty URL was passed.
 */
package com.brivanex;

import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;

import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.StringObservable;

public class RemoteWebPageActivity extends WebViewActivity{
	private String url;
	
	public StringObservable Title = new StringObservable();
	public StringObservable InfoText = new StringObservable();
	
	//用于控制是否显示Title和InfoText区域
	public BooleanObservable ShowTitile = new BooleanObservable();
	public BooleanObservable ShowInfoText = new BooleanObservable();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setAndBindRootView(R.layout.web_page, this);
		super.onCreate(savedInstanceState);
		initParams();
		// With no URL the page area is left blank instead of loading an empty address.
		if (url != null && !"".equals(url)){
			this.loadUrl(url);
		}		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	    MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	    MobclickAgent.onPause(this);	
	}
	
	/**
	 * Expects the intent to carry extras; each missing or empty string just hides its area.
	 */
	private void initParams(){
		Bundle bundle = getIntent().getExtras();
		url = bundle.getString("url");
		
		String title = bundle.getString("title");
		String infoText = bundle.getString("infoText");
		if (title != null && !title.equals("")){
			Title.set(title);
			ShowTitile.set(true);
		}else{
			ShowTitile.set(false);
		}
		
		if (infoText != null && !infoText.equals("")){
			InfoText.set(infoText);
			ShowInfoText.set(true);
		}else{
			ShowInfoText.set(false);
		}
	}
}
