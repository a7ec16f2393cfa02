/*
 * Checks the rules the account forms enforce before anything is sent, and how the sign-in screen
 * reacts to accounts that are not active. Each form is given input that breaks a rule; the test
 * clicks its submit button and compares the latest toast, then confirms that no progress dialog
 * appeared and no code was texted. Checks on the client side show their message at once, so expect
 * reads the toast straight after the click; answers that come from standin.StandInServer are
 * awaited with waitFor instead.
 */
package com.brivanex.account;

import static com.brivanex.shops.Shops.activeAccount;
import static com.brivanex.shops.Shops.call;
import static com.brivanex.shops.Shops.newUser;
import static com.brivanex.shops.Shops.smsCode;
import static com.brivanex.shops.Shops.waitFor;
import static com.brivanex.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;

import com.brivanex.BrivaNexApplication;
import com.brivanex.ChangePasswordActivity;
import com.brivanex.R;
import com.brivanex.RegisterActivity;
import com.brivanex.SignInActivity;
import com.brivanex.VerifyAccountActivity;

/**
 * The checks the account jobs rest on: a failing rule on each form (its message shown, nothing
 * sent) and the sign-in outcomes for accounts that are not active.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
	/**
	 * A new user for each test instance; index 0 is used as the user name and index 1 as the
	 * mobile number.
	 */
	private final String[] user = newUser();

	@Before
	public void server() throws Exception {
		// Started before every test, even those that stop at form checks, so any request a form
		// did send would reach the server.
		standin.StandInServer.start();
	}

	/**
	 * Reads the toast right after the click, so it only suits messages a screen shows without
	 * waiting for the server.
	 */
	private static void expect(Activity a, String message) {
		click(a, R.id.button1);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registerFormShowsLastFailingRuleAndSendsNothing() throws Exception {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(a, R.id.editText1, user[0]);
		type(a, R.id.editText2, user[1]);
		type(a, R.id.editText3, "abc"); // too short, and the confirmation differs: the later rule is shown
		type(a, R.id.editText4, "abd");
		expect(a, "两次输入的密码不相同..");
		// Gives any request the click might have started time to show a dialog or get a code
		// texted before the two checks below.
		Thread.sleep(200);
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(smsCode(user[1]));
	}

	@Test
	public void signInAndVerifyFormsNeedTheirFields() throws Exception {
		SignInActivity s = Robolectric.buildActivity(SignInActivity.class).setup().get();
		// With both fields empty the sign-in form lists both missing fields, one per line; after
		// the name is typed only the password message is left.
		expect(s, "请输入您的用户名\n请输入密码");
		type(s, R.id.editText1, "demo");
		expect(s, "请输入密码");

		// autoSend false keeps the verify screen from asking for a code when it opens, so only the
		// button's own checks run.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifyAccountActivity.class)
				.putExtra("accountName", "newbie").putExtra("autoSend", false);
		ActivityController<VerifyAccountActivity> c = Robolectric.buildActivity(VerifyAccountActivity.class, intent).setup();
		VerifyAccountActivity v = c.get();
		expect(v, "验证码不能为空..");
		// Six characters with a letter among them are refused as a code without any request being
		// made.
		type(v, R.id.editText1, "12345a");
		expect(v, "请输入正确的验证码..");
		assertNull(ShadowDialog.getLatestDialog());
		c.pause().stop().destroy(); // stops its resend countdown
	}

	@Test
	public void changePasswordComparesItsFieldsAndTheOldPassword() throws Exception {
		ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		type(a, R.id.editText1, "secret1");
		type(a, R.id.editText2, "secret1");
		type(a, R.id.editText3, "secret1");
		// New and old password are the same, which the form turns down before sending anything.
		expect(a, "新密码不能与原始密码相同..");
		assertNull(ShadowDialog.getLatestDialog());

		// Signs in through the service so that the same screen's next submit goes to the server,
		// where the wrong old password is what gets refused.
		activeAccount(user[0], user[1], "secret1");
		((BrivaNexApplication) RuntimeEnvironment.getApplication()).getUserService().Signin(user[0], "secret1");
		type(a, R.id.editText1, "not-mine");
		type(a, R.id.editText2, "secret2");
		type(a, R.id.editText3, "secret2");
		click(a, R.id.button1);
		waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused change leaves the screen open for another try.
		assertFalse(a.isFinishing());
	}

	@Test
	public void inactiveLockedOrWrongSignInsStayOnScreen() throws Exception {
		// Registers without verifying, leaving an account that is not active.
		call("POST", "account/register", null, "userName", user[0], "mobilePhoneNumber", user[1], "password", "secret1",
				"passwordConfirm", "secret1");
		// Recorded so the code texted when the verify screen opens can be told apart from this
		// one.
		String firstCode = smsCode(user[1]);
		final SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
		type(a, R.id.editText1, user[0]);
		type(a, R.id.editText2, "secret1");
		click(a, R.id.button1);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent verify = shadowOf(a).getNextStartedActivity();
		assertEquals(VerifyAccountActivity.class.getName(), verify.getComponent().getClassName());
		// Unlike registration, sign-in of an account that is not active asks the verify screen to
		// text a code itself.
		assertTrue(verify.getBooleanExtra("autoSend", false));
		assertEquals("您的帐号尚未激活，请按提示进行激活..", ShadowToast.getTextOfLatestToast());
		// The sign-in screen stays open under the verify screen it started.
		assertFalse(a.isFinishing());

		// the verify screen opened so texts a new code at once
		ActivityController<VerifyAccountActivity> c = Robolectric.buildActivity(VerifyAccountActivity.class, verify).setup();
		waitFor(() -> "验证码已经发送至您的手机，请稍候..".equals(ShadowToast.getTextOfLatestToast()));
		c.pause().stop().destroy();
		// A code different from the first one shows a new one was texted.
		assertFalse(firstCode.equals(smsCode(user[1])));

		// The user name and password this test uses for a locked account; the same screen is
		// reused for the remaining cases.
		type(a, R.id.editText1, "locked");
		type(a, R.id.editText2, "locked123");
		click(a, R.id.button1);
		waitFor(() -> "您的帐号处于锁定状态..".equals(ShadowToast.getTextOfLatestToast()));
		// Keeps the name typed above and only changes the password, which now yields the
		// wrong-credentials message.
		type(a, R.id.editText2, "wrong-password");
		click(a, R.id.button1);
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
	}
}
