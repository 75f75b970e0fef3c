/*
 * Stores bus-stop alarm records in a single SQLite table and converts rows to and from the nested
 * DBData holder. The constructor opens the database through the private SQLiteOpenHelper subclass.
 * That subclass creates the table on first use and drops and recreates it when the version
 * changes. Every other method then works on that one shared connection until close() is called.
 * List queries return open cursors, single-row lookups copy one row into a DBData, and insert and
 * update turn a DBData into ContentValues keyed by the public column-name constants.
 */
package com.tortafen.gotcha.transit.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class EbusAlarmDBHelper
{
	private static final String DATABASE_NAME = "eBusAlarm.db";
	private static final String DATABASE_TABLE_EBUS_ALARM = "ebusAlarm";
	private static final int DATABASE_VERSION = 1;
	
	// DB Column
	public final static String ROUTE_NAME = "route_name";
	public final static String ROUTE_ID = "route_id";
	public final static String STOP_NAME = "stop_name";
	public final static String STOP_ID = "stop_id";
	public final static String REMIND_TIME = "remind_time";
	public final static String RING_TITLE = "ring_title";
	public final static String RING_URI = "ring_uri";
	public final static String REPEAT_DAYS = "repeat_days";
	public final static String START_TIME = "start_time";
	public final static String END_TIME = "end_time";
	public final static String IS_VIBRATE = "is_vibrate";
	public final static String IS_TURN_ON = "is_turn_on";
	public final static String ADDED_TIME = "added_time";	// System.currentTimeMillis() at insert
	public final static String _ID = "_id";
	
	/**
	 * Executed only by onCreate. AUTOINCREMENT on _id means SQLite never reuses the id of a
	 * deleted row. Flags are stored as INTEGER YES or NO, and repeat_days is TEXT holding day
	 * digits.
	 */
	private static final String TABLE_CREATE_STATEMENT = "CREATE TABLE "
		+ DATABASE_TABLE_EBUS_ALARM + " ("
		+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ ROUTE_NAME + " TEXT,"
		+ ROUTE_ID + " INTEGER,"
		+ STOP_NAME + " TEXT,"
		+ STOP_ID + " INTEGER,"
		+ REMIND_TIME + " INTEGER,"
		+ RING_TITLE + " TEXT,"
		+ RING_URI + " TEXT,"
		+ REPEAT_DAYS + " TEXT,"
		+ START_TIME + " INTEGER,"
		+ END_TIME + " INTEGER,"
		+ IS_VIBRATE + " INTEGER,"
		+ IS_TURN_ON + " INTEGER,"
		+ ADDED_TIME + " INTEGER);"
		;
	
	public static final String PARAM_DELIMITER = ";";
	/**
	 * An alarm whose repeat_days equals this string contains every digit from 1 to 7, so
	 * getMatchecAlarms matches it on any of those days.
	 */
	public static final String DAY_ALL = "1234567";
	/**
	 * Queries compare is_turn_on against YES literally, so any stored value other than 1 counts as
	 * switched off.
	 */
	public static final int YES = 1;
	public static final int NO = 0;
	
	/**
	 * This connection may be read-only after the constructor's fallback. In that case insert,
	 * update and delete catch the SQLiteException a write raises and return -1.
	 */
	private SQLiteDatabase mDatabase;
	
	public EbusAlarmDBHelper(Context context)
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
	
	/**
	 * Closes the shared connection, so no other method of this helper can be used afterwards.
	 */
	public void close()
	{
		mDatabase.close();
	}
	
	/**
	 * With no where clause every row is removed. This call is not wrapped in a try, so SQLite
	 * errors reach the caller.
	 */
	public int removeAll()
	{
		return mDatabase.delete(DATABASE_TABLE_EBUS_ALARM, null, null);
	}
	
	/**
	 * The caller owns the returned cursor and must close it. The projection includes _id, which is
	 * the column a CursorAdapter needs.
	 */
	public Cursor getAll()
	{
		String[] columns = { _ID, ROUTE_NAME, ROUTE_ID, STOP_NAME, STOP_ID, REMIND_TIME, IS_TURN_ON };
		String orderBy = STOP_NAME + " DESC";
		Cursor cursor = mDatabase.query(DATABASE_TABLE_EBUS_ALARM, columns, null, null, null, null, orderBy);
		
		return cursor;
	}
	
	public Cursor getAllEnabled()
	{
		String[] columns = { _ID, ROUTE_NAME, ROUTE_ID, STOP_NAME, STOP_ID, REMIND_TIME, RING_TITLE, RING_URI, REPEAT_DAYS, START_TIME, END_TIME, IS_VIBRATE, IS_TURN_ON };
		// Builds the literal selection "is_turn_on=1" and returns every column except added_time.
		String selection = IS_TURN_ON + "=" + YES;
		String orderBy = STOP_NAME + " DESC";
		Cursor cursor = mDatabase.query(DATABASE_TABLE_EBUS_ALARM, columns, selection, null, null, null, orderBy);
		
		return cursor;
	}
	
	/**
	 * Returns enabled alarms whose repeat_days text contains the digit of day and whose window
	 * includes time, with both bounds inclusive. Example: day 3 matches repeat_days "135" but not
	 * "246". With start_time 10 and end_time 20, a time of either 10 or 20 matches. The caller
	 * must close the cursor.
	 */
	public Cursor getMatchecAlarms(int day, int time)
	{
		String[] columns = { _ID, STOP_ID, ROUTE_ID, REMIND_TIME };
		// enabled alarms repeating on the given day whose time window contains the given time
		String selection = IS_TURN_ON + " = " + YES + " AND "
						 + REPEAT_DAYS + " LIKE '%" + day + "%' AND "
						 + START_TIME + " <= " + time + " AND "
						 + END_TIME + " >= " + time;
		// Among overlapping matches, the alarm whose window ends latest comes first.
		String orderBy = END_TIME + " DESC";
		Cursor cursor = mDatabase.query(DATABASE_TABLE_EBUS_ALARM, columns, selection, null, null, null, orderBy);
		
		return cursor;
	}
	
	/**
	 * Returns null when no row has this stop id, or when a requested column is missing from the
	 * cursor. The cursor is closed on both paths.
	 */
	public DBData getDataByStopID(int stopID)
	{
		String[] columns = { ROUTE_NAME, ROUTE_ID, STOP_NAME, STOP_ID, REMIND_TIME, RING_TITLE, RING_URI, REPEAT_DAYS, START_TIME, END_TIME, IS_VIBRATE, IS_TURN_ON };
		String selection = STOP_ID + "=" + stopID;
		DBData result = null;

		// only the first matching record is returned
		Cursor cursor = mDatabase.query(DATABASE_TABLE_EBUS_ALARM, columns, selection, null, null, null, null);
		// moveToFirst is false for an empty result, which leaves result null.
		if(cursor.moveToFirst())
		{
			try
			{
				result = new DBData();
				
				result.routeName = cursor.getString(cursor.getColumnIndexOrThrow(ROUTE_NAME));
				result.routeID = cursor.getInt(cursor.getColumnIndexOrThrow(ROUTE_ID));
				result.stopName = cursor.getString(cursor.getColumnIndexOrThrow(STOP_NAME));
				result.stopID = cursor.getInt(cursor.getColumnIndexOrThrow(STOP_ID));
				result.remindTime = cursor.getInt(cursor.getColumnIndexOrThrow(REMIND_TIME));
				result.ringTitle = cursor.getString(cursor.getColumnIndexOrThrow(RING_TITLE));
				result.ringUri = cursor.getString(cursor.getColumnIndexOrThrow(RING_URI));
				result.repeatDays = cursor.getString(cursor.getColumnIndexOrThrow(REPEAT_DAYS));
				result.startTime = cursor.getInt(cursor.getColumnIndexOrThrow(START_TIME));
				result.endTime = cursor.getInt(cursor.getColumnIndexOrThrow(END_TIME));
				result.isVibrate = cursor.getInt(cursor.getColumnIndexOrThrow(IS_VIBRATE));
				result.isTurnOn = cursor.getInt(cursor.getColumnIndexOrThrow(IS_TURN_ON));
			}
			catch(IllegalArgumentException e)
			{
				e.printStackTrace();
				// Discards the partly filled object so callers never see a half-read record.
				result = null;
			}
		}
		
		cursor.close();
		
		return result;
	}
	
	/**
	 * Same read as getDataByStopID but selected by primary key, so at most one row can match.
	 * DBData has no id field, so the caller keeps rowID itself.
	 */
	public DBData getDataByRowID(int rowID)
	{
		String[] columns = { _ID, ROUTE_NAME, ROUTE_ID, STOP_NAME, STOP_ID, REMIND_TIME, RING_TITLE, RING_URI, REPEAT_DAYS, START_TIME, END_TIME, IS_VIBRATE, IS_TURN_ON };
		String selection =  _ID + "=" + rowID;
		DBData result = null;

		Cursor cursor = mDatabase.query(DATABASE_TABLE_EBUS_ALARM, columns, selection, null, null, null, null);
		if(cursor.moveToFirst())
		{
			try
			{
				result = new DBData();
				
				result.routeName = cursor.getString(cursor.getColumnIndexOrThrow(ROUTE_NAME));
				result.routeID = cursor.getInt(cursor.getColumnIndexOrThrow(ROUTE_ID));
				result.stopName = cursor.getString(cursor.getColumnIndexOrThrow(STOP_NAME));
				result.stopID = cursor.getInt(cursor.getColumnIndexOrThrow(STOP_ID));
				result.remindTime = cursor.getInt(cursor.getColumnIndexOrThrow(REMIND_TIME));
				result.ringTitle = cursor.getString(cursor.getColumnIndexOrThrow(RING_TITLE));
				result.ringUri = cursor.getString(cursor.getColumnIndexOrThrow(RING_URI));
				result.repeatDays = cursor.getString(cursor.getColumnIndexOrThrow(REPEAT_DAYS));
				result.startTime = cursor.getInt(cursor.getColumnIndexOrThrow(START_TIME));
				result.endTime = cursor.getInt(cursor.getColumnIndexOrThrow(END_TIME));
				result.isVibrate = cursor.getInt(cursor.getColumnIndexOrThrow(IS_VIBRATE));
				result.isTurnOn = cursor.getInt(cursor.getColumnIndexOrThrow(IS_TURN_ON));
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
	
	/**
	 * Returns the new row's _id from insertOrThrow. Returns -1 when data is null or the insert
	 * throws.
	 */
	public long insert(DBData data)
	{
		long result = -1L;
		
		if(data != null)
		{
			
			ContentValues values = new ContentValues();
			values.put(ROUTE_NAME, data.routeName);
			values.put(ROUTE_ID, data.routeID);
			values.put(STOP_NAME, data.stopName);
			values.put(STOP_ID, data.stopID);
			values.put(REMIND_TIME, data.remindTime);
			values.put(RING_TITLE, data.ringTitle);
			values.put(RING_URI, data.ringUri);
			values.put(REPEAT_DAYS, data.repeatDays);
			values.put(START_TIME, data.startTime);
			values.put(END_TIME, data.endTime);
			values.put(IS_VIBRATE, data.isVibrate);
			values.put(IS_TURN_ON, data.isTurnOn);
			// added_time is written only here; update leaves it unchanged.
			values.put(ADDED_TIME, System.currentTimeMillis());
			
			try
			{
				result = mDatabase.insertOrThrow(DATABASE_TABLE_EBUS_ALARM, null, values);
			}
			catch(SQLiteException e)
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Overwrites every data column of the row with this _id. Because _id is unique, the result is
	 * 1 when the row exists and 0 when it does not. It is -1 when data is null or SQLite throws.
	 */
	public long update(long rowID, DBData data)
	{
		long result = -1L;
		
		if(data != null)
		{

			ContentValues values = new ContentValues();
			values.put(ROUTE_NAME, data.routeName);
			values.put(ROUTE_ID, data.routeID);
			values.put(STOP_NAME, data.stopName);
			values.put(STOP_ID, data.stopID);
			values.put(REMIND_TIME, data.remindTime);
			values.put(RING_TITLE, data.ringTitle);
			values.put(RING_URI, data.ringUri);
			values.put(REPEAT_DAYS, data.repeatDays);
			values.put(START_TIME, data.startTime);
			values.put(END_TIME, data.endTime);
			values.put(IS_VIBRATE, data.isVibrate);
			values.put(IS_TURN_ON, data.isTurnOn);

			try
			{
				String whereClause = _ID + "=" + rowID;
				result = mDatabase.update(DATABASE_TABLE_EBUS_ALARM, values, whereClause, null);
			}
			catch(SQLiteException e)
			{
				e.printStackTrace();
				result = -1;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns 1 if the row existed, 0 if not, and -1 when SQLite throws.
	 */
	public long delete(long rowID)
	{
		long result = -1L;
		
		try
		{
			String whereClause = _ID + "=" + rowID;
			result = mDatabase.delete(DATABASE_TABLE_EBUS_ALARM, whereClause, null);
		}
		catch(SQLiteException e)
		{
			e.printStackTrace();
			result = -1;
		}
		
		return result;
	}
	
	/**
	 * Mutable holder that mirrors the table columns except _id and added_time. isVibrate and
	 * isTurnOn hold YES or NO.
	 */
	public static class DBData
	{
		public String routeName;
		public int routeID;
		public String stopName;
		public int stopID;
		public int remindTime;
		public String ringTitle;
		public String ringUri;
		public String repeatDays;
		public int startTime;
		public int endTime;
		public int isVibrate;
		public int isTurnOn;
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
			// Called by SQLiteOpenHelper only when the database file has no schema yet.
			db.execSQL(TABLE_CREATE_STATEMENT);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			DebugHelper.debugLog("EbusAlarmDBHelper", "Upgrading from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			// Dropping first keeps the CREATE statement from failing on an existing table. Every
			// stored alarm is lost.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_EBUS_ALARM);
			onCreate(db);
		}
	}
}
