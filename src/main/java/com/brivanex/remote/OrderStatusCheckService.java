/*
 * Finds the orders whose status changed since they were last seen, remembering each order's last
 * status in the order_status table of brivanex.db. CheckOrderStatusChange looks each order up with
 * select, decides whether to report it, then stores the new status with insert, so the comparison
 * always uses the value saved by the previous call. Init must create the table first. Each lookup
 * or write opens and closes its own connection.
 */
package com.brivanex.remote;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brivanex.Constants;
import com.brivanex.vo.OrderResult;

import java.util.ArrayList;
import java.util.Collection;

public class OrderStatusCheckService {
	private Context context;

	private static final String DBName = "brivanex.db";
	private static final String TableName = "order_status";

	public OrderStatusCheckService(Context context) {
		this.context = context;
	}

	public void Init() {
		createTable();
	}

	public ArrayList<OrderResult> CheckOrderStatusChange(
			Collection<OrderResult> orderResultItems) {

		ArrayList<OrderResult> resultItems = null;
		// Null or empty input returns null rather than an empty list.
		if (orderResultItems != null && orderResultItems.size() != 0) {
			resultItems = new ArrayList<OrderResult>();
			OrderResult stored;
			for (OrderResult order : orderResultItems) {
				stored = select(order.getOrderId());
				// An order is reported when its status isn't NONE and either it wasn't seen before
				// or its status differs from the stored one. E.g. stored 1 with incoming 2 is
				// reported; an unseen order with NONE is not.
				if ((stored == null && order.getProcessStatus() != Constants.ORDER_PROCESS_STATUS_NONE)
						|| (stored != null && order.getProcessStatus() != Constants.ORDER_PROCESS_STATUS_NONE && order
								.getProcessStatus() != stored.getProcessStatus())) {
					resultItems.add(order);
				}
				// The status is saved even when the order isn't reported, so an unseen order with
				// NONE is stored and a later change is caught. Unchanged orders skip the write.
				if (stored == null || stored.getProcessStatus() != order.getProcessStatus()) {
					insert(order);
				}
			}

		}
		return resultItems;
	}

	private OrderResult select(String orderId) {
		Cursor cur = null;

		SQLiteDatabase db = this.getDB();

		try {
			String sql = "SELECT status FROM order_status WHERE orderId=?;";
			cur = db.rawQuery(sql, new String[] { orderId });

			// orderId is the primary key, so at most one row matches.
			if (cur.moveToFirst()) {
				OrderResult result = new OrderResult();
				result.setOrderId(orderId);
				result.setProcessStatus(cur.getInt(0));
				return result;
			}
		} catch (Exception e) {
			Log.e(OrderStatusCheckService.class.getName(), e.getMessage(), e);
		} finally {
			if (cur != null) {
				cur.close();
			}

			if (db != null && db.isOpen()) {
				db.close();
			}
		}

		return null;
	}

	private void insert(OrderResult orderResult) {
		SQLiteDatabase db = this.getDB();

		try {
			String sql = "INSERT OR REPLACE INTO order_status (orderId,status) VALUES (?,?);";
			db.execSQL(sql, new Object[] { orderResult.getOrderId(),
					orderResult.getProcessStatus() });
		} catch (Exception ex) {
			Log.e(OrderStatusCheckService.class.getName(), ex.getMessage(), ex);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}

	private void createTable() {

		SQLiteDatabase db = this.getDB();

		if (db != null) {

			try {
				String sql = "create table if not exists order_status(";
				sql += "orderId VARCHAR(50) PRIMARY KEY ,";
				sql += "status INTEGER";
				sql += ")";
				sql += ";";
				db.execSQL(sql);

			} catch (Exception err) {
				Log.e(OrderStatusCheckService.class.getName(), err.getMessage(), err);
			} finally {
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		}
	}

	private SQLiteDatabase getDB() {
		SQLiteDatabase db = null;
		try {
			db = context.openOrCreateDatabase(DBName, Context.MODE_PRIVATE,
					null);
		} catch (Exception err) {
			Log.e(OrderStatusCheckService.class.getName(), err.getMessage(), err);
		}
		return db;
	}
}
