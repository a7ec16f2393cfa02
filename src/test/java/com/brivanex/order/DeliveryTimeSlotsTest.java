package com.brivanex.order;

import static com.brivanex.shops.Shops.texts;
import static com.brivanex.shops.Shops.waitFor;
import static com.brivanex.order.Ordering.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Spinner;

import com.brivanex.R;
import com.brivanex.SubmitOrderActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The delivery-time choices of the order form: "尽快" at the shop's delivery time rounded up to
 * :x0/:x5, then every 30 minutes while before 21:30. The clock is set by a time zone that puts
 * "now" at a chosen time of day.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTimeSlotsTest {
	/**
	 * slotsAt changes the JVM-wide default zone; tearDown puts this one back.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		atPeoplesSquare();
		app().getUserService().Signin("demo", "demo123");
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/** The choices ("label=minutes from now") offered when it is hh:mm:05 and the shop delivers in consumeTime. */
	static List<String> slotsAt(int hh, int mm, String consumeTime) throws Exception {
		long day = 24 * 3600000L, now = System.currentTimeMillis();
		// Offset that turns the current UTC time of day into hh:mm:05, folded into [-12 h, 12 h).
		// Adding day keeps the dividend positive. At 03:00 UTC, 11:50:05 gives an offset of 8 h 50
		// min 5 s.
		long offset = ((hh * 60 + mm) * 60000L + 5000 - now % day + day + day / 2) % day - day / 2;
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "at" + hh + mm));
		SubmitOrderActivity submit = Robolectric.buildActivity(SubmitOrderActivity.class, new Intent()
				.putExtra("shopId", "1001").putExtra("shopName", "川味小馆").putExtra("consumeTime", consumeTime))
				.setup().get();
		waitFor(() -> texts(root(submit)).contains("+ 使用新的送餐地址"));
		Spinner times = (Spinner) submit.findViewById(R.id.spinner2);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < times.getCount(); i++) {
			out.add(times.getItemAtPosition(i) + "=" + ((com.brivanex.viewmodels.DeliveryTimeItem) times.getItemAtPosition(i)).getTime());
		}
		return out;
	}

	@Test
	public void theFirstChoiceIsTheShopsDeliveryTimeRoundedUpToFiveMinutes() throws Exception {
		// 11:50 + 40 min = 12:30, already on a :x0. Each later choice adds 30 minutes.
		assertEquals(List.of("尽快=40", "13:00=70", "13:30=100"), slotsAt(11, 50, "40").subList(0, 3));
		// 11:43 + 40 = 12:23, rounded up to 12:25, which is 42 minutes from now.
		assertEquals(List.of("尽快=42", "12:55=72"), slotsAt(11, 43, "40").subList(0, 2));
		// 11:47 + 30 = 12:17, rounded up to 12:20, which is 33 minutes from now.
		assertEquals(List.of("尽快=33", "12:50=63"), slotsAt(11, 47, "30").subList(0, 2));
	}

	@Test
	public void choicesStepByHalfHoursToTheFirstAfterHalfPastNine() throws Exception {
		List<String> slots = slotsAt(19, 45, "40");
		// 19:45 + 40 = 20:25. 21:25 is still before 21:30, so 21:55 is added and ends the list.
		assertEquals(List.of("尽快=40", "20:55=70", "21:25=100", "21:55=130"), slots);
		// 21:00 + 40 = 21:40 is past 21:30, so only 尽快 is offered.
		assertEquals(List.of("尽快=40"), slotsAt(21, 0, "40"));
	}
}
