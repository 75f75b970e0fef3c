/*
 * Database access used by DatabaseHandler: execute runs statements, query returns a Cursor, and
 * insertedId is read after inserts.
 */
package com.galrevan.android.framework.database;

import android.database.Cursor;

public interface IDatabaseHelper {
	
	public void close();
	
	public boolean execute(String sql) throws SqliteHelperException;
	
	public int insertedId() throws SqliteHelperException;
	
	public void open();
	
	public Cursor query(String sql) throws SqliteHelperException;

}
