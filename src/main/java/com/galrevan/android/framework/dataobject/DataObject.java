/*
 * Holds named values with a declared DataType and a require flag, together with a NEW/OLD status
 * that callers set. Each name maps to a small inner map keyed by the three DATA_OBJ_* constants.
 * The initVariable overloads create or overwrite a whole entry, and setVariable changes only the
 * value, creating a STRING entry for an unknown name. getValues and getVariables flatten the inner
 * maps down to their values. allowable checks INT and STRING entries against the Java type of
 * their values.
 */
package com.galrevan.android.framework.dataobject;

import android.util.Log;

import com.galrevan.android.framework.IFMObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DataObject extends IFMObject implements Serializable
{

	public enum Status
	{
		NEW, OLD
	}

	public static String DATA_OBJ_DTYPE_KEY = "DATA_OBJ_DTYPE_KEY";
	public static String DATA_OBJ_REQUIRE_KEY = "DATA_OBJ_REQUIRE_KEY";
	public static String DATA_OBJ_VALUE_KEY = "DATA_OBJ_VALUE_KEY";

	public static Status NEW = Status.NEW;
	public static Status OLD = Status.OLD;

	/**
	 * Outer key is the variable name, and every entry created through initVariable holds all three
	 * DATA_OBJ_* keys.
	 */
	public HashMap<String, HashMap<String, Object>> variables = new HashMap<String, HashMap<String, Object>>();
	public Status objectStatus = Status.NEW;

	public DataObject()
	{

	}

	public enum DataType
	{
		STRING, INT, FLOAT, BLOB
	}

	/**
	 * Null and empty-string values are skipped, so an INT left at its default "" passes, and FLOAT
	 * and BLOB are never checked; an INT holding Integer 12 passes, but an INT holding the String
	 * "12" returns false.
	 */
	public boolean allowable()
	{
		ArrayList<String> keys = new ArrayList<String>(variables.keySet());

		for (String key : keys)
		{
			Object value = variables.get(key).get(DATA_OBJ_VALUE_KEY);
			Object dataType = variables.get(key).get(
					DATA_OBJ_DTYPE_KEY);

			if (value == null || value.toString().equals(""))
			{
				continue;
			}

			if ((dataType == DataType.INT) && !(value instanceof Number))
			{
				String message = String
						.format("%s : value type not equal Number, Value instance is %s",
								Thread.currentThread().getStackTrace()
										.toString(), value.getClass()
										.getName());
				Log.e(DataObject.class.getName(), message);
				return false;
			}

			if ((dataType == DataType.STRING) && !(value instanceof String))
			{
				String message = String
						.format("%s : value type not equal String, Value instance is %s",
								Thread.currentThread().getStackTrace()
										.toString(), value.getClass()
										.getName());
				Log.e(DataObject.class.getName(), message);
				return false;
			}
		}

		return true;
	}

	public Status getStatus()
	{
		return objectStatus;
	}

	/**
	 * The order of the list follows HashMap iteration order, not the order in which the variables
	 * were added.
	 */
	public List<Object> getValues()
	{
		List<Object> list = new ArrayList<Object>();

		ArrayList<HashMap<String, Object>> entries = new ArrayList<HashMap<String, Object>>(
				variables.values());

		for (HashMap<String, Object> values : entries)
		{
			list.add(values.get(DATA_OBJ_VALUE_KEY));
		}

		return list;
	}

	/**
	 * Returns null for an unknown name, and also when the stored value itself is null.
	 */
	public Object getVariable(String key)
	{
		HashMap<String, Object> map = variables.get(key);

		if (map == null)
		{
			return map;
		}
		else
		{
			return variables.get(key).get(DATA_OBJ_VALUE_KEY);
		}
	}

	/**
	 * The returned map is new, so putting into it leaves this object unchanged.
	 */
	public HashMap<String, Object> getVariables()
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		ArrayList<String> keys = new ArrayList<String>(variables.keySet());

		for (String key : keys)
		{
			map.put(key, variables.get(key).get(DATA_OBJ_VALUE_KEY));
		}

		return map;
	}

	public void initVariable(String key, DataType dataType)
	{
		// Defaults to an empty-string value and marks the variable as required.
		initVariable(key, dataType, new String(), true);
	}

	public void initVariable(String key, DataType dataType, Object value)
	{
		initVariable(key, dataType, value, true);
	}

	/**
	 * An existing entry is reused and all three fields are overwritten, so calling it again
	 * replaces the type, the value and the require flag.
	 */
	public void initVariable(String key, DataType dataType, Object value,
			boolean require)
	{
		HashMap<String, Object> map = variables.get(key);

		if (map == null)
		{
			map = new HashMap<String, Object>();
		}

		map.put(DATA_OBJ_DTYPE_KEY, dataType);
		map.put(DATA_OBJ_VALUE_KEY, value);
		map.put(DATA_OBJ_REQUIRE_KEY, require);

		variables.put(key, map);
	}

	/**
	 * Registers the variable as STRING whatever the value's class; initVariable("age", 5) stores
	 * an Integer under STRING, and allowable then returns false.
	 */
	public void initVariable(String key, Object value)
	{
		initVariable(key, DataType.STRING, value, true);
	}

	/**
	 * The parameter shadows the field, and every entry arrives as a required STRING.
	 */
	public void initVariables(HashMap<String, Object> variables)
	{
		Set<String> keys = variables.keySet();
		for (String key : keys)
		{
			Object value = variables.get(key);
			initVariable(key, value);
		}
	}

	public void removeVariable(String key)
	{
		HashMap<String, Object> map = variables.get(key);
		if (map == null)
		{
			return;
		}

		variables.remove(key);
	}

	public void setStatus(Status newStatus)
	{
		objectStatus = newStatus;
	}

	/**
	 * An unknown name is first created as a STRING entry, and null is then replaced by ""; for
	 * setVariable("x", null), initVariable stores null and the value is then overwritten with "".
	 * Any existing type and require flag are kept.
	 */
	public void setVariable(String key, Object value)
	{
		HashMap<String, Object> map = variables.get(key);

		if (map == null)
		{
			initVariable(key, value);
			map = variables.get(key);
		}

		if (value == null)
		{
			value = new String();
		}

		map.put(DATA_OBJ_VALUE_KEY, value);
	}

	/**
	 * Keys and values are paired by index; when the sizes differ, the call logs and changes
	 * nothing.
	 */
	public void setVariables(List<String> keys, List<?> values)
	{
		if (keys.size() != values.size())
		{
			String message = String.format(
					"%s : key and value count not match", Thread
							.currentThread().getStackTrace().toString());
			Log.e(DataObject.class.toString(), message);
			return;
		}

		for (int i = 0; i < keys.size(); i++)
		{
			String key = keys.get(i);
			Object value = values.get(i);
			setVariable(key, value);
		}
	}
}
