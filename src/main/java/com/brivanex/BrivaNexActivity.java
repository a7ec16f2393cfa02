/*
 * Hosts the main screen as four tabs, each backed by its own activity, and starts app-wide
 * helpers. onCreate runs the update check, builds the tabs, then sets up analytics and the
 * recommendation SDK before starting the order-status polling service. The second and third tabs
 * need a signed-in profile from the application's user service; without one, tapping them opens
 * sign-in instead. Back asks for confirmation, and onDestroy wipes WebView cache files and
 * databases.
 */
package com.brivanex;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CacheManager;
import android.widget.TabHost;

import com.quararex.recommend.api.RecommendAPI;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.brivanex.ui.TabView;
import com.brivanex.utils.Analytics;
import com.brivanex.vo.UserProfile;

import java.io.File;

public class BrivaNexActivity extends TabActivity {  
	private TabHost tabHost;
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Update checks run on any network, not only Wi-Fi, and the update prompt pops up on its
		// own.
		UmengUpdateAgent.setUpdateOnlyWifi(false); 
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.update(this);
		
		createTabs();
		install();
		
		 //启动服务轮询订单状态	    
		startService(new Intent("com.brivanex.ORDER_STATUS_SERVICE").setPackage(getPackageName()));
    }

	private void install(){
		MobclickAgent.updateOnlineConfig(this);
		MobclickAgent.onError(this);
		initSdRecommend();
	}
	
	private void initSdRecommend(){
		try {
			// Any exception here, from the SDK or from reading the phone number, is logged and
			// swallowed so onCreate still reaches startService.
			RecommendAPI.init(this, getString(R.string.sd_jp_key), "0");
			RecommendAPI.setFromPos(this, 0);
			
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
           	// getLine1Number can return null or an empty string, so the number is passed on only
           	// when it has at least one character.
           	String tel =tm.getLine1Number(); 
           	if (tel != null && tel.length() > 0) {
           		RecommendAPI.setPhoneNum(tel);
           	}
			RecommendAPI.startService(getApplicationContext(), getString(R.string.sd_jp_key), "0");
		}
		catch(Exception e) {
			Log.e(BrivaNexActivity.class.getName(), e.getMessage(), e);
		}
	}

	private void createTabs(){
		// Tabs are added in order, so their indices are 0 ordering, 1 orders, 2 favorites, 3 more;
		// the click listener below relies on these indices.
		setContentView(R.layout.main);
		tabHost = getTabHost();
        tabHost.setup();  
		
		// 订餐版块  
        TabHost.TabSpec orderingTab = tabHost.newTabSpec("orderingTab");
        orderingTab.setContent(new Intent(this, OrderingGroupActivity.class)); 
        orderingTab.setIndicator(new TabView(this, "订餐", R.drawable.ic_ordering_selector));    	
        tabHost.addTab(orderingTab); 
        
        // 订单历史
        TabHost.TabSpec orderHistoryTab = tabHost.newTabSpec("orderHistoryTab");
        orderHistoryTab.setContent(new Intent(this, OrderGroupActivity.class));
        TabView tabView=new TabView(this, "订单", R.drawable.ic_order_selector);        
        // The tag is how the shared click listener tells this tab from the favorites tab.
        tabView.setTag("orderTab");
        orderHistoryTab.setIndicator(tabView);
        tabHost.addTab(orderHistoryTab);
        
        // 收藏版块  
        TabHost.TabSpec favoriteTab = tabHost.newTabSpec("favoriteTab");
        favoriteTab.setContent(new Intent(this, FavoriteGroupActivity.class));
        tabView=new TabView(this, "收藏", R.drawable.ic_favorite_selector);
        tabView.setTag("favoriteTab");
        favoriteTab.setIndicator(tabView);
        tabHost.addTab(favoriteTab);
        
        // 更多版块  
        TabHost.TabSpec moreTab = tabHost.newTabSpec("moreTab");
        moreTab.setContent(new Intent(this, MoreGroupActivity.class));
        moreTab.setIndicator(new TabView(this, "更多", R.drawable.ic_more_selector));
        tabHost.addTab(moreTab);
        
        // 设置默认版块
        tabHost.setCurrentTab(0);
        
        // A null profile means nobody is signed in, so sign-in starts and the current tab stays;
        // otherwise the tag picks the index, e.g. "favoriteTab" selects tab 2.
        View.OnClickListener listener=new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				UserProfile profile=((BrivaNexApplication)getApplication()).getUserService().getUserProfile();
				if (profile==null){
					startActivity(new Intent(getApplicationContext(), SignInActivity.class));
				}else{
					TabView tabView=(TabView)v;
					Object tag = tabView.getTag();
					if ("orderTab".equals(tag)){
						tabHost.setCurrentTab(1);
					}else if ("favoriteTab".equals(tag)){
						tabHost.setCurrentTab(2);
					}
				}
			}
        };
        
        // A click listener on these indicator views takes over their clicks, so tabs 1 and 2
        // change only through setCurrentTab in the listener.
        tabHost.getTabWidget().getChildAt(1).setOnClickListener(listener);
        tabHost.getTabWidget().getChildAt(2).setOnClickListener(listener);
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Back is consumed (true) so the activity stays until the dialog is confirmed; other keys
		// keep the default handling.
		boolean handled = true; 
		switch (keyCode) { 
		case KeyEvent.KEYCODE_BACK: 
			confirmExit(); 
			break; 
		default: 
			handled = super.onKeyDown(keyCode, event); 
			break; 
		} 
		return handled; 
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
	
	@Override 
	protected void onStart() { 
		super.onStart(); 
		// Opens an analytics session that onStop closes, one per visible period.
		Analytics.onStartSession(this); 
	} 
	
	@Override 
	protected void onStop() { 
		super.onStop(); 		
		Analytics.onEndSession(this); 
	}
	
	@Override 
	protected void onDestroy() { 
		clearCache();	
		super.onDestroy(); 
		exitApp();
	}
	
	private void confirmExit(){
		// Only the positive button finishes; the negative one has no listener and just closes the
		// dialog.
		new AlertDialog.Builder(this)
			.setTitle("退出壹外卖")
			.setMessage("确认退出?")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			        finish();
			    }
			})
			.setNegativeButton(android.R.string.no, null).show();
	}
	
    private void clearCache() {
    	try{
	        // Deletes each entry directly in the WebView cache directory, then the directory; any
	        // exception, including from listFiles, is logged so destroy carries on.
	        File file = CacheManager.getCacheFileBaseDir();
	        if (file != null && file.exists() && file.isDirectory()) {
	            for (File item : file.listFiles()) {
	                item.delete();
	            }
	            file.delete();
	        }
	        
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
    	}catch(Exception ex){
    		Log.e("ClearCache", ex.getMessage(), ex);
    	}    	
    }
    
    private void exitApp(){
    	System.runFinalization();
    }
}
