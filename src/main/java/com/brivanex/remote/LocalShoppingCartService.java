/*
 * Stores shopping-cart lines in the shopping_cart table of the app's SQLite database brivanex.db,
 * which other services also open. Init must create the table before the other methods run. Every
 * method opens its own connection through getDB and closes it in finally, so no handle is held
 * between calls. productId is the table's primary key, so the cart holds at most one row per
 * product.
 */
package com.brivanex.remote;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brivanex.vo.LocalShoppingCartProductItem;

import java.util.ArrayList;
import java.util.List;

public class LocalShoppingCartService {

	private Context context;

	private static final String DBName = "brivanex.db";

	private static final String TableName = "shopping_cart";

	public LocalShoppingCartService(Context context) {
		this.context = context;
	}

	public void Init() {
		createTable();
	}

	public List<LocalShoppingCartProductItem> GetProducts(int shopId) {

		Cursor cur = null;

		SQLiteDatabase db = this.getDB();

		try {
			String sql = "SELECT productId,quantity,price "
					+ "FROM shopping_cart " + "WHERE shopId=?";
			// Rows come back in no set order. An unknown shopId gives an empty list, while null
			// means the query failed.
			cur = db.rawQuery(sql, new String[] { String.valueOf(shopId) });
			List<LocalShoppingCartProductItem> shoppingCartDetailItems = new ArrayList<LocalShoppingCartProductItem>();
			while (cur.moveToNext()) {
				LocalShoppingCartProductItem product = new LocalShoppingCartProductItem();
				product.setProductId(cur.getInt(0));
				product.setQuantity(cur.getInt(1));
				product.setPrice(cur.getFloat(2));
				product.setShopId(shopId);
				shoppingCartDetailItems.add(product);
			}

			return shoppingCartDetailItems;
		} catch (Exception e) {
			Log.e(LocalShoppingCartService.class.getName(), e.getMessage(), e);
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

	public boolean SetProduct(int shopId, int productId, int quantity,
			float price) {
		SQLiteDatabase db = this.getDB();
		boolean ret = false;

		try {

			// A quantity of zero or below removes the product instead of storing it; e.g.
			// SetProduct(3, 42, 0, 9.5f) deletes the row for product 42.
			if (quantity > 0) {
				// INSERT OR REPLACE overwrites any row with the same productId, so setting product
				// 42 twice keeps only the latest shop, quantity and price.
				String sql = "INSERT OR REPLACE INTO shopping_cart (productId,shopId,quantity,price) VALUES (?,?,?,?);";
				db.execSQL(sql, new Object[] { productId, shopId, quantity,
						price });
			} else {
				db.execSQL("DELETE FROM shopping_cart WHERE productId="
						+ String.valueOf(productId));
			}

			// This is true only when the SQL ran without throwing; the catch leaves it false.
			ret = true;
		} catch (Exception ex) {
			Log.e(LocalShoppingCartService.class.getName(), ex.getMessage(), ex);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}

		return ret;

	}

	public void Clear() {

		SQLiteDatabase db = this.getDB();
		try {
			db.execSQL("DELETE FROM shopping_cart");
		} catch (Exception ex) {
			Log.e(LocalShoppingCartService.class.getName(), ex.getMessage(), ex);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}

	}

	private void createTable() {

		SQLiteDatabase db = this.getDB();

		// getDB returns null when the open fails, so table creation is skipped and only the log
		// shows it.
		if (db != null) {

			try {
				String sql = "create table if not exists shopping_cart(";
				sql += "productId INTEGER PRIMARY KEY ,";
				sql += "shopId INTEGER, ";
				sql += "quantity INTEGER,";
				sql += "price FLOAT";
				sql += ")";
				sql += ";";
				db.execSQL(sql);

			} catch (Exception err) {
				Log.e(LocalShoppingCartService.class.getName(),
						err.getMessage(), err);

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
			Log.e(LocalShoppingCartService.class.getName(), err.getMessage(),
					err);
		}
		return db;
	}
}
