package com.ralnotor.troposphere.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.OperationType;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

/**
 * The store of cached bodies, keyed by URL, in its own database. The static methods queue the
 * work to DBThread and wait for it; the instance methods and the transaction methods run on the
 * DB thread, so a DBThread transaction spans this store too.
 */
public class WebCacheData extends SQLiteOpenHelper {
	private static final String TAG = "webcache_data";
	private static final String DATABASE_NAME = "webcache_data.db";
	private static final int DATABASE_VERSION = 1;
	private static final int CHUNK_SIZE = 1024 * 1024;

	private static final class InstanceHolder {
		static final WebCacheData instance = new WebCacheData();
	}

	private WebCacheData() {
		super(BaseApp.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE data (url TEXT PRIMARY KEY, value BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Stores the body for the URL, replacing any earlier one; a null body removes it.
	 */
	public static void put(String url, byte[] data) {
		DBThread.make(OperationType.PUT_DATA, new Object[]{InstanceHolder.instance, url, data});
	}

	/**
	 * The stored body, or null. Bodies are never kept in files here, so inFile is not consulted.
	 */
	public static byte[] get(String url, boolean inFile) {
		return WebCacheSQLiteHelper.query(OperationType.GET_DATA, new Object[]{InstanceHolder.instance, url});
	}

	public static void delete(String url) {
		DBThread.make(OperationType.DELETE_DATA, new Object[]{InstanceHolder.instance, url});
	}

	/*
	 * The methods below run on the DB thread only. They catch their errors: one escaping would
	 * end the DB thread.
	 */

	static void beginTransaction() {
		try {
			InstanceHolder.instance.getWritableDatabase().beginTransaction();
		} catch (Exception e) {
			TropoLogger.e(TAG, e, "Unable to begin data transaction.");
		}
	}

	static void finishTransaction(boolean success) {
		try {
			SQLiteDatabase db = InstanceHolder.instance.getWritableDatabase();
			if (success) {
				db.setTransactionSuccessful();
			}
			db.endTransaction();
		} catch (Exception e) {
			TropoLogger.e(TAG, e, "Unable to finish data transaction.");
		}
	}

	void insert(String key, byte[] value) {
		try {
			ContentValues values = new ContentValues();
			values.put("url", key);
			values.put("value", value);
			getWritableDatabase().insertWithOnConflict("data", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			TropoLogger.e(TAG, e, "Unable to insert data.");
		}
	}

	void deleteItem(String key) {
		try {
			getWritableDatabase().delete("data", "url = ?", new String[]{key});
		} catch (Exception e) {
			TropoLogger.e(TAG, e, "Unable to delete data.");
		}
	}

	/**
	 * The body, read in pieces since a cursor row holds at most about 2 MB; null when absent or
	 * unreadable.
	 */
	byte[] select(String key) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery("SELECT length(value) FROM data WHERE url = ?", new String[]{key});
			if (!cursor.moveToNext()) {
				return null;
			}
			byte[] value = new byte[cursor.getInt(0)];
			cursor.close();
			for (int offset = 0; offset < value.length; offset += CHUNK_SIZE) {
				// substr counts blob bytes from 1.
				cursor = db.rawQuery("SELECT substr(value, ?, ?) FROM data WHERE url = ?",
						new String[]{String.valueOf(offset + 1), String.valueOf(CHUNK_SIZE), key});
				cursor.moveToNext();
				byte[] chunk = cursor.getBlob(0);
				System.arraycopy(chunk, 0, value, offset, chunk.length);
				cursor.close();
			}
			return value;
		} catch (Exception e) {
			TropoLogger.e(TAG, e, "Unable to read data.");
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
