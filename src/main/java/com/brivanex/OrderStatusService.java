/*
 * Runs a self-rescheduling loop on the main thread's Handler. Each tick starts a worker thread for
 * the network fetch and change check, and the worker posts the outcome back to the main thread,
 * which notifies and schedules the next tick. The polling flag is only touched on the main thread
 * and keeps a single chain of ticks alive.
 */
package com.brivanex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.brivanex.remote.OrderService;
import com.brivanex.remote.OrderStatusCheckService;
import com.brivanex.vo.OrderResult;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The order-status poll started by BrivaNexActivity (action com.brivanex.ORDER_STATUS_SERVICE).
 * Every POLL_INTERVAL it fetches today's orders (only while signed in: GetOrdersByToday gives
 * null otherwise), lets OrderStatusCheckService pick the orders whose process status changed
 * and, when there are any, posts notification NOTIFICATION_ID (cancelled by OrderDetailActivity)
 * and opens OrderNotifyDialogActivity with them in "orders".
 */
public class OrderStatusService extends Service {
	public static final int NOTIFICATION_ID = 20120214;
	/**
	 * 60 * 1000 ms is one minute, counted from the end of a check, so ticks are this far apart
	 * plus the time a check takes.
	 */
	public static final long POLL_INTERVAL = 60 * 1000;
	private static final String TAG = OrderStatusService.class.getName();

	/**
	 * Created in onCreate on the main thread, so every runnable posted to it runs there.
	 */
	private Handler handler;
	private OrderStatusCheckService checkService;
	private boolean polling;

	/**
	 * Stays on the main thread and hands the blocking work to a fresh thread on each tick.
	 */
	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			new Thread(check).start();
		}
	};

	private final Runnable check = new Runnable() {
		@Override
		public void run() {
			// Stays null when the fetch or check throws, which skips the notification but still
			// schedules the next tick.
			ArrayList<OrderResult> changed = null;
			try {
				Collection<OrderResult> orders = new OrderService(OrderStatusService.this).GetOrdersByToday();
				changed = checkService.CheckOrderStatusChange(orders);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			final ArrayList<OrderResult> result = changed;
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A check still running when onDestroy ran ends here without rescheduling,
					// because removeCallbacks only removes a poll that is already queued.
					if (!polling) {
						return;
					}
					if (result != null && result.size() > 0) {
						notifyChanges(result);
					}
					handler.postDelayed(poll, POLL_INTERVAL);
				}
			});
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		checkService = new OrderStatusCheckService(this);
		checkService.Init();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeated start commands must not start a second chain of polls.
		if (!polling) {
			polling = true;
			handler.post(poll);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		polling = false;
		handler.removeCallbacks(poll);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void notifyChanges(ArrayList<OrderResult> orders) {
		Intent intent = new Intent(this, OrderNotifyDialogActivity.class);
		intent.putExtra("orders", orders);
		// Needed to start an activity from a Service context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		String text = "您有" + orders.size() + "个订单有了新的处理结果";
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras, so a tap opens the latest changed orders.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setTicker(text)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.build();
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, notification);

		// The same intent is also started at once, so the dialog appears without a tap.
		startActivity(intent);
	}
}
