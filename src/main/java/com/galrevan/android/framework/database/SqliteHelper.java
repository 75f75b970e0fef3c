/*
 * Wraps an existing SQLite database file, opened read-write, and routes writes through execute and
 * reads through query. The constructor opens the file at once, and close, execute, query and
 * insertedId all use the same handler field. execute accepts only insert, update and delete
 * statements and the begin, end and rollback statements, while query rejects the first three.
 * insertedId is built on query and reads the rowid of the latest insert on this connection.
 */
package com.galrevan.android.framework.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

public class SqliteHelper implements IDatabaseHelper
{
	public String filePath = null;
	public SQLiteDatabase handler = null;
	
	/**
	 * Fails with SqliteHelperException when no file exists at the path; otherwise handler is open
	 * by the time the constructor returns.
	 */
	public SqliteHelper(String filePath) throws SqliteHelperException
	{
		File file = new File(filePath);
		if(!file.exists())
			throw new SqliteHelperException("databse file not found.");
		
		this.filePath = filePath;
		open();
	}
	
	@Override
	public void close() 
	{
		try
		{
			if(handler != null)
				handler.close();
		}
		catch (Exception e)
		{
			// Any failure while closing is rethrown as an unchecked SQLiteException, and the
			// original cause is dropped.
			throw new SQLiteException("close database file.");
		}
	}

	@Override
	public boolean execute(String instruction) throws SqliteHelperException
	{
		if(handler == null)
			throw new SqliteHelperException("execute: handler is null");
		
		// Only insert, update and delete statements and the transaction statements begin, end and
		// rollback pass; the check ignores case, so "INSERT" and "Update" pass as well.
		if(!(instruction.toLowerCase().startsWith("insert"))
				&& !(instruction.toLowerCase().startsWith("update"))
				&& !(instruction.toLowerCase().startsWith("delete"))
				&& !instruction.toLowerCase().matches("(begin|end|rollback);?"))
		{
			throw new SqliteHelperException("execute: this method can't use for insert or update");
		}
		
		try
		{
			// A constraint violation is logged and reported as false, while other SQLite errors
			// propagate unchecked to the caller.
			handler.execSQL(instruction);
			return true;
		}
		catch (SQLiteConstraintException exception)
		{
			Log.e(SqliteHelper.class.getName(), "sql exception : " + instruction);
			return false;
		}
	}

	@Override
	public int insertedId() throws SqliteHelperException
	{
		// SQLite's last_insert_rowid is per connection, so this sees only inserts run through this
		// handler.
		String cursorString = "SELECT last_insert_rowid();";
		Cursor cursor = query(cursorString);
		
		if (!cursor.moveToFirst())
		{
			Log.e(SqliteHelper.class.getName(), "get inserted Id fail");
		}
		
		if(cursor.getCount() == 0)
		{
			Log.e(SqliteHelper.class.getName(), "get inserted cursor count fail");
		}
		
		int result = cursor.getInt(0);
		cursor.close();
		
		return result;
	}

	@Override
	public void open()
	{
		try 
		{
			// Without the create flag, opening fails for a missing file, which then surfaces as
			// SQLiteException.
			handler = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READWRITE);
			if(handler == null)
				throw new SQLiteException("open database fail.");
		}
		catch (Exception e)
		{
			throw new SQLiteException("open database fail.");
		}
	}

	@Override
	public Cursor query(String instruction) throws SqliteHelperException
	{
		if(handler == null)
			throw new SqliteHelperException("handler is null");
		
		// Any other text is passed to rawQuery, and the caller owns the returned cursor and must
		// close it, as insertedId does.
		if(instruction.toLowerCase().substring(0, 6).equals("insert")
				|| instruction.toLowerCase().substring(0, 6).equals("update")
				|| instruction.toLowerCase().substring(0, 6).equals("delete"))
		{
			throw new SqliteHelperException("this method only use for select");
		}
		
		try
		{
			return handler.rawQuery(instruction, null);
		}
		catch (SQLiteConstraintException exception)
		{
			Log.e(SqliteHelper.class.getName(), "sql exception : " + instruction);
			// A constraint violation gives null rather than a cursor.
			return null;
		}
	}

}
