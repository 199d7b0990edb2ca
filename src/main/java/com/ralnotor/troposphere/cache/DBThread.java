package com.ralnotor.troposphere.cache;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.DBParamHolder;
import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.OperationType;
import com.ralnotor.troposphere.utils.ReusableStringBuilder;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.net.HttpURLConnection;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import org.jsonmap.JSONArray;

/**
 * Singleton object for interacting with Web Cache Database.
 * It executes all requests sequentially.
 * 
 *
 */
public class DBThread extends Thread {

	private final static BlockingQueue<DBOperation> sharedQueue = new LinkedBlockingQueue<DBOperation>();
	private static DBThread thread;
	private static final String TAG = "db_thread";

	private volatile WebCacheSQLiteHelper helper;
	private SQLiteStatement insertStatement;
	private SQLiteDatabase db;
	private boolean inTransaction;


	private DBThread() {
	}


	/**
	 * Create SQL Statement and clean up existing record with matching URL.
	 * 
	 * @param msg The Metadata object
	 */
	private void bindAndInsertMessage(WebCacheMetadata msg) {
		// Any existing row is removed first, since url is the primary key and a plain INSERT of
		// the same url would fail.
		db.delete("metadata", " url = ?", new String[]{msg.url});
		if(insertStatement == null){
			insertStatement = db.compileStatement("INSERT INTO metadata values (?,?,?,?,?,?)");
		}
		insertStatement.bindString(1, msg.url);
		insertStatement.bindLong(2, msg.statusCode);
		insertStatement.bindLong(3, msg.date);
		insertStatement.bindLong(4, msg.flags);
		if(msg.headers != null){
			insertStatement.bindString(5,  msg.headers);
		}else{
			insertStatement.bindNull(5);
		}
		insertStatement.bindLong(6, msg.freshnessLifetime);
		insertStatement.executeInsert();
	}
	
	/**
	 * Delete the metadata matching this URL.
	 * 
	 * @param url The URL to use
	 */
	private void delete(String url) {
		boolean hasTransaction = false;
		try{
			// Inside a begin()/finish() span, this write joins the outer transaction and commits
			// or rolls back with it. Otherwise it gets its own transaction.
			hasTransaction = !inTransaction;
			if(hasTransaction){
				db.beginTransaction();
			}
			db.delete("metadata", " url = ?", new String[]{ url });
			if(hasTransaction){
				db.setTransactionSuccessful();
			}
		} catch (Exception e){
			TropoLogger.e(TAG, e, "Bad delete");
		}finally{
			if(hasTransaction){
				db.endTransaction();
			}
		}
	}
	

	/**
	 * Create the database tables if they don't exist yet.
	 * 
	 */
	public void init()	{
		db = null;
		try{
			db = helper.getWritableDatabase();
			db.beginTransaction();
			db.execSQL("CREATE TABLE IF NOT EXISTS metadata ( url TEXT PRIMARY KEY, "
			        + "status_code INTEGER, "
			        + "date INTEGER, "
			        + "flags INTEGER NOT NULL DEFAULT 0, "
			        + "headers TEXT, "
			        + "freshness_lifetime INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS db_versions (name TEXT PRIMARY KEY,version INTEGER);");
			db.setTransactionSuccessful();
		} catch(Exception e){
			TropoLogger.e(TAG, e, "Unable to initialize database thread.");
		}finally{
			if(db != null){
				try{db.endTransaction();}catch(Exception e){}
			}
			db = null;
			
		}
	}


	/**
	 * No pragma settings are applied.
	 */
	private void setPragma(){
	}


