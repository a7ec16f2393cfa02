/*
 * Checks that a sign-in is persisted. After signUp through the application's UserService, a new
 * UserService built on the same application reads back the same token, user name and cart key.
 */
package com.brivanex.remote;

import static com.brivanex.remote.RemoteTestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.brivanex.BrivaNexApplication;
import com.brivanex.shops.Shops;

@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {

	@Test
	public void keepsSignInAndCartKeyAcrossRestart() throws Exception {
		BrivaNexApplication app = app();
		UserService users = app.getUserService();
		Shops.signUp();
		// A second instance stands for a restart and must read everything from storage.
		UserService restarted = new UserService(app);
		assertEquals(users.getUserProfile().getToken(), restarted.getUserProfile().getToken());
		assertEquals(users.getUserProfile().getUserName(), restarted.getUserProfile().getUserName());
		assertEquals(users.getShopCarKey(), restarted.getShopCarKey());
	}
}
