/*
 * Keeps saved favourite searches in one SQLite table where the title is unique. The constructor
 * opens the database through a private SQLiteOpenHelper, and every method then shares that
 * connection until close(). Each entry is written and read as a DBData holding a title, summary,
 * category id, a TYPE_ code and a params string. A re-saved title replaces the old entry instead
 * of adding a duplicate.
 */
package com.tortafen.gotcha.transit.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class FavSearchDBHelper
{
	private static final String DATABASE_NAME = "FavSearchList.db";
	private static final String DATABASE_TABLE_FAV_SEARCH = "favSearchList";
	private static final int DATABASE_VERSION = 1;
	
	// DB Column
	public final static String TITLE = "title";
	public final static String SUMMARY = "summary";
	public final static String CATEGORY_ID = "category_id";
	public final static String TYPE = "type";
	public final static String PARAMS = "params";
	private final static String ADDED_TIME = "added_time";	// System.currentTimeMillis() at insert
	private final static String _ID = "_id";
	
	/**
	 * The UNIQUE constraint on title is what lets insert replace an entry and lets delete and
	 * getDataByTitle address one row by its title.
	 */
	private static final String TABLE_CREATE_STATEMENT = "CREATE TABLE "
		+ DATABASE_TABLE_FAV_SEARCH + " ("
		+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ TITLE + " TEXT UNIQUE,"
		+ SUMMARY + " TEXT,"
		+ CATEGORY_ID + " INTEGER,"
		+ TYPE + " INTEGER,"
		+ PARAMS + " TEXT,"
		+ ADDED_TIME + " INTEGER);"
		;
	
	public static final String PARAM_DELIMITER = ";";
	
	/**
	 * Codes stored in the type column. TYPE_BUS_STOP is deprecated but its value 1 is still
	 * reserved.
	 */
	public static final int TYPE_BUS_LINE = 0;
	@Deprecated
	public static final int TYPE_BUS_STOP = 1;
	public static final int TYPE_METRO = 2;
	public static final int TYPE_LONGDST = 3;
	public static final int TYPE_TRAIN = 4;
	public static final int TYPE_HSR = 5;
	public static final int TYPE_AIRLINE = 6;
	public static final int TYPE_FERRY = 7;
	public static final int TYPE_ALL_STATIONS = 8;
	
	/**
	 * Shared connection, possibly read-only after the constructor's fallback. Writes then fail,
	 * and insert and delete catch the SQLiteException and return -1.
	 */
	private SQLiteDatabase mDatabase;
	
	public FavSearchDBHelper(Context context)
	{
		DBOpenHelper mDBOpenHelper = new DBOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION);

		// fall back to a read-only database if it cannot be opened for writing
		try
		{
			mDatabase = mDBOpenHelper.getWritableDatabase();
		}
		catch(SQLException e)
		{
			mDatabase = mDBOpenHelper.getReadableDatabase();
		}
	}
	
	public void close()
	{
		mDatabase.close();
	}
	
	public int removeAll()
	{
		return mDatabase.delete(DATABASE_TABLE_FAV_SEARCH, null, null);
	}
	
	/**
	 * Newest entries come first. The caller must close the returned cursor.
	 */
	public Cursor getAll()
	{
		String[] columns = {TITLE, SUMMARY, CATEGORY_ID, TYPE, PARAMS};
		String orderBy = ADDED_TIME + " DESC";
		Cursor cursor = mDatabase.query(DATABASE_TABLE_FAV_SEARCH, columns, null, null, null, null, orderBy);
		
		return cursor;
	}

	public DBData getDataByTitle(String title)
	{
		String[] columns = {TITLE, SUMMARY, CATEGORY_ID, TYPE, PARAMS};
		String selection = TITLE + "=?";
		// The title is bound as a parameter, so quotes in it need no escaping. A null title
		// becomes the text "null" through String.valueOf.
		String[] selectionArgs = { String.valueOf(title) };
		DBData result = null;
		
		Cursor cursor = mDatabase.query(DATABASE_TABLE_FAV_SEARCH, columns, selection, selectionArgs, null, null, null);
		if(cursor.moveToFirst())
		{
			try
			{
				result = new DBData();
				result.title = cursor.getString(cursor.getColumnIndexOrThrow(TITLE));
				result.summary = cursor.getString(cursor.getColumnIndexOrThrow(SUMMARY));
				result.categoryID = cursor.getInt(cursor.getColumnIndexOrThrow(CATEGORY_ID));
				result.type = cursor.getInt(cursor.getColumnIndexOrThrow(TYPE));
				result.params = cursor.getString(cursor.getColumnIndexOrThrow(PARAMS));
			}
			catch(IllegalArgumentException e)
			{
				e.printStackTrace();
				result = null;
			}
		}
		
		cursor.close();
		
		return result;
	}
	
	public long insert(DBData data)
	{
		long result = -1L;
		
		if(data != null)
		{
			
			ContentValues values = new ContentValues();
			values.put(TITLE, data.title);
			values.put(SUMMARY, data.summary);
			values.put(CATEGORY_ID, data.categoryID);
			values.put(TYPE, data.type);
			values.put(PARAMS, data.params);
			values.put(ADDED_TIME, System.currentTimeMillis());
			
			// title is UNIQUE, so an existing entry with the same title is replaced
			try
			{
				// REPLACE deletes the conflicting row and inserts a new one. A re-saved title
				// therefore gets a new _id and a fresh added_time, and moves to the top of getAll.
				result = mDatabase.replaceOrThrow(DATABASE_TABLE_FAV_SEARCH, null, values);
			}
			catch(SQLiteException e)
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Returns 1 when an entry with this title existed, 0 when none did, and -1 if SQLite throws.
	 */
	public long delete(String title)
	{
		long result = -1L;
		
		try
		{
			String whereClause = TITLE + "=?";
			result = mDatabase.delete(DATABASE_TABLE_FAV_SEARCH, whereClause, new String[] { String.valueOf(title) });
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
			result = -1;
		}
		
		return result;
	}
	
	public static class DBData
	{
		public String title;
		public String summary;
		public int categoryID;
		public int type;
		public String params;
	}
	
	private static class DBOpenHelper extends SQLiteOpenHelper
	{
		public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(TABLE_CREATE_STATEMENT);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Dropping the table before onCreate recreates an empty schema, so every saved search
			// is lost on a version change.
			DebugHelper.debugLog("FavSearchDBHelper", "Upgrading from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_FAV_SEARCH);
			onCreate(db);
		}
	}
}
