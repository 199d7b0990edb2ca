package com.ralnotor.troposphere.cache;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnotor.troposphere.BaseApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The web cache metadata database. Every operation is queued to DBThread and waits for it, so it
 * must not be called from the DB thread itself. The tables are created by DBThread.init.
 */
public class WebCacheSQLiteHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "webcache_metadata.db";
	private static final int DATABASE_VERSION = 1;

	public WebCacheSQLiteHelper() {
		super(BaseApp.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Starts the DB thread with this helper and creates the tables.
	 */
	public void init() {
		DBThread.getInstance(this);
		DBThread.make(OperationType.INIT);
	}

	/**
	 * Saves the metadata of an HttpURLConnection answer. location is the final URL after
	 * redirects, kept as the X-Location header.
	 */
	public void save(String url, String location, int statusCode, Map<String, List<String>> headerFields, int dataLength) {
		StringBuilder headers = new StringBuilder();
		for (Map.Entry<String, List<String>> field : headerFields.entrySet()) {
			// The null key holds the status line.
			if (field.getKey() != null) {
				appendHeader(headers, field.getKey(), String.join(", ", field.getValue()));
			}
		}
		appendHeader(headers, "X-Location", location);
		save(url, headers.toString(), statusCode, dataLength);
	}

	/**
	 * Saves the metadata of an answer whose headers are given as header lines.
	 */
	public void save(String url, String headers, int statusCode, int dataLength) {
		// A 304 confirms the stored answer: its headers replace the stored ones of the same name,
		// and the stored status stays.
		if (statusCode == 304) {
			WebCacheMetadata stored = getMetadata(url);
			if (stored != null) {
				Map<String, String> merged = stored.parseHeaders();
				merged.putAll(WebCacheMetadata.parseHeaders(headers));
				headers = headerLines(merged);
				statusCode = stored.statusCode;
			}
		}
		DBThread.make(OperationType.INSERT, new WebCacheMetadata(url, statusCode, headers));
	}

	/**
	 * Saves the metadata of a Volley cache entry.
	 */
	public void save(String url, Map<String, String> responseHeaders, int statusCode, int dataLength) {
		save(url, headerLines(responseHeaders), statusCode, dataLength);
	}

	private static String headerLines(Map<String, String> headerMap) {
		StringBuilder headers = new StringBuilder();
		for (Map.Entry<String, String> header : headerMap.entrySet()) {
			appendHeader(headers, header.getKey(), header.getValue());
		}
		return headers.toString();
	}

	private static void appendHeader(StringBuilder headers, String name, String value) {
		headers.append(name).append(": ").append(value).append('\n');
	}

	/**
	 * The stored metadata for the URL, or null.
	 */
	public WebCacheMetadata getMetadata(String url) {
		return query(OperationType.GET, url);
	}

	public void delete(String url) {
		DBThread.make(OperationType.DELETE, url);
	}

	/**
	 * Answers http://troposphere/debug/webcache/metadata[?url=...&limit=...] with the matching
	 * metadata rows as JSON.
	 */
	public CacheResponse search(String url) {
		return query(OperationType.SEARCH, url);
	}

	/**
	 * The recorded version of a content database, or 0 when none is recorded.
	 */
	public int getDBVersion(String name) {
		Integer version = query(OperationType.GET_VERSION, name);
		return version == null ? 0 : version;
	}

	public void setDBVersion(String name, int version) {
		DBThread.make(OperationType.UPDATE_VERSION, new Object[]{name, version});
	}

	/**
	 * The names of the content databases with a recorded version, sorted.
	 */
	public ArrayList<String> getDatabaseNames() {
		return new ArrayList<String>(WebCacheSQLiteHelper.<TreeSet<String>>query(OperationType.GET_DB_NAMES, new TreeSet<String>()));
	}

	/**
	 * Opens a transaction over the metadata and the data store; the following writes from any
	 * thread join it until finishTransaction.
	 */
	public void startTransaction() {
		DBThread.make(OperationType.BEGIN_TRANSACTION);
	}

	/**
	 * Commits the transaction when success is true, rolls it back otherwise.
	 */
	public void finishTransaction(boolean success) {
		DBThread.make(OperationType.FINISH_TRANSACTION, success);
	}

	/**
	 * Runs the operation on the DB thread with this parameter and returns its result.
	 */
	@SuppressWarnings("unchecked")
	static <T> T query(OperationType type, Object param) {
		DBParamHolder params = new DBParamHolder();
		params.param = param;
		DBThread.make(type, params);
		return (T) params.value;
	}

	/**
	 * One DB operation's parameter, its result, and the error it met.
	 */
	public static class DBParamHolder {
		public Object param;
		public Object value;
		public Exception e;
	}

	public enum OperationType {
		SET_PRAGMA,
		BEGIN_TRANSACTION,
		DELETE,
		FINISH_TRANSACTION,
		INIT,
		INSERT,
		UPDATE_VERSION,
		GET,
		GET_VERSION,
		SEARCH,
		GET_DB_NAMES,
		PUT_DATA,
		DELETE_DATA,
		GET_DATA,
		DB_ACTION
	}
}
