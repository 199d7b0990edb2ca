package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.cache.WebCacheSQLiteHelper.DBParamHolder;

/**
 * Work run on the DB thread through DBThread.makeAction. It must not queue DB operations itself:
 * the DB thread would wait for itself.
 */
public interface DBAction {
	void run(DBParamHolder holder);
}
