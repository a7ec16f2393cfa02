/*
 * Wraps one SQLite database with four tables: apps and downloads, each keyed by app id, a table of
 * named counters, and a key/value table with expiry times. The constructor opens a writable handle
 * kept for the object's life, and every method reads or writes through it directly. Rows are
 * turned into AppInfo, DownloadItem and CacheEntry objects and back. Writing a whole object
 * replaces any row with the same key, so saving also updates.
 */
package com.quararex.recommend.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.CacheEntry;
import com.quararex.recommend.model.DownloadItem;
import com.quararex.recommend.model.DownloadList;

import java.util.ArrayList;

/**
 * The SDK's SQLite store: the recommended apps, the downloads, the action log waiting for upload
 * and the HTML5 pages' key/value cache. Opening it may throw SQLiteException.
 */
public class RecommendDatabase extends SQLiteOpenHelper {
	private static final String DB_NAME = "recommend_sdk.db";
	/**
	 * The order must match the indices readApp reads by; adding or moving a column means changing
	 * both.
	 */
	private static final String[] APP_COLUMNS = { "appid", "appname", "description", "author", "sortno",
			"packagename", "versioncode", "versionname", "iconpath", "downloadpath", "picturepath",
			"downloadcount", "size", "language", "createtime", "status", "hasupdate", "isnew", "visible",
			"islistitem" };
	/**
	 * Same rule for the reader in loadDownloadList. Fields not listed here, such as taskId, the
	 * callback and the boolean flags, are never stored and come back at their defaults.
	 */
	private static final String[] DOWNLOAD_COLUMNS = { "appid", "appname", "url", "packagename", "versioncode",
			"status", "savepath", "totalsize", "downloadedsize", "addtime", "wifipending" };

	private SQLiteDatabase db;

