/*
 * Drives the account screens under Robolectric through the register, verify, sign-in and
 * change-password paths against standin.StandInServer, which is started before every test. Each
 * test gets its own user array from newUser, where index 0 serves as the user name and index 1 as
 * the mobile number. A screen started by another is not launched on its own: the test takes the
 * started intent from the activity's shadow and builds the next activity from it. Outcomes of
 * server requests are awaited with waitFor polling rather than read straight after a click.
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
import static org.junit.Assert.assertNotNull;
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
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import com.brivanex.BrivaNexApplication;
import com.brivanex.ChangePasswordActivity;
import com.brivanex.R;
import com.brivanex.RegisterActivity;
import com.brivanex.SignInActivity;
import com.brivanex.VerifyAccountActivity;
import com.brivanex.remote.UserService;

/** A new user's way through the account screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * JUnit makes a new instance for each test, so every test registers or activates a user of its
	 * own and no two tests share an account.
	 */
	private final String[] user = newUser();

	@Before
	public void server() throws Exception {
		standin.StandInServer.start();
	}

	/**
	 * Reads the UserService kept by the application object, so a test can check the stored profile
	 * after a sign-in or call Signin and Signout itself.
	 */
	private UserService users() {
		return ((BrivaNexApplication) RuntimeEnvironment.getApplication()).getUserService();
	}

	@Test
	public void registerFromSignInSendsCodeAndOpensVerifyScreen() throws Exception {
		// setup() runs the activity through create, start and resume, so its views exist and can
		// be found by id.
		SignInActivity s = Robolectric.buildActivity(SignInActivity.class).setup().get();
		assertEquals("还没有帐号？点此快速注册", ((Button) s.findViewById(R.id.linkButton)).getText().toString());
		click(s, R.id.linkButton);
		// getNextStartedActivity takes the intent out of the shadow's queue; the register screen
		// is then built from that intent by hand.
		Intent register = shadowOf(s).getNextStartedActivity();
		// Comparing the whole flag word means the register intent carries the no-history flag and
		// no other.
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, register.getFlags());
		final RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, register).setup().get();
		type(a, R.id.editText1, user[0]);
		type(a, R.id.editText2, user[1]);
		type(a, R.id.editText3, "secret1");
		type(a, R.id.editText4, "secret1");
		click(a, R.id.button1);

		// The register request finishes later; peek waits without taking the intent, and the next
		// line takes it.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(VerifyAccountActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(user[0], next.getStringExtra("accountName"));
		// With a default of true, this passes only if the extra is present and false; the code
		// texted at registration is checked a few lines below.
		assertFalse(next.getBooleanExtra("autoSend", true));
		assertEquals("注册成功，验证后您才能使用您的帐号..", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// A code recorded for the phone number shows that registration texted one.
		assertNotNull(smsCode(user[1]));
	}

	@Test
	public void enteringTheTextedCodeVerifiesAndSignsIn() throws Exception {
		// Registers straight through the server, leaving an account that is not yet verified and
		// whose code smsCode can read.
		call("POST", "account/register", null, "userName", user[0], "mobilePhoneNumber", user[1], "password", "secret1",
				"passwordConfirm", "secret1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifyAccountActivity.class)
				.putExtra("accountName", user[0]).putExtra("autoSend", false);
		// The controller is kept so the activity can be paused, stopped and destroyed at the end
		// of the test.
		ActivityController<VerifyAccountActivity> c = Robolectric.buildActivity(VerifyAccountActivity.class, intent).setup();
		final VerifyAccountActivity a = c.get();
		// Polls until the resend button's label starts with the given prefix, so the code is typed
		// only after the screen has changed that label.
		waitFor(() -> ((Button) a.findViewById(R.id.button2)).getText().toString().startsWith("重新发送验证码(5"));

		type(a, R.id.editText1, smsCode(user[1]));
		click(a, R.id.button1);

		waitFor(() -> a.isFinishing());
		// RESULT_OK is what the caller of the verify screen receives; the profile check below
		// shows that verifying also signed the user in.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		waitFor(() -> "验证成功..".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(user[0], users().getUserProfile().getUserName());
		// Destroying the verify screen ends its resend countdown, so it does not run on after the
		// test.
		c.pause().stop().destroy();
	}

	@Test
	public void signInStoresProfileAndReturnsOk() throws Exception {
		activeAccount(user[0], user[1], "secret1");
		final SignInActivity a = Robolectric.buildActivity(SignInActivity.class).setup().get();
		type(a, R.id.editText1, user[0]);
		type(a, R.id.editText2, "secret1");
		click(a, R.id.button1);
		click(a, R.id.button1); // a quick second tap: its progress dialog goes too

		waitFor(() -> a.isFinishing());
		waitFor(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(user[0], users().getUserProfile().getUserName());
		// Each tap showed its own progress dialog, so two were shown; the test waits until neither
		// is still showing.
		waitFor(() -> ShadowDialog.getShownDialogs().size() == 2 && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	@Test
	public void changedPasswordSignsInAndOldOneNoLonger() throws Exception {
		activeAccount(user[0], user[1], "secret1");
		// Signs in through the service first, so the change-password screen acts for a signed-in
		// user; status 0 is what this active account returns.
		assertEquals(0, users().Signin(user[0], "secret1").getAccountStatus());
		final ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		type(a, R.id.editText1, "secret1");
		type(a, R.id.editText2, "secret2");
		type(a, R.id.editText3, "secret2");
		click(a, R.id.button1);

		waitFor(() -> a.isFinishing());
		assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
		// After Signout the service holds no profile, so the next sign-in through the screen must
		// store it again.
		assertTrue(users().Signout());
		assertNull(users().getUserProfile());
		final SignInActivity s = Robolectric.buildActivity(SignInActivity.class).setup().get();
		type(s, R.id.editText1, user[0]);
		type(s, R.id.editText2, "secret2");
		click(s, R.id.button1);
		waitFor(() -> s.isFinishing());
		assertEquals(user[0], users().getUserProfile().getUserName());
		// Asks the server directly with the old password: index 1 of the reply holds the response
		// text, which must carry the wrong-credentials message.
		assertTrue(((String) call("POST", "user/signin", null, "accountName", user[0], "password", "secret1")[1]).contains("用户名或密码错误"));
	}
}