	/**
	 * Search for data that match the search criteria.
	 * 
	 * @param params The search criteria
	 */
	private void search(DBParamHolder params) {
		String url = (String)params.param;

		int status_code = HttpURLConnection.HTTP_OK;
		
		byte[] data = null;
		// The first 42 characters of the request string are skipped, and the rest is read as a
		// query string with an optional leading "?". Allowed keys are url and limit.
		String searchParams = url.substring(42);
		
		if(searchParams.startsWith("?")){
			searchParams = searchParams.substring(1);//Get rid of the "?'
		}
		
		// An empty query still yields one empty pair, which has no "=" and so gives 400. A pair
		// without exactly one "=", an unknown key, or a non-numeric limit also gives 400.
		String[] pairs = searchParams.split("&");

		ReusableStringBuilder whereClause = ReusableStringBuilder.getBuilder();
		int limit = 0;
		boolean keepGoing = true;
		for(String pair : pairs){
			String[] keyValue = pair.split("=");
			if(keyValue.length != 2){
				status_code = HttpURLConnection.HTTP_BAD_REQUEST;				
				keepGoing = false;
				break;
			}
			
			String key = keyValue[0];
			String value = keyValue[1];
			
			try{
				if(key.equals("url")){
					if(whereClause.length() > 0){
						whereClause.append(" AND ");
					}
					whereClause.append(key);
					whereClause.append(" like '%");
					// sqlEscapeString escapes inner quotes and adds outer quotes, which are
					// stripped so the value can sit inside the LIKE pattern. For example, url=a'b
					// becomes url like '%a''b%'.
					String quoted = DatabaseUtils.sqlEscapeString(value);
					whereClause.append(quoted.substring(1, quoted.length()-1)); //Remove the surrounding quote
					whereClause.append("%'");
				}else if(key.toLowerCase().equals("limit")){
					limit = Integer.parseInt(value);
				}else{
					status_code = HttpURLConnection.HTTP_BAD_REQUEST;				
					keepGoing = false;
					break;
				}
			}catch(Exception e){
				TropoLogger.e(TAG, e, "Unable to search data in localstorage.");
				keepGoing = false;
				status_code = HttpURLConnection.HTTP_BAD_REQUEST;				
				break;
			}
		}

		boolean success = false; 
		if(keepGoing){
			StringBuilder sql = new StringBuilder("SELECT * FROM metadata");
			if(whereClause.length() > 0){
				sql.append(" WHERE ");
				sql.append(whereClause);
			}
			// A limit of zero or below adds no LIMIT clause.
			if(limit > 0){
				sql.append(" LIMIT ");
				sql.append(limit);
			}
			Cursor cursor = null;
			try{
				cursor = db.rawQuery(sql.toString(), null);
				JSONArray results = new JSONArray();
				while(cursor.moveToNext()){
					results.put(new WebCacheMetadata(cursor).toJSON());
				}
				data = results.toString(4).getBytes();
				success = true;
			}catch (Exception e){
				// Query or cursor failures give 500, not 400.
				status_code = HttpURLConnection.HTTP_INTERNAL_ERROR;				
				TropoLogger.e(TAG, e, "Unable to search data in localstorage.");
			}finally{ 
				if(cursor != null){cursor.close();}
			}
		}
		
		if(success){
			params.value = new CacheResponse(
					url,
					data,
					HttpURLConnection.HTTP_OK);
		}else{
			CacheResponse response = new CacheResponse(url, new byte[0], status_code);
			response.setStatusCode(status_code);
			params.value = response;
		}
		whereClause.release();
	}


	/**
	 * The flow for insert operation is as follows:
	 * 
	 * 1. Check if we have started transaction
	 * 2. If a transaction has started, start write to the database.
	 * 3. If we started transaction in step 1, call set success transaction and end transaction.
	 * 
	 * @param message The metadata object to insert or update
	 */
	private void insert(WebCacheMetadata message) {
		boolean hasTransaction = false;
		try{
			// Same rule as delete(): own transaction only when none was started with begin().
			hasTransaction = !inTransaction;
			if(hasTransaction){
				db.beginTransaction();
			}

			bindAndInsertMessage(message);

			if(hasTransaction){
				db.setTransactionSuccessful();
			}
		} catch (Exception e){
			TropoLogger.e(TAG, e, "Unable to insert metadata.");
		}finally{
			if(hasTransaction){
				db.endTransaction();
			}
		}
	}


	/**
	 * Run an operation that doesn't return data
	 * 
	 * @param type The SQL operation to run
	 */
	public static void make(OperationType type){
		make(type, null);
	}


