/*
 * Sign-in dialog that binds its own UserName and Password fields and Command objects to the
 * signin_dialog layout, checks that both fields are filled, then calls UserService.Signin on a new
 * thread. The worker thread never touches views directly: showToast, showProgressDialog and
 * hideProgressDialog post to the Handler built in onCreate, so onCreate must run before any
 * command. Account status 0 closes with RESULT_OK, 1 opens VerifyAccountActivity, and any other
 * value only shows a message. onResume also closes with RESULT_OK whenever the user service
 * already has a profile.
 */
package com.brivanex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.brivanex.remote.UserService;
import com.brivanex.utils.Analytics;
import com.brivanex.vo.SignInResult;

import gueei.binding.Command;
import gueei.binding.app.BindingActivity;
import gueei.binding.observables.StringObservable;
import gueei.binding.validation.ModelValidator;
import gueei.binding.validation.ValidationResult;
import gueei.binding.validation.validators.Required;

import org.springframework.util.StringUtils;

public class SignInActivity extends BindingActivity {

	@Required(ErrorMessage = "请输入您的用户名")
	public final StringObservable UserName = new StringObservable();

	@Required(ErrorMessage = "请输入密码")
	public final StringObservable Password = new StringObservable();

	public Command Cancel = new Command() {

		@Override
		public void Invoke(View arg0, Object... arg1) {
			// jump out this activity
			self.finish();
		}
	};

	public Command SignIn = new Command() {

		@Override
		public void Invoke(View arg0, Object... arg1) {
			ValidationResult vr = ModelValidator.ValidateModel(self);
			if (!vr.isValid()) {
				// Joins every validation error with newlines, so with both fields empty the toast
				// shows two lines.
				String msg = StringUtils.arrayToDelimitedString(vr.getValidationErrors(), "\n");
				Toast.makeText(self, msg, Toast.LENGTH_SHORT).show();
				return;
			}
			// The network call runs off the main thread; signInRun reaches the UI only through
			// handler posts.
			new Thread(signInRun).start();
		}

	};

	private Runnable signInRun = new Runnable() {

		@Override
		public void run() {
			UserService userService = ((BrivaNexApplication) self.getApplication()).getUserService();
			showProgressDialog("正在登录，请稍候..");

			try {
				SignInResult result = userService.Signin(UserName.get(), Password.get());
				if (result != null) {
					int accountStatus = result.getAccountStatus();
					// Status 0 signs in and 1 opens the verify screen; any other value only shows
					// a toast and leaves the dialog open.
					if (accountStatus == 0) {
						showToast("登录成功");
						setResult(Activity.RESULT_OK);
						hideProgressDialog();
						finish();
					} else if (accountStatus == 1) {
						showToast("您的帐号尚未激活，请按提示进行激活..");
						// The verify screen gets the typed user name and autoSend true, so it
						// requests a code as soon as it opens, while this dialog stays open
						// underneath.
						gotoVerifyActivity();
					} else {
						showToast("您的帐号处于锁定状态..");
					}
				} else {
					showToast("登录失败..");
				}
			} catch (AuthenticateException e) {
				showToast(e.getMessage());
			} catch (Exception e) {
				Log.e("SinIn", e.getMessage(), e);
				showToast(e.getMessage());
			} finally {
				// Always posts a hide, covering the status 1, other-status and null-result paths
				// and both exception paths, none of which hide the dialog themselves.
				hideProgressDialog();
			}

		}

	};

	public Command GotoRegister = new Command() {

		@Override
		public void Invoke(View arg0, Object... arg1) {
			Intent intent = new Intent(self, RegisterActivity.class);
			// NO_HISTORY keeps the register screen out of the back stack once the user leaves it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}

	};

	private void gotoVerifyActivity() {
		Intent intent = new Intent(self, VerifyAccountActivity.class);
		intent.putExtra("accountName", UserName.get());
		intent.putExtra("autoSend", true);
		startActivity(intent);
	}

	/**
	 * Set in onCreate and used by the commands and runnables as both the Context and the model
	 * passed to validation.
	 */
	private Activity self;

	private void showToast(final String message) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(self, message, Toast.LENGTH_SHORT).show();
			}

		});
	}

	private ProgressDialog progressDialog;
	private Handler handler;

	private void showProgressDialog(final String message) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// Any earlier dialog is dismissed first so only one spinner shows; the final true
				// makes it indeterminate.
				progressDialog = ProgressDialog.show(self, null, message, true);
			}

		});
	}

	private void hideProgressDialog() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.hide();
					progressDialog.dismiss();
				}
			}

		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		// Binds this activity itself as the model, so its public UserName, Password and Command
		// fields are what the layout binds to.
		setAndBindRootView(R.layout.signin_dialog, this);

		handler = new Handler();

		WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
		// Sizes the dialog to 90% of the display width, e.g. a 720 px wide display gives 648.
		layoutParams.width = (int) (this.getWindowManager().getDefaultDisplay().getWidth() * 0.9);

		Button linkButton = (Button) this.findViewById(R.id.linkButton);
		linkButton.setText(Html.fromHtml("<u>还没有帐号？点此快速注册</u>"));

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		UserService userService = ((BrivaNexApplication) self.getApplication()).getUserService();
		// Runs on every return to this screen, e.g. after VerifyAccountActivity closes, and
		// finishes it once a profile exists.
		if (userService.getUserProfile() != null) {
			// already signed in
			this.setResult(Activity.RESULT_OK);
			finish();
		}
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
		// Dismisses the dialog before the activity is destroyed so it does not outlive its window.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}

}
