/*
 * Dialog-style screen where the user changes their password. Three bound text fields carry
 * validation annotations, and Submit checks them before calling the user service on a worker
 * thread. Results come back to the UI thread through the handler made in onCreate, which shows a
 * toast and, on success, closes the screen. The progress dialog field is shared between the click
 * handler and those posted runnables.
 */
package com.brivanex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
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
import gueei.binding.validation.validators.NotEqualsTo;
import gueei.binding.validation.validators.Required;

public class ChangePasswordActivity extends BindingActivity {
	private Activity self;
	private ProgressDialog progressDialog;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		self = this;
		super.onCreate(savedInstanceState);
		// Binds the layout to this activity itself, so the public fields and commands below act as
		// the binding model.
		setAndBindRootView(R.layout.change_password, this);
		handler = new Handler();
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		Display display = this.getWindowManager().getDefaultDisplay();
		params.width = (int) (display.getWidth() * 0.9);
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

	@Required(ErrorMessage = "原始密码不能为空..")
	public StringObservable OriginalPassword = new StringObservable("");
	@MinLength(ErrorMessage = "密码长度不能小于6位..", Length = 6)
	@NotEqualsTo(ErrorMessage = "新密码不能与原始密码相同..", Observable = "OriginalPassword")
	@Required(ErrorMessage = "新的密码不能为空..")
	public StringObservable NewPassword = new StringObservable("");
	/**
	 * Compared against NewPassword by field name, so a confirmation that differs in any character
	 * fails validation.
	 */
	@EqualsTo(ErrorMessage = "两次输入的新密码不相同..", Observable = "NewPassword")
	@Required(ErrorMessage = "请确认您的新密码..")
	public StringObservable ConfirmPassword = new StringObservable("");

	public Command Cancel = new Command() {

		@Override
		public void Invoke(View arg0, Object... arg1) {
			ChangePasswordActivity.this.finish();
		}
		
	};
	public Command Submit = new Command() {

		@Override
		public void Invoke(View v, Object... arg1) {
			// 验证
			ValidationResult result = ModelValidator
					.ValidateModel(self);
			if (!result.isValid()) {
				// Only the last error message is shown, so when several rules fail the user sees
				// one at a time.
				String[] errors = result.getValidationErrors();
				Toast.makeText(self, errors[errors.length - 1],
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Shown before the thread starts; one of the runnables posted below dismisses it.
			progressDialog = ProgressDialog.show(self, null, "正在提交...", true);
			new Thread(new Runnable() {

				public void run() {
					UserService userService = ((BrivaNexApplication) self.getApplication())
							.getUserService();
					try {
						boolean result = userService.ChangePassword(
								OriginalPassword.get(), NewPassword.get());
						if (result) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(self, "修改密码成功",
											Toast.LENGTH_SHORT).show();
									progressDialog.dismiss();
									// Cleared here so the runnable posted from the finally block,
									// which runs after this one on the same handler, finds null
									// and does nothing.
									progressDialog = null;
									ChangePasswordActivity.this.finish();
								}
							});
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(self, "修改密码失败",
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					} catch (final RestResultException ex) {
						// Server error text is shown to the user as is; the return still runs the
						// finally block, so the dialog is dismissed.
						final String message = ex.getMessage();
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(self, message, Toast.LENGTH_SHORT)
										.show();
							}
						});
						return;
					} catch (Exception ex) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(self, "修改密码失败", Toast.LENGTH_SHORT)
										.show();
								
							}
						});
						return;
					} finally {
						// Runs on every path, including after the returns above; on success it
						// finds a null field because the runnable posted earlier already cleared
						// it.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if(progressDialog!=null){
									progressDialog.hide();
									progressDialog.dismiss();
								}
							}
						});
					}
				}
			}).start();
		}
	};
}