	/**
	 * Run a DB operation with parameters and block until it completes
	 * 
	 * @param type The SQL operation to run
	 * @param params The parameters for the SQL operation
	 */
	public static void make(OperationType type, DBParamHolder params){
		// Blocks the caller until the worker thread releases the semaphore. Calling this from the
		// worker itself, for example inside a DBAction, would wait forever because nothing else
		// drains the queue. If the caller is interrupted it returns early with its interrupt flag
		// set again, but the operation stays queued and still runs.
		Semaphore s = new Semaphore(0);

		try {
			sharedQueue.put(new DBOperation(type, s, params));
			s.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	/**
	 * Run a DB operation with parameters and block until it completes
	 * 
	 * @param type The SQL operation to run
	 * @param param The parameter for the SQL operation
	 */
	public static void make(OperationType type, Object param){
		DBParamHolder p = new DBParamHolder();
		p.param = param;
		
		make(type, p);
	}

	/**
	 * Run a generic DB action block until it completes
	 * 
	 * @param action The DB action to run
	 */
	public static void makeAction(DBAction action) {
		make(OperationType.DB_ACTION, action);
	}
	

	/**
	 * Run a generic DB action block until it completes
	 * 
	 * @param params The params to pass to DB action
	 */
	public static void makeAction(DBParamHolder params) {
		make(OperationType.DB_ACTION,params);
	}


	/**
	 * Retrieve the Metadata matching this url
	 * 
	 * @param params The URL
	 */
	private void getMetadata(DBParamHolder params){
		Cursor cursor = null;
		try{
		    cursor = db.rawQuery("SELECT * FROM metadata WHERE url = ?",
				      new String[] { (String) params.param });
			if(cursor.moveToNext()){
				// When no row matches, params.value is left unchanged.
				params.value = new WebCacheMetadata(cursor);
			}
		}catch (Exception e){
			TropoLogger.e(TAG, e, "Unable to get metadata");
		}finally{
			if(cursor != null) {cursor.close();}
		}
	}


	/**
	 * Return database version number from the database.
	 * 
	 * @param params The database name to get version.
	 */
	private void getDBVersion(DBParamHolder params) {
		Cursor cursor = null;
		try{
			String dbname = (String) params.param;
			cursor = db.rawQuery("SELECT * FROM db_versions WHERE name=?", 
					new String[] {dbname});
			if(cursor.moveToNext()){
				// Column 1 is version, following the db_versions column order created in init().
				params.value = cursor.getInt(1);
			}
		} catch(Exception e){
			TropoLogger.e(TAG, e, "Unable to get db version.");
		}finally{
			if(cursor != null){ 
				try{cursor.close();}catch(Exception e){}
			}
		}
	}
	
	
	/**
	 * Return a set of already created databases.
	 * 
	 * @param params The set to fill with the database names.
	 */
	private void getDBNames(DBParamHolder params) {
		Cursor cursor = null;
		TreeSet<String> dbnames = (TreeSet<String>) params.param;
		// The value is set before the query runs. On failure the caller gets the partly filled
		// set, with the exception in params.e.
		params.value = dbnames;
		try{
			cursor = db.rawQuery("SELECT name FROM db_versions;", null);
			while(cursor.moveToNext()){
				dbnames.add(cursor.getString(0));
			}
		} catch(Exception e){
			params.e = e;
		}finally{
			if(cursor != null){ 
				try{cursor.close();}catch(Exception e){}
			}
		}
	}


	/**
	 * The flow for insert operation is as follows:
	 * 
	 * 1. Check if we have started transaction
	 * 2. If a transaction has started, start write to the database.
	 * 3. If we started transaction in step 1, call set success transaction and end transaction.
	 * 
	 * @param args[0] - database name
	 * @param args[1] - database version number
	 */
	private void setDBVersion(Object[] args) {
		String dbname = (String) args[0];
		int version = (Integer) args[1];
		boolean hasTransaction = false;
		SQLiteStatement st = null;
		try{
			hasTransaction = !inTransaction;
			// INSERT OR REPLACE keeps one row per name, so setting the version again overwrites
			// it.
			st = db.compileStatement("INSERT OR REPLACE INTO db_versions VALUES (?, ?)");
			st.bindString(1, dbname);
			st.bindLong(2,  version);

			if(hasTransaction){
				db.beginTransaction();
			}
			st.execute();

			if(hasTransaction){
				db.setTransactionSuccessful();
			}
			
		}catch(Exception e){
			TropoLogger.e(TAG, e, "Unable to set database version.");
		}finally{
			if(st != null){
				st.close();
			}
			if(hasTransaction){
				db.endTransaction();
			}
		}
	}
	
	/**
	 * Begin a transaction spanning the following operations
	 */
	private void begin() {
		// The data store transaction is opened before the metadata one, and finish() closes them
		// in reverse order. The flag is a plain boolean, so a second begin() before finish() is
		// not counted.
		WebCacheData.beginTransaction();
		db.beginTransaction();
		inTransaction = true;
	}


	/**
	 * Finish the transaction started with begin()
	 * 
	 * @param success <code>true</code> if transaction was successful
	 */
	private void finish(boolean success) {
		if(success){
			db.setTransactionSuccessful();
		}
		db.endTransaction();
		inTransaction = false;
		WebCacheData.finishTransaction(success);
	}
	


	/**
	 * The helper is replaced on every call. The worker thread is started only once.
	 */
	public static synchronized DBThread getInstance(WebCacheSQLiteHelper helper) {
		if(thread == null){
			thread = new DBThread();
			thread.start();
		}
		
		thread.helper = helper;
		return thread;
	}


	@Override
	public void run() {
		while(true){
			try {
				DBOperation request = sharedQueue.take();
				// The connection is opened lazily on the worker thread. init() clears it, so the
				// next operation reopens it through the helper.
				if(db == null){
					db = helper.getWritableDatabase();
				}
				try{
					switch(request.type){
						case SET_PRAGMA:
							this.setPragma();
							break;
						case BEGIN_TRANSACTION:
							begin();
							break;
						case DELETE:
							delete((String) request.holder.param);
							break;
						case FINISH_TRANSACTION:
							finish((Boolean)request.holder.param);
							break;
						case INIT:
							init();
							break;
						case INSERT:
							insert((WebCacheMetadata) request.holder.param);
							break;
						case UPDATE_VERSION:
							setDBVersion((Object[]) request.holder.param);
							break;					
						case GET:
							getMetadata(request.holder);
							break;
						case GET_VERSION:
							getDBVersion(request.holder);
							break;
						case SEARCH:
							search(request.holder);
							break;
						case GET_DB_NAMES:
							getDBNames(request.holder);
							break;
						case PUT_DATA: {
							Object []params = (Object[])request.holder.param;
							WebCacheData cacheData = (WebCacheData)params[0];
							String key = (String)params[1];
							byte[] value = (byte[])params[2];
							if(value != null){									
								cacheData.insert(key, value);
								break;
							}
							// A null value falls through and removes the item
						}
						case DELETE_DATA: {
							Object []params = (Object[])request.holder.param;
							WebCacheData cacheData = (WebCacheData)params[0];
							String key = (String)params[1];
							cacheData.deleteItem(key);
							break;
						}
						case GET_DATA: {
							Object []params = (Object[])request.holder.param;
							WebCacheData cacheData = (WebCacheData)params[0];
							String key = (String)params[1];
							request.holder.value = cacheData.select(key);
							break;
						}
						case DB_ACTION: {
							DBAction action = (DBAction) request.holder.param;
							action.run(request.holder);
							break;
						}
					}
					// The cached insert statement lives only inside a begin()/finish() span.
					// Outside one, it is closed after every operation.
					if(!inTransaction && insertStatement != null){
						insertStatement.close();
						insertStatement = null;
					}
				}catch(RuntimeException e){
					// A failing operation must not end the thread, or every later make() would wait
					// forever.
					TropoLogger.e(TAG, e, "Unable to run database operation.");
				}finally{
					// Released in finally so a waiting caller wakes even when the operation
					// throws.
					request.s.release();
				}
			} catch (InterruptedException e) {
				break;
			}
		}
	}

}
