/*
 * Shows a small dialog-styled window over the map with the address of the chosen point, bound to
 * the LocationAddress and IsGetingLocationInfo observables through the binding framework. The
 * launching intent's extras, a "getting" flag and a serializable "location", fill those
 * observables once in onCreate. QueryShops hands the location back with RESULT_OK only after the
 * lookup flag is false. ColseDialog closes with a hint toast and sets no result. The window is
 * moved down 80 pixels and sized to 90% of the screen width.
 */
package com.brivanex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanex.vo.LocationInfo;

import gueei.binding.Command;
import gueei.binding.app.BindingActivity;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.StringObservable;

public class CurrentLocationDialogActivity extends BindingActivity {
	private Activity self;
	private LocationInfo currentLocation;	
	
	public StringObservable LocationAddress = new StringObservable();
	/**
	 * Starts true, so QueryShops refuses to return anything until the extras report that the
	 * lookup has finished.
	 */
	public BooleanObservable IsGetingLocationInfo = new BooleanObservable(true);
	
	public Command ColseDialog = new Command() {
		@Override
		public void Invoke(View arg0, Object... arg1) {
			Toast.makeText(self, "点击地图可调整您的位置",5).show();			
			finish();
		}
	};
	public Command QueryShops = new Command() {
		@Override
		public void Invoke(View arg0, Object... arg1) {
			// While the caller is still resolving the address the location is incomplete, so the
			// window stays open and only shows a wait toast.
			if(IsGetingLocationInfo.get()){
				Toast.makeText(self, "正在查询地点信息，请稍候...", 5).show();
			}else{
				Intent data = new Intent();
				data.putExtra("location", currentLocation);
				setResult(RESULT_OK, data);
				finish();
			}			
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.self = this;
		super.setAndBindRootView(R.layout.current_location_dialog, this);
		
		Bundle extras = getIntent().getExtras();
		this.update(extras);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		 params.y = 80;
		// Example: on a 480-pixel-wide display, 480 * 0.9 = 432 pixels.
		params.width = (int)(this.getWindowManager().getDefaultDisplay().getWidth() * 0.9);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	private void update(Bundle extras){
		// Without extras the observables keep their defaults: no address, and IsGetingLocationInfo
		// stays true.
		if(extras != null && extras.size() > 0){
			IsGetingLocationInfo.set(extras.getBoolean("getting"));
			currentLocation = (LocationInfo)extras.getSerializable("location");
			LocationAddress.set(currentLocation.getAddress());
			Log.d("Map","update location:" + IsGetingLocationInfo.get());
		}		
	}
		
	public void onWindowFocusChanged(boolean hasFocus) { 
	    super.onWindowFocusChanged(hasFocus);
	    
	    TextView message = (TextView) findViewById(R.id.loadingText);
	    // Started once the window has focus rather than in onCreate, when the view is attached;
	    // this expects loadingText's left compound drawable to be an AnimationDrawable.
	    AnimationDrawable ani = (AnimationDrawable) message.getCompoundDrawables()[0];
	    ani.start();	    
	}
}
