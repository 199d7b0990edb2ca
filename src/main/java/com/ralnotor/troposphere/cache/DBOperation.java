package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.DBParamHolder;
import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.OperationType;

import java.util.concurrent.Semaphore;

/**
 * One operation queued to DBThread: what to do, its parameters and result, and the semaphore
 * released when it is done.
 */
public class DBOperation {
	public final OperationType type;
	public final Semaphore s;
	public final DBParamHolder holder;

	public DBOperation(OperationType type, Semaphore s, DBParamHolder holder) {
		this.type = type;
		this.s = s;
		this.holder = holder;
	}
}
