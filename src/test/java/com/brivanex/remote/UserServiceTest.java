package com.brivanex.remote;

import static com.brivanex.remote.RemoteTestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivanex.AuthenticateException;
import com.brivanex.BrivaNexApplication;
import com.brivanex.RestResultException;

@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {

	@Test
	public void registersThenActivatesWithTheSmsCode() throws Exception {
		UserService users = app().getUserService();
		String mobile = mobile(), name = "u" + mobile;
		assertTrue(users.RegisterByMobile(name, mobile, "secret1", "secret1"));
		// not yet activated: status 1, nothing stored
		assertEquals(1, users.Signin(name, "secret1").getAccountStatus());
		assertNull(users.getUserProfile());
		String first = smsCode(mobile);
		assertTrue(users.SendMobileVerifyCode(name));
		String second = smsCode(mobile);
		if (!first.equals(second)) {
			try {
				users.VerifyAccountByMobile(name, first);
				fail();
			} catch (RestResultException e) {
				assertEquals("验证码错误", e.getMessage());
			}
		}
		assertTrue(users.VerifyAccountByMobile(name, second));
		assertEquals(name, users.getUserProfile().getUserName());
		assertEquals(mobile, users.LoadUserProfile().getMobilePhoneNumber());
	}

	@Test
	public void signInChecksPasswordAndStatus() throws Exception {
		UserService users = app().getUserService();
		try {
			users.Signin("demo", "wrong");
			fail();
		} catch (AuthenticateException e) {
			assertEquals("用户名或密码错误", e.getMessage());
			assertEquals(1001, e.Code);
		}
		assertEquals(2, users.Signin("locked", "locked123").getAccountStatus());
		assertNull(users.getUserProfile());
		// the mobile number signs in as well as the name
		assertEquals(0, users.Signin("13800000001", "demo123").getAccountStatus());
		assertEquals("demo", users.getUserProfile().getUserName());
	}

	@Test
	public void changesPasswordAndSignsOut() throws Exception {
		UserService users = app().getUserService();
		String name = signUp(users, mobile());
		try {
			users.ChangePassword("wrong1", "secret2");
			fail();
		} catch (RestResultException e) {
			assertEquals("原密码错误", e.getMessage());
		}
		assertTrue(users.ChangePassword("secret1", "secret2"));
		assertTrue(users.Signout());
		assertNull(users.getUserProfile());
		try {
			users.Signin(name, "secret1");
			fail();
		} catch (AuthenticateException expected) {
		}
		assertEquals(0, users.Signin(name, "secret2").getAccountStatus());
	}

	@Test
	public void keepsSignInAndCartKeyAcrossRestart() throws Exception {
		BrivaNexApplication app = app();
		UserService users = app.getUserService();
		signUp(users, mobile());
		UserService restarted = new UserService(app);
		assertEquals(users.getUserProfile().getToken(), restarted.getUserProfile().getToken());
		assertEquals(users.getUserProfile().getUserName(), restarted.getUserProfile().getUserName());
		assertEquals(users.getShopCarKey(), restarted.getShopCarKey());
	}
}
