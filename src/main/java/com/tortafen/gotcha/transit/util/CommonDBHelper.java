/*
 * Stores route and station entries in two SQLite tables of the same shape, history and favourites,
 * and reads them back. Every public method takes the table name, so callers pass
 * DATABASE_TABLE_HISTORY or DATABASE_TABLE_FAV. A TYPE column of 0 or 1 splits each table into a
 * route list and a station list. The constructor opens the database once into mDatabase, which
 * every other method uses until close() is called. Inserts replace any row with the same type and
 * data ID and stamp the current time, and list queries return the newest rows first.
 */
package com.tortafen.gotcha.transit.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class CommonDBHelper 
{
	
	/**
	 * Database Structure
	 */
	private final static String _ID = "_id";
	public final static String TITLE = "title";
	public final static String SUMMARY = "summary";
	private final static String TYPE = "type";
	public final static String DATA_ID = "data_id";
	public final static String CATEGORY_ID = "category_id";
	public final static String DEPART = "depart";
	public final static String ARRIVAL = "arrival";
	public final static String FEE = "fee";
	private final static String ADDED_TIME = "added_time";
	
	/**
	 * Type
	 */
	private final static int TYPE_ROUTE = 0;
	private final static int TYPE_STATION = 1;
	
	/**
	 * Table
	 */
	public final static String DATABASE_TABLE_HISTORY = "historyList";
	public final static String DATABASE_TABLE_FAV = "favList";
	
	private final static String DATABASE_NAME = "HistoryFavList.db";
	/**
	 * Raising this runs onUpgrade, which drops both tables, so all saved history and favourites
	 * are lost.
	 */
	private final static int DATABASE_VERSION = 1;
	

	/**
	 * The %s placeholder takes the table name, so both tables get identical columns; _id is only
	 * an internal key, while lookups and replacements match on DATA_ID together with TYPE.
	 */
	private final static String TABLE_CREATE_STATEMENT = "CREATE TABLE %s (" +
			_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			TITLE + " TEXT," +
			SUMMARY + " TEXT," +
			TYPE + " INTEGER," +
			DATA_ID + " INTEGER," +
			CATEGORY_ID + " INTEGER," +
			DEPART + " TEXT," +
			ARRIVAL + " TEXT," +
			FEE + " INTEGER," +
			ADDED_TIME + " INTEGER);";
	
	/**
	 * History Table Creation
	 */
	private final static String CREATE_HISTORY = String.format(TABLE_CREATE_STATEMENT, DATABASE_TABLE_HISTORY);
	
	/**
	 * Fav Table Creation
	 */
	private final static String CREATE_FAV = String.format(TABLE_CREATE_STATEMENT, DATABASE_TABLE_FAV);
	
	
	private SQLiteDatabase mDatabase;
	
	/**
	 * Holds one entry without its type or added time; the route and station wrappers supply the
	 * type, and insert sets the time.
	 */
	public static class DBData
	{
		public String title;
		public String summary;
		public int dataID;
		public int categoryID;
		public String depart;
		public String arrival;
		public int fee;
		
	}
	
	
	public CommonDBHelper(Context context)
	{
		SQLiteOpenHelper mDBOpenHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION)
		{
			@Override
		    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
			{
		    	DebugHelper.debugLog("CommonDBHelper", "Upgrading from version " + 
				oldVersion + " to " +
				newVersion + ", which will destroy all old data");
		        
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_HISTORY);
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_FAV);
		        onCreate(db);
		        
		    }
			
			@Override
			public void onCreate(SQLiteDatabase db) 
			{
				db.execSQL(CREATE_HISTORY);
				db.execSQL(CREATE_FAV);
			}
		};
		
		try
		{
			// If the writable open throws, the readable database is used instead so lookups can
			// still run; SQLiteException is a subclass of SQLException, so it is caught here too.
			mDatabase = mDBOpenHelper.getWritableDatabase();
		} catch (SQLException e)
		{
			mDatabase = mDBOpenHelper.getReadableDatabase();
		}
	}
	
	public void close()
	{
		mDatabase.close();
	}

	public int removeRouteAll(String table)
	{
		// Returns the number of rows deleted, for example 3 when three routes were saved; station
		// rows in the same table stay.
		String where = TYPE + "=" + TYPE_ROUTE;
		return mDatabase.delete(table, where, null);
	}
	
	public int removeStationAll(String table)
	{
		String where = TYPE + "=" + TYPE_STATION;
		return mDatabase.delete(table, where, null);
	}
	
	public Cursor getRouteAll(String table)
	{
		String[] columns = {
			TITLE, SUMMARY,
			DATA_ID, CATEGORY_ID,
			DEPART, ARRIVAL, FEE };
		String selection = TYPE + "=" + TYPE_ROUTE;
		// ADDED_TIME holds the insert time in milliseconds, so descending order lists the most
		// recently saved entry first.
		String order = ADDED_TIME + " DESC";
		return mDatabase.query(table, columns, selection, null, null, null, order);
	}
	
	public Cursor getStationAll(String table)
	{
		// Unlike getRouteAll there is no FEE column, so callers must not look one up on this
		// cursor.
		String[] columns = {
			TITLE, SUMMARY,
			DATA_ID, CATEGORY_ID,
			DEPART, ARRIVAL };
		String selection = TYPE + "=" + TYPE_STATION;
		String order = ADDED_TIME + " DESC";
		return mDatabase.query(table, columns, selection, null, null, null, order);
	}
	
	public DBData getRouteByID(String table, int dataID)
	{
		return getDataByID(table, dataID, TYPE_ROUTE);
	}

	public DBData getStationByID(String table, int dataID)
	{
		return getDataByID(table, dataID, TYPE_STATION);
	}
	
	private DBData getDataByID(String table, int dataID, int type)
	{
		String[] columns = {
				TITLE, SUMMARY,
				DATA_ID, CATEGORY_ID,
				DEPART, ARRIVAL, FEE };
		String selection = TYPE + "=" + type + " AND " +
				   DATA_ID + "=" + dataID;
		// Because insert keeps at most one row per type and data ID, the first row is the only
		// match.
		Cursor c = mDatabase.query(table, columns, selection, null, null, null, null);
		DBData data = null;
		// The result stays null when no row matches, or when a column lookup throws
		// IllegalArgumentException.
		if(c.moveToFirst())
		{
			try
			{
				data = new DBData();
				data.title = c.getString(c.getColumnIndexOrThrow(TITLE));
				data.summary = c.getString(c.getColumnIndexOrThrow(SUMMARY));
				data.dataID = c.getInt(c.getColumnIndexOrThrow(DATA_ID));
				data.categoryID = c.getInt(c.getColumnIndexOrThrow(CATEGORY_ID));
				data.depart = c.getString(c.getColumnIndexOrThrow(DEPART));
				data.arrival = c.getString(c.getColumnIndexOrThrow(ARRIVAL));
				data.fee = c.getInt(c.getColumnIndexOrThrow(FEE));
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
				data = null;
			}
		}
		c.close();
		
		return data;
	}
	
	public long insertRoute(String table, DBData data)
	{
		return insert(table, data, TYPE_ROUTE);
	}

	public long insertStation(String table, DBData data)
	{
		return insert(table, data, TYPE_STATION);
	}

	
	private long insert(String table, DBData data, int type)
	{
		// Returns the new row ID, or -1 when data is null or the insert fails.
		long result = -1;
		
		if(data == null)
		{
			result = -1;
		}
		else
		{
			// ContentValues binds the values, so apostrophes are stored as they are.
			String where = TYPE + "=" + type + " AND " +
			   DATA_ID + "=" + data.dataID;
			// Removing the old row first keeps one row per type and data ID; saving an entry again
			// gives it a fresh ADDED_TIME, so it moves to the top of getRouteAll or getStationAll.
			mDatabase.delete(table, where, null);
			
			ContentValues values = new ContentValues();
			values.put(TITLE, data.title);
			values.put(SUMMARY, data.summary);
			values.put(DATA_ID, data.dataID);
			values.put(CATEGORY_ID, data.categoryID);
			values.put(DEPART, data.depart);
			values.put(ARRIVAL, data.arrival);
			values.put(FEE, data.fee);
			values.put(TYPE, type);
			values.put(ADDED_TIME, System.currentTimeMillis());
			try
			{
				result = mDatabase.insertOrThrow(table, null, values);
			} catch (SQLiteException e)
			{
				e.printStackTrace();
				result = -1;
			}
		}
		
		return result;
	}

	
	public long deleteRoute(String table, int dataID)
	{
		return delete(table, dataID, TYPE_ROUTE);
	}

	public long deleteStation(String table, int dataID)
	{
		return delete(table, dataID, TYPE_STATION);
	}
	
	private long delete(String table, int dataID, int type)
	{
		// Returns the number of deleted rows, 0 when nothing matched, or -1 if SQLite threw.
		long result = -1;
		
		try
		{
			String where = TYPE + "=" + type + " AND " +
					   DATA_ID + "=" + dataID;
			result = mDatabase.delete(table, where, null);
			
		} catch (SQLiteException e)
		{
			e.printStackTrace();
			result = -1;
		}
		
		return result;
	}
}
