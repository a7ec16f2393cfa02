/*
 * Keeps a history of chosen locations in the location_history table of brivanex.db and returns the
 * newest few for a city. AddLocation drops any row with the same address before inserting, so
 * re-adding an address gives it a fresh timestamp. GetLocationHistories returns at most MaxCount
 * rows for one city, newest first. Init must create the table first, and each method opens and
 * closes its own connection.
 */
package com.brivanex.remote;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brivanex.vo.City;
import com.brivanex.vo.LocationInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class LocationHistoryService {

	private static final String TAG = LocationHistoryService.class.getName();

	private Context context;

	private static final String DBName = "brivanex.db";

	private static final String TableName = "location_history";
	/**
	 * Caps the rows returned by GetLocationHistories. It limits the query, not what is stored.
	 */
	private static final int MaxCount = 3;

	public LocationHistoryService(Context context) {
		this.context = context;
	}

	public void AddLocation(LocationInfo location) {
		SQLiteDatabase db = this.getDB();
		try {
			String sql = "DELETE FROM location_history WHERE address=?";
			// Deleting first keeps one row per address. An address stored under several cities is
			// removed from all of them.
			db.execSQL(sql, new Object[] { location.getAddress() });

			// insertDateTime is left to its column default, so the row takes the current local
			// time.
			sql = "INSERT INTO location_history (address,lon,lat,cityId,cityName) VALUES (?,?,?,?,?);";
			// getCity() must be non-null; otherwise building these arguments throws, and the error
			// is only logged.
			db.execSQL(
					sql,
					new Object[] { location.getAddress(), location.getLon(),
							location.getLat(), location.getCity().getCityId(),
							location.getCity().getCityName() });

		} catch (Exception err) {
			Log.e(TAG, err.getMessage(), err);
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}

		}

	}

	public List<LocationInfo> GetLocationHistories(String cityName) {
		Cursor cur = null;

		SQLiteDatabase db = this.getDB();

		try {
			// LIMIT 0,3 skips nothing and returns up to three rows. Rows with equal insertDateTime
			// come back in no set order.
			String sql = "SELECT  address,lon,lat,cityId,cityName,insertDateTime FROM location_history WHERE cityName=?  ORDER BY insertDateTime DESC LIMIT 0,"
					+ String.valueOf(MaxCount);
			cur = db.rawQuery(sql, new String[] { cityName });
			List<LocationInfo> result = new ArrayList<LocationInfo>();
			while (cur.moveToNext()) {
				LocationInfo info = new LocationInfo();

				// Address
				if (!cur.isNull(0)) {
					info.setAddress(cur.getString(0));
				}

				// Lon
				if (!cur.isNull(1)) {
					info.setLon(cur.getInt(1));
				}

				// Lat
				if (!cur.isNull(2)) {
					info.setLat(cur.getInt(2));
				}

				City city = new City();
				// CityId
				if (!cur.isNull(3)) {
					city.setCityId(cur.getInt(3));
				}

				// CityName
				if (!cur.isNull(4)) {
					city.setCityName(cur.getString(4));
					info.setCity(city);
				}

				// insertDateTime is local time text from datetime('now','localtime').
				info.setInsertDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(cur.getString(5)));

				result.add(info);
			}

			// An empty list means the city has no history; null means the query or a date parse
			// failed.
			return result;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

		finally {
			if (cur != null) {
				cur.close();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}

		}
		return null;
	}

	public void Init() {
		createTable();
	}

	private void createTable() {

		SQLiteDatabase db = this.getDB();

		if (db != null) {

			try {

				String sql = "create table if not exists location_history(";
				sql += "address NVARCHAR(100) ,";
				sql += "lon BIGINT,";
				sql += "lat BIGINT,";
				sql += "cityId INTEGER,";
				sql += "cityName NVARCHAR(20),";
				sql += "insertDateTime DATETIME DEFAULT (datetime('now','localtime'))";
				sql += ")";
				sql += ";";
				db.execSQL(sql);

			} catch (Exception err) {
				Log.e(TAG, err.getMessage(), err);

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
			Log.e(TAG, err.getMessage(), err);
		}
		return db;
	}

}
