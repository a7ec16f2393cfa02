/*
 * Confirms an account with a six-digit code sent to the user's mobile, taking the account name and
 * an autoSend flag from the launching Intent. Submit validates the code and runs
 * UserService.VerifyAccountByMobile on a worker thread; a true result finishes with RESULT_OK.
 * Resending is gated by canResend: a successful send calls sendCompleted, whose Timer ticks once a
 * second into timerHandler on the main thread, counting remainSeconds down in ResendText and
 * reopening resend when it runs out. All UI updates from worker threads go through handler,
 * created in onCreate.
 */
package com.brivanex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import gueei.binding.validation.validators.RegexMatch;
import gueei.binding.validation.validators.Required;

import java.util.Timer;
import java.util.TimerTask;

public class VerifyAccountActivity extends BindingActivity {

	/**
	 * Accepts exactly six digits: 123456 passes, while 12345 or 12a456 fail.
	 */
	@RegexMatch(ErrorMessage = "请输入正确的验证码..", Pattern = "^[0-9]{6}$")
	@Required(ErrorMessage = "验证码不能为空..")
	public StringObservable VerifyCode = new StringObservable();

	public StringObservable ResendText = new StringObservable("重新发送验证码");

	private String accountName;

	public Command Submit = new Command() {

		@Override
		public void Invoke(View arg0, Object... arg1) {
			ValidationResult vr = ModelValidator.ValidateModel(self);
			if (!vr.isValid()) {
				String[] messages = vr.getValidationErrors();
				// Only the last message in the error list is shown.
				Toast.makeText(self, messages[messages.length - 1], Toast.LENGTH_SHORT).show();
				return;
			}
			new Thread(verifyRun).start();
		}

	};

	private Runnable verifyRun = new Runnable() {

		@Override
		public void run() {

			UserService userService = ((BrivaNexApplication) self.getApplication()).getUserService();
			showProgressDialog("正在验证，请稍候...");

			try {
				boolean result = userService.VerifyAccountByMobile(accountName, VerifyCode.get());
				if (result) {
					self.setResult(Activity.RESULT_OK);
					hideProgressDialog();
					showToast("验证成功..");
					self.finish();
				} else {
					showToast("验证失败..");
				}
			} catch (RestResultException e) {
				showToast(e.getMessage());
			} catch (Exception e) {
				showToast(e.getMessage());
			} finally {
				// Always posts a hide, so the dialog also closes on a false result and on
				// exceptions.
				hideProgressDialog();
			}

		}

	};

	public Command ReSendVerifyCode = new Command() {

		@Override
		public void Invoke(View arg0, Object... arg1) {
			new Thread(sendVerifyCodeRun).start();
		}

	};

	private Activity self;

	private Runnable sendVerifyCodeRun = new Runnable() {

		@Override
		public synchronized void run() {

			// One send at a time: a second tap waits here, then finds canResend cleared by the
			// first send's countdown.
			if (!canResend) {
				showToast("您刚刚发送了验证码，请耐心等待..");
				return;
			}

			UserService userService = ((BrivaNexApplication) self.getApplication()).getUserService();
			showProgressDialog("正在请求，请稍候...");
			try {
				boolean result = userService.SendMobileVerifyCode(accountName);
				if (result) {
					// Only a successful send starts the countdown; a false result or an exception
					// leaves canResend true, so the user can retry at once.
					sendCompleted();
					hideProgressDialog();
					showToast("验证码已经发送至您的手机，请稍候..");
				} else {
					showToast("验证码发送失败，请稍候再试..");
				}
			} catch (RestResultException e) {
				showToast(e.getMessage());
			} catch (Exception e) {
				showToast(e.getMessage());
			} finally {
				hideProgressDialog();
			}

		}

	};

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
		self = this;
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		// Both worker runnables send this account name to the user service.
		accountName = bundle.getString("accountName");

		setAndBindRootView(R.layout.verify_account_dialog, this);

		WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
		layoutParams.width = (int) (this.getWindowManager().getDefaultDisplay().getWidth() * 0.9);

		// The handler is created and canResend is set before any send thread starts, because that
		// thread posts through handler and returns early while canResend is false.
		handler = new Handler();
		canResend = true;
		// Without autoSend the countdown starts at once, as if a code had just been sent, so
		// resend stays locked for about 60 seconds.
		if (bundle.getBoolean("autoSend")) {
			new Thread(sendVerifyCodeRun).start();
		} else {
			// start timer
			sendCompleted();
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
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Stops the timer so it no longer posts ticks after the activity is gone.
		destroySendTimeAndTimeTask();
		super.onDestroy();
	}

	private Timer sendTimer;
	private TimerTask sendTimerTask;

	// counts down the resend delay once per second
	private Handler timerHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The first tick fires with no delay, so the label shows 59 at once; ticks 1 to 60
			// show 59 down to 0, and tick 61 stops the timer and reopens resend.
			if (remainSeconds > 0) {
				remainSeconds--;
				ResendText.set("重新发送验证码(" + remainSeconds + ")");
			} else {
				destroySendTimeAndTimeTask();
				ResendText.set("重新发送验证码");
				remainSeconds = 60;
				canResend = true;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Set true in onCreate, cleared by sendCompleted, and set again when the countdown ends; it is
	 * checked at the start of sendVerifyCodeRun.
	 */
	private boolean canResend;

	private int remainSeconds = 60;

	private void sendCompleted() {
		canResend = false;
		sendTimer = new Timer();
		sendTimerTask = new TimerTask() {

			@Override
			public void run() {
				timerHandler.sendEmptyMessage(0);
			}

		};
		// The TimerTask runs on the timer's own thread, so it only sends a message; timerHandler,
		// built on the main thread with the activity, updates ResendText there.
		sendTimer.scheduleAtFixedRate(sendTimerTask, 0, 1000);
	}

	private void destroySendTimeAndTimeTask() {
		// The null check lets onDestroy call this even when no countdown is running or one has
		// already ended.
		if (sendTimer != null) {
			sendTimer.cancel();
			sendTimer = null;
			sendTimerTask = null;
		}
	}

}
