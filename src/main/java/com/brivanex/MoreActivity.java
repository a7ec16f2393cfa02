/*
 * Backs the "more" screen: the R.layout.more layout is bound to this activity, so its public
 * Command fields handle taps and its public observables feed the views. Most commands start
 * another activity; RecommendToFriend sends a share intent, CheckUpdate asks the update agent and
 * reports the outcome, and SignOut signs out on a worker thread that posts its result back through
 * the handler. onResume re-reads the signed-in user and the current city from the application's
 * services, so changes made on other screens appear when the user returns. The commands use self,
 * and SignOut also uses handler, so both must be set by onCreate before any command runs.
 */
package com.brivanex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.quararex.recommend.api.RecommendAPI;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.brivanex.utils.Analytics;
import com.brivanex.vo.LocationInfo;
import com.brivanex.vo.UserProfile;

import gueei.binding.Command;
import gueei.binding.app.BindingActivity;
import gueei.binding.observables.BooleanObservable;
import gueei.binding.observables.StringObservable;

public class MoreActivity extends BindingActivity {

	/**
	 * Assigned in onCreate; commands use it as their Context, so they can only run after onCreate.
	 */
	private Activity self;
	private ProgressDialog progressDialog;
	/**
	 * Created on the UI thread in onCreate; the sign-out worker thread posts its UI work through
	 * it.
	 */
	private Handler handler;
	/**
	 * Bound by the layout; setting Logined, CityName or UserName updates the views, and onResume
	 * refreshes them each time the screen returns.
	 */
	public BooleanObservable Logined = new BooleanObservable(false);
	public StringObservable CityName=new StringObservable();
	public StringObservable UserName=new StringObservable();
	public Command RecommendToFriend = new Command() {
		@Override
		public void Invoke(View arg0, Object... arg1) {
			
			// ACTION_SEND with type text/plain, wrapped in a chooser, lets the user pick any app
			// that accepts plain text.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, "您的朋友为您推荐一款手机软件");
			String content=self.getString(R.string.recommend_to_friend_content);
			intent.putExtra(Intent.EXTRA_TEXT,content);
			intent.setType("text/plain");

			startActivity(Intent.createChooser(intent, "推荐给朋友"));
		}
	};

