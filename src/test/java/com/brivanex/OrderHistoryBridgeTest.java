package com.brivanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.brivanex.shell.DeviceShadows;

/** The orders tab's page asks, through the bridge, for an order's detail inside the tab, and goes back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceShadows.EmbeddedActivity.class, DeviceShadows.EmbeddedActivityGroup.class,
		DeviceShadows.NoSdkSandbox.class })
public class OrderHistoryBridgeTest {

	@Test
	public void historyPageOpensAnOrderInsideTheOrdersTab() throws Exception {
		standin.StandInServer.start();
		String host = RuntimeEnvironment.getApplication().getString(R.string.app_dingfan_host);
		OrderGroupActivity tab = Robolectric.buildActivity(OrderGroupActivity.class).setup().get();
		WebViewActivity history = (WebViewActivity) tab.getLocalActivityManager().getCurrentActivity();
		assertEquals(host + "/order/history", shadowOf(history.webView).getLastLoadedUrl());
		// Pages reach the activity itself under the name DeviceFramework.
		final WebViewActivity bridge = (WebViewActivity) shadowOf(history.webView).getJavascriptInterface("DeviceFramework");

		// what a row of the history page runs when tapped, on the page's own thread
		Thread page = new Thread(() -> bridge.StartActivityInGroup("com.brivanex.ORDER_DETAIL", "{\"extras\":{\"orderId\":\"42\"}}"), "JavaBridge");
		page.start();
		page.join();
		// Runs what the bridge posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		OrderDetailActivity detail = (OrderDetailActivity) tab.getLocalActivityManager().getCurrentActivity();
		// The orderId extra becomes the last path segment.
		assertEquals(host + "/order/detail/42", shadowOf(detail.webView).getLastLoadedUrl());
		assertTrue(detail.getWindow().getDecorView().isShown());

		// the detail page's back link, again on the page's own thread
		Thread back = new Thread(((WebViewActivity) shadowOf(detail.webView).getJavascriptInterface("DeviceFramework"))::GoBack, "JavaBridge");
		back.start();
		back.join();
		shadowOf(Looper.getMainLooper()).idle();
		// Back returns to the same history instance inside the tab, not a new one.
		assertEquals(history, tab.getLocalActivityManager().getCurrentActivity());
	}
}
