/*
 * Collects a user name, phone number and password twice, checks them against the annotated
 * validators, and registers the account by mobile through the application's UserService. Submit
 * validates on the UI thread and, if valid, runs registerRun on a new thread. Because that thread
 * must not touch views, each dialog, toast and navigation step is posted through handler, which
 * onCreate creates on the UI thread. On success the verification screen is opened with the user
 * name and this activity finishes.
 */
package com.brivanex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.brivanex.remote.UserService;
import com.brivanex.utils.Analytics;

import gueei.binding.Command;
import gueei.binding.app.BindingActivity;
import gueei.binding.observables.StringObservable;
import gueei.binding.validation.ModelValidator;
import gueei.binding.validation.ValidationResult;
import gueei.binding.validation.validators.EqualsTo;
import gueei.binding.validation.validators.MinLength;
import gueei.binding.validation.validators.RegexMatch;
import gueei.binding.validation.validators.Required;

public class RegisterActivity extends BindingActivity {
	private Handler handler;
	private ProgressDialog progressDialog;
	/**
	 * Set to this at the start of onCreate so the anonymous commands and runnables can use it as a
	 * context.
	 */
	private Activity self;
	
	@Required(ErrorMessage = "用户名不能为空..")
	public StringObservable UserName = new StringObservable();		
								
	/**
	 * Accepts exactly 11 digits: a 1, then one of 3, 4, 5 or 8, then nine more digits; a number
	 * starting with 12, or one of 10 or 12 digits, fails.
	 */
	@RegexMatch(ErrorMessage = "请输入正确的手机号码..", Pattern = "^1[3458][0-9]{9}$")				
	@Required(ErrorMessage = "手机号码不能为空..")
	public StringObservable PhoneNumber = new StringObservable();
	
	@MinLength(Length = 6, ErrorMessage = "密码最少为6位..")
	@Required(ErrorMessage = "密码不能为空..")		
	public StringObservable Password = new StringObservable();
	
	/**
	 * Compared with the Password observable by name, so renaming that field breaks this check.
	 */
	@EqualsTo(Observable="Password", ErrorMessage = "两次输入的密码不相同..")
	@Required(ErrorMessage = "请确认您的密码..")	
	public StringObservable ConfirmPassword = new StringObservable();	
	
		
	public Command Submit = new Command() {
		public void Invoke(View arg0, Object... arg1) {
			ValidationResult result = ModelValidator.ValidateModel(self);
			if (!result.isValid()) {
				String[] msgs = result.getValidationErrors();
				// Only the last message in the error array is shown, so a form with several
				// problems reports one at a time.
				Toast.makeText(self, msgs[msgs.length - 1], Toast.LENGTH_SHORT).show();
			} else {
				new Thread(registerRun).start();			
			}			
		}
	};
	
	/**
	 * Runs on a worker thread; every UI step inside goes through handler.post, so the posts run
	 * later on the UI thread in the order they were made.
	 */
	private Runnable registerRun = new Runnable() {
		
		public void run() {
			UserService userService = ((BrivaNexApplication)self.getApplication()).getUserService();
					
			showProgressDialog("正在注册，请稍候...");	
			try {	
				// Returns false for a plain rejection; server errors arrive as RestResultException
				// and are shown by their message.
				boolean ret = userService.RegisterByMobile(UserName.get(), PhoneNumber.get(), Password.get(), ConfirmPassword.get());
				if (ret){
					hideProgressDialog();			
					showToast("注册成功，验证后您才能使用您的帐号..");
					
					gotoVerifyActivity();
					
					// The post to open the verification screen is already queued before finish is
					// called, so it still runs.
					finish();
				}else{
					showToast("注册失败..");
				}
			} catch (RestResultException restExcaption) {
				showToast(restExcaption.getMessage());
			} catch (Exception ex) {
				showToast(ex.getMessage());
			} finally{
				// Runs on every path, so a failed attempt also clears the dialog; on success this
				// is a second hide after the one above.
				hideProgressDialog();
			}
		}
	};
					
	private void gotoVerifyActivity(){
		handler.post(new Runnable() {					
			@Override
			public void run() {
				Intent intent = new Intent(self, VerifyAccountActivity.class);
				intent.putExtra("accountName", UserName.get());
				// The verification screen is told not to send a code by itself.
				intent.putExtra("autoSend", false);
				startActivity(intent);
			}
		});		
	}
					
	private void showToast(final String msg){
		handler.post(new Runnable() {					
			@Override
			public void run() {						
				Toast.makeText(self, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
				
	/**
	 * Dismisses any dialog still showing before opening a new indeterminate one, so repeated
	 * submits do not stack dialogs.
	 */
	private void showProgressDialog(final String message){
		handler.post(new Runnable() {					
			@Override
			public void run() {						
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = ProgressDialog.show(self, null, message, true);
			}
		});
	}
	
	private void hideProgressDialog(){
		handler.post(new Runnable() {					
			@Override
			public void run() {						
				if (progressDialog != null){
					progressDialog.hide();
					progressDialog.dismiss();
				}
			}
		});			
	}
				
	public Command Cancel = new Command() {
		public void Invoke(View arg0, Object... arg1) {
			RegisterActivity.this.finish();
		}
	};		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		self = this;
		super.onCreate(savedInstanceState);
		setAndBindRootView(R.layout.register_dialog, this);
		
		//尝试获得默认手机号码
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// May be null or empty depending on the device and SIM; only null is skipped, so an empty
		// string can land in PhoneNumber.
		String tel = tm.getLine1Number();
		if (tel != null){
			PhoneNumber.set(tel);
		}
		
		// Built here on the UI thread, so every later post from registerRun runs there; it exists
		// before any Submit can be tapped.
		handler = new Handler();		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Sizes the dialog-style window to 90 percent of the screen width, for example 480 pixels
		// gives 432.
		lp.width = (int)(getWindowManager().getDefaultDisplay().getWidth() * 0.9);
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
	    Analytics.onStartSession(this);
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    Analytics.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
		if (progressDialog != null){
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
}