	public Command CheckUpdate = new Command() {

		@Override
		public void Invoke(View arg0, Object... arg1) {
			// Uses getParent() as the context because this activity runs inside a tab group host.
			Toast.makeText(getParent(),"正在检查更新，请稍后..", Toast.LENGTH_SHORT).show();
			// The listener is registered before update() is called so that this check's result
			// reaches it. Status 0 shows the update dialog, 1 to 3 show a toast, and any other
			// status does nothing.
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				@Override
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {
					switch (updateStatus) {
					case 0: // has update
						UmengUpdateAgent.showUpdateDialog(getParent(),
								updateInfo);
						break;
					case 1: // has no update
						Toast.makeText(getParent(), "已是最新版本",
								Toast.LENGTH_SHORT).show();
						break;
					case 2: // none wifi
						Toast.makeText(getParent(), "未连接WIFI，没有检查更新..",
								Toast.LENGTH_SHORT).show();
						break;
					case 3: // time out
						Toast.makeText(getParent(), "查询超时，请检查您的网络..",
								Toast.LENGTH_SHORT).show();
						break;
					}
				}
			});
			UmengUpdateAgent.update(getParent());
			UmengUpdateAgent.setUpdateAutoPopup(false); 
		}
	};
	public Command OpenTermsOfService=new Command() {
		
		@Override
		public void Invoke(View arg0, Object... arg1) {
			// The host and path string resources are joined as they are, with nothing added
			// between them.
			String url=getString(R.string.app_dingfan_host)+getString(R.string.uri_terms_of_service);	
			openRemotePageView(url,"服务说明",null);
		}
	};
	
	public Command DialServicePhone=new Command() {
		@Override
		public void Invoke(View arg0, Object... arg1) {
			// ACTION_DIAL only opens the dialer with the number filled in, so no call is placed
			// until the user confirms.
			Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:4000000000"));
			startActivity(intent);
		}
	};
	public Command OpenHelp=new Command() {
		
		@Override
		public void Invoke(View arg0, Object... arg1) {
			String url=getString(R.string.app_dingfan_host)+getString(R.string.uri_help);	
			openRemotePageView(url,"订餐帮助",null);
		}
	};
	public Command OpenRecommend=new Command() {
		
		@Override
		public void Invoke(View arg0, Object... arg1) {
			RecommendAPI.openRecommendActivity(MoreActivity.this);
		}
	};
	public Command OpenAbout=new Command() {
		
		@Override
		public void Invoke(View arg0, Object... arg1) {
			Intent intent=new Intent(self, AboutActivity.class);
			// NO_HISTORY keeps the About screen off the back stack once the user leaves it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
	};
	public Command OpenUserFeedBack=new Command() {
		
		@Override
		public void Invoke(View arg0, Object... arg1) {
			// A null profile means no user is signed in, so the user is sent to SignInActivity
			// instead of the feedback page.
			UserProfile profile=((BrivaNexApplication)getApplication()).getUserService().getUserProfile();
			if(profile==null){
				Toast.makeText(self, "请先登录..", Toast.LENGTH_SHORT).show();
				Intent intent=new Intent(self, SignInActivity.class);
				self.startActivity(intent);
			}
			else
			{
				String url=getString(R.string.app_dingfan_host)+getString(R.string.uri_post_feedback);	
				openRemotePageView(url,"意见反馈",null);
			}
		}
	};
	public Command SignIn=new Command() {
		
		@Override
		public void Invoke(View arg0, Object... arg1) {
			Intent intent=new Intent(self, SignInActivity.class);
			self.startActivity(intent);
		}
	};
	public Command Regist=new Command() {
		
		@Override
		public void Invoke(View arg0, Object... arg1) {
			Intent intent=new Intent(self, RegisterActivity.class);
			startActivity(intent);
		}
	};
	public Command SignOut=new Command() {
		
		@Override
		public void Invoke(View view, Object... arg1) {
			// The progress dialog is indeterminate and uses the tab host parent as its context.
			progressDialog = ProgressDialog.show(self.getParent(), null,
					"正在注销...", true);
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					// Signout runs on a new thread so the UI thread is not blocked while it works;
					// res is final so the posted Runnable can read it.
					final boolean res = ((BrivaNexApplication) getApplication())
							.getUserService().Signout();

					handler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.hide();
							if (res) {
								// After a successful sign-out, updateUser re-reads the profile and
								// the bound views switch to the signed-out state.
								updateUser();
								Toast.makeText(self, "注销成功", Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(self, "注销失败", Toast.LENGTH_SHORT)
										.show();
							}
							progressDialog.dismiss();
						}
					});
				}
			};
			new Thread(r).start();
		}
	};
	public Command ChangePassword=new Command() {
		
		@Override
		public void Invoke(View arg0, Object... arg1) {
			Intent intent=new Intent(self, ChangePasswordActivity.class);
			self.startActivity(intent);
		}
	};
	public Command SwitchCity=new Command() {
		
		@Override
		public void Invoke(View arg0, Object... arg1) {
			startActivity(new Intent(self, SwitchCityActivity.class));
		}
	};


	/**
	 * The title and infoText extras are only added when they are non-null, so a null argument
	 * leaves that key absent. NO_HISTORY drops the page from the back stack once the user leaves
	 * it.
	 */
	private void openRemotePageView(String url,String viewTitle,String infoText){
		Intent intent = new Intent(self, RemoteWebPageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("url", url);
		if(viewTitle!=null)
			intent.putExtra("title",viewTitle );
		if(infoText!=null)
			intent.putExtra("infoText",infoText );
		startActivity(intent);
	}
	private void updateUser(){
		UserProfile profile=((BrivaNexApplication)this.getApplication()).getUserService().getUserProfile();
		// When the profile is null, only Logined is cleared; UserName keeps its last value.
		if(profile!=null){
			Logined.set(true);
			UserName.set(profile.getUserName());
		}
		else
			Logined.set(false);
	}
	private void updateCity(){
		LocationInfo locationInfo=((BrivaNexApplication)getApplication()).getCurrentLocationService().GetLocation();
		if(locationInfo!=null&&locationInfo.getCity()!=null){
			// Both branches append two spaces to the label. The fallback is used when there is no
			// location or the location has no city.
			CityName.set(locationInfo.getCity().getCityName()+"  ");
		}
		else
			CityName.set("未确定城市  ");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self=this;
		// Passing this as the view model lets the layout bind to the public Command and observable
		// fields.
		setAndBindRootView(R.layout.more, this);
		handler=new Handler();
	}

	@Override
	protected void onResume() {
		// Refreshes user and city state before super.onResume on every return, so sign-in and city
		// switches made elsewhere show up here.
		updateUser();
		updateCity();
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
		Analytics.onStartSession(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Analytics.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses a sign-out dialog that is still open, so no dialog window outlives the
		// activity.
		if(progressDialog!=null)
			progressDialog.dismiss();
		super.onDestroy();
	}
}