	public RecommendDatabase(Context context) {
		// Schema version 1 with an empty onUpgrade, so a changed schema needs a version bump and
		// upgrade code to reach existing installs.
		super(context, DB_NAME, null, 1);
		// Opening here makes a failure surface from the constructor rather than from a later
		// query.
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE apps (appid TEXT PRIMARY KEY, appname TEXT, description TEXT, author TEXT,"
				+ " sortno INTEGER, packagename TEXT, versioncode INTEGER, versionname TEXT, iconpath TEXT,"
				+ " downloadpath TEXT, picturepath TEXT, downloadcount INTEGER, size TEXT, language TEXT,"
				+ " createtime INTEGER, status INTEGER, hasupdate INTEGER, isnew INTEGER, visible INTEGER,"
				+ " islistitem INTEGER)");
		db.execSQL("CREATE TABLE downloads (appid TEXT PRIMARY KEY, appname TEXT, url TEXT, packagename TEXT,"
				+ " versioncode INTEGER, status INTEGER, savepath TEXT, totalsize INTEGER, downloadedsize INTEGER,"
				+ " addtime INTEGER, wifipending INTEGER)");
		db.execSQL("CREATE TABLE action_log (name TEXT PRIMARY KEY, count INTEGER)");
		db.execSQL("CREATE TABLE cache (key TEXT PRIMARY KEY, value TEXT, expiretime INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public boolean isOpen() {
		return db != null && db.isOpen();
	}

	@Override
	public synchronized void close() {
		// After this, isOpen reports false; the handle held in db is not reopened by any method
		// here.
		super.close();
	}

	// ---- apps ----

	public AppInfoList loadAppList() {
		AppInfoList list = new AppInfoList();
		// Sorted by sortno in SQL, the same order AppInfo.compareTo gives.
		Cursor c = db.query("apps", APP_COLUMNS, null, null, null, null, "sortno");
		try {
			while (c.moveToNext()) {
				list.add(readApp(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public AppInfo queryApp(String appId) {
		Cursor c = db.query("apps", APP_COLUMNS, "appid=?", new String[] { appId }, null, null, null);
		try {
			// Null when no row has this id.
			return c.moveToFirst() ? readApp(c) : null;
		} finally {
			c.close();
		}
	}

	public ArrayList<String> getAppIds() {
		ArrayList<String> ids = new ArrayList<String>();
		Cursor c = db.query("apps", new String[] { "appid" }, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	/** Adds or replaces the app's row. */
	public void insert(AppInfo app) {
		ContentValues v = new ContentValues();
		v.put("appid", app.appId);
		v.put("appname", app.appName);
		v.put("description", app.description);
		v.put("author", app.author);
		v.put("sortno", app.sortNo);
		v.put("packagename", app.packageName);
		v.put("versioncode", app.versionCode);
		v.put("versionname", app.versionName);
		v.put("iconpath", app.iconPath);
		v.put("downloadpath", app.downloadPath);
		v.put("picturepath", app.picturePath);
		v.put("downloadcount", app.downloadCount);
		v.put("size", app.size);
		v.put("language", app.language);
		v.put("createtime", app.createTime);
		v.put("status", app.status);
		v.put("hasupdate", app.hasUpdate ? 1 : 0);
		v.put("isnew", app.isNew ? 1 : 0);
		v.put("visible", app.visible ? 1 : 0);
		v.put("islistitem", app.isListItem ? 1 : 0);
		// appid is the primary key, so an existing row for the same app is replaced rather than
		// duplicated.
		db.insertWithOnConflict("apps", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteById(String appId) {
		db.delete("apps", "appid=?", new String[] { appId });
	}

	public void delete(AppInfo app) {
		deleteById(app.appId);
	}

	public void setNew(String appId, boolean isNew) {
		ContentValues v = new ContentValues();
		v.put("isnew", isNew ? 1 : 0);
		db.update("apps", v, "appid=?", new String[] { appId });
	}

	public void clearAppTable() {
		db.delete("apps", null, null);
	}

	/**
	 * Reads by position in APP_COLUMNS; booleans are stored as 0 or 1 and any non-zero value reads
	 * as true.
	 */
	private static AppInfo readApp(Cursor c) {
		AppInfo app = new AppInfo();
		app.appId = c.getString(0);
		app.appName = c.getString(1);
		app.description = c.getString(2);
		app.author = c.getString(3);
		app.sortNo = c.getInt(4);
		app.packageName = c.getString(5);
		app.versionCode = c.getInt(6);
		app.versionName = c.getString(7);
		app.iconPath = c.getString(8);
		app.downloadPath = c.getString(9);
		app.picturePath = c.getString(10);
		app.downloadCount = c.getInt(11);
		app.size = c.getString(12);
		app.language = c.getString(13);
		app.createTime = c.getLong(14);
		app.status = c.getInt(15);
		app.hasUpdate = c.getInt(16) != 0;
		app.isNew = c.getInt(17) != 0;
		app.visible = c.getInt(18) != 0;
		app.isListItem = c.getInt(19) != 0;
		return app;
	}

	// ---- downloads ----

	public DownloadList loadDownloadList() {
		DownloadList list = new DownloadList();
		// Oldest first by addtime, so the DownloadList built here holds the items in the order
		// they were added.
		Cursor c = db.query("downloads", DOWNLOAD_COLUMNS, null, null, null, null, "addtime");
		try {
			while (c.moveToNext()) {
				DownloadItem item = new DownloadItem();
				item.appId = c.getString(0);
				item.appName = c.getString(1);
				item.appUrl = c.getString(2);
				item.packageName = c.getString(3);
				item.versionCode = c.getInt(4);
				item.status = c.getInt(5);
				item.savePath = c.getString(6);
				item.totalSize = c.getLong(7);
				item.downloadedSize = c.getLong(8);
				item.addTime = c.getLong(9);
				item.wifiPending = c.getInt(10) != 0;
				// a download that was running when the process ended is continued as paused
				if (item.status == 0 || item.status == 6) {
					// Cancelling (6) is reset the same way, so after a restart no loaded item is
					// in status 0 or 6.
					item.status = 4;
				}
				list.add(item);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** Adds or replaces the download's row. */
	public void saveDownload(DownloadItem item) {
		ContentValues v = new ContentValues();
		v.put("appid", item.appId);
		v.put("appname", item.appName);
		v.put("url", item.appUrl);
		v.put("packagename", item.packageName);
		v.put("versioncode", item.versionCode);
		v.put("status", item.status);
		v.put("savepath", item.savePath);
		v.put("totalsize", item.totalSize);
		v.put("downloadedsize", item.downloadedSize);
		v.put("addtime", item.addTime);
		v.put("wifipending", item.wifiPending ? 1 : 0);
		// One row per app id; saving again overwrites every stored column from the item.
		db.insertWithOnConflict("downloads", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Writes only the byte count, leaving status and sizes alone; does nothing if the app has no
	 * row yet.
	 */
	public void updateDownloadedBytes(String appId, long downloaded) {
		ContentValues v = new ContentValues();
		v.put("downloadedsize", downloaded);
		db.update("downloads", v, "appid=?", new String[] { appId });
	}

	public void markDownloadComplete(DownloadItem item) {
		// Sets the in-memory status too, so the caller's item and the stored row agree.
		item.status = 1;
		saveDownload(item);
	}

	public void deleteItem(String appId) {
		db.delete("downloads", "appid=?", new String[] { appId });
	}

	public void clearDownloadTable() {
		db.delete("downloads", null, null);
	}

	// ---- action log ----

	/** Adds count to the named counter of the log waiting for upload. */
	public void addAction(String name, int count) {
		// Creates the counter at 0 if it is missing, then adds; for example, addAction("x", 2)
		// twice leaves x at 4.
		db.execSQL("INSERT OR IGNORE INTO action_log (name, count) VALUES (?, 0)", new Object[] { name });
		db.execSQL("UPDATE action_log SET count = count + ? WHERE name = ?", new Object[] { count, name });
	}

	/** name → count of the log waiting for upload, in name order. */
	public java.util.LinkedHashMap<String, Integer> getActions() {
		java.util.LinkedHashMap<String, Integer> actions = new java.util.LinkedHashMap<String, Integer>();
		// Sorted by name in SQL, and LinkedHashMap keeps that order for the caller.
		Cursor c = db.query("action_log", new String[] { "name", "count" }, null, null, null, null, "name");
		try {
			while (c.moveToNext()) {
				actions.put(c.getString(0), c.getInt(1));
			}
		} finally {
			c.close();
		}
		return actions;
	}

	public void clearActionLog() {
		db.delete("action_log", null, null);
	}

	// ---- key/value cache ----

	public void saveEntry(CacheEntry entry) {
		ContentValues v = new ContentValues();
		v.put("key", entry.key);
		v.put("value", entry.value);
		v.put("expiretime", entry.expireTime);
		// key is the primary key, so saving replaces any earlier value and expiry stored for it.
		db.insertWithOnConflict("cache", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public CacheEntry findEntry(String key) {
		Cursor c = db.query("cache", new String[] { "key", "value", "expiretime" }, "key=?", new String[] { key },
				null, null, null);
		try {
			// Null when the key was never saved; expireTime is returned as stored and is not
			// compared with the clock here.
			if (!c.moveToFirst()) {
				return null;
			}
			CacheEntry entry = new CacheEntry();
			entry.key = c.getString(0);
			entry.value = c.getString(1);
			entry.expireTime = c.getLong(2);
			return entry;
		} finally {
			c.close();
		}
	}
}
