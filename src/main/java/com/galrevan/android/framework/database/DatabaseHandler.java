package com.galrevan.android.framework.database;

import android.database.Cursor;
import android.util.Log;

import com.galrevan.android.framework.IFMHandler;
import com.galrevan.android.framework.dataobject.DataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DatabaseHandler extends IFMHandler {
	
	/**
	 * Null when DatabaseChooser could not build a helper; the insert, update and delete methods
	 * then return false, and invincibleSql returns null.
	 */
	public IDatabaseHelper helper = null;
	public ArrayList<DataObject> schemas = new ArrayList<DataObject>();
	/**
	 * Maps column name to DataType, used by invincibleSql to pick the cursor getter; while empty,
	 * every column is read as a string.
	 */
	public HashMap<String, DataObject.DataType> typeMappings = new HashMap<String, DataObject.DataType>();
	public String tableName = null;
	public String primaryKey = null;
	
	public DatabaseHandler(DataObject dataObject) {
		this.helper = DatabaseChooser.instance().helperWithName(dataObject);
	}
	
	private DataObject.DataType sqliteType2DataType(String type) {
		// Matches whole lowercased names only, so "INTEGER" maps to INT, but "INT(11)" or
		// "VARCHAR(20)" fall through to STRING.
		type = type.toLowerCase(); 
		if(type.equals("integer")) return DataObject.DataType.INT;
		if(type.equals("int")) return DataObject.DataType.INT;
		if(type.equals("tinyint")) return DataObject.DataType.INT;
		if(type.equals("smallint")) return DataObject.DataType.INT;
		if(type.equals("mediumint")) return DataObject.DataType.INT;
		if(type.equals("bigint")) return DataObject.DataType.INT;
		if(type.equals("unsigned big int")) return DataObject.DataType.INT;
		if(type.equals("int2")) return DataObject.DataType.INT;
		if(type.equals("int8")) return DataObject.DataType.INT;
		if(type.equals("boolean")) return DataObject.DataType.INT;
		if(type.equals("numeric")) return DataObject.DataType.INT;
		if(type.equals("real")) return DataObject.DataType.FLOAT;
		if(type.equals("double")) return DataObject.DataType.FLOAT;
		if(type.equals("double precision")) return DataObject.DataType.FLOAT;
		if(type.equals("float")) return DataObject.DataType.FLOAT;
		if(type.equals("blob")) return DataObject.DataType.BLOB;
		return DataObject.DataType.STRING;
	}
	
	public void begin() {
		try {
			// A failure is only printed, so callers cannot tell that no transaction started.
			this.helper.execute("BEGIN;");
		} catch (DatabaseHelperException e) {
			System.out.println("transaction begin fail.");
		}
	}
	
	public boolean deleteByCriteria(CriteriaElement criteria) {
		if(this.tableName == null || this.helper == null) {
			System.out.println("table name is null");
			return false;
		}
		String sql = String.format("DELETE FROM `%s`", this.tableName);
		// A null criteria deletes every row of the table.
		if(criteria != null)
			sql = sql.concat(String.format(" %s", criteria.renderWhere()));
		try {
			return this.helper.execute(sql);
		} catch (DatabaseHelperException e) {
			System.out.println("fail : " + sql);
		}
		return false;
	}
	
	public boolean deleteByDataObject(DataObject dataObject) {
		if(this.tableName == null || this.helper == null) {
			System.out.println("table name is null");
			return false;
		}
		// Example: a key of 42 on key column id gives DELETE FROM `t` WHERE `id` = '42';.
		String sql = String.format("DELETE FROM `%s` WHERE `%s` = '%s';", 
				this.tableName, 
				this.primaryKey, 
				String.valueOf(dataObject.getVariable(this.primaryKey)).replace("'", "''"));
		try {
			this.helper.execute(sql);
		} catch (DatabaseHelperException e) {
			System.out.println("fail : " + sql);
			return false;
		}
		return true;
	}
	
	public void end() {
		try {
			this.helper.execute("END;");
		} catch (DatabaseHelperException e) {
			System.out.println("transaction end fail.");
		}
	}
	
	public int getCount(CriteriaElement criteria) {
		String sql = String.format("SELECT COUNT(*) FROM `%s`", this.tableName);
		if(criteria != null)
			sql = sql.concat(String.format(" %s", criteria.renderWhere()));
		int count = 0;
		try {
			Cursor cursor = this.helper.query(sql);
			// No row and any exception both leave count at 0.
			if(cursor.moveToFirst()) {
				count = cursor.getInt(0);
				cursor.close();
			}
		} catch(Exception e) {
			System.out.println("query count fail");
		}
		return count;
	}
	
	public ArrayList<DataObject> getDataByCriteria(CriteriaElement criteria) {
		String sql = String.format("SELECT * FROM `%s`", this.tableName);
		if(criteria != null) {
			sql += criteria.renderWhere();
			// groupBy is backquoted as a single column name.
			if(criteria.groupBy != null)
				sql = sql.concat(String.format(" GROUP BY `%s`", criteria.groupBy));
			// orderBy goes in raw, e.g. "name DESC"; without it the rows come back by primary key
			// ascending, and a null criteria adds no ordering at all.
			if(criteria.orderBy != null)
				sql = sql.concat(String.format(" ORDER BY %s", criteria.orderBy));
			else if(this.primaryKey != null)
				sql = sql.concat(String.format(" ORDER BY `%s` ASC", this.primaryKey));
		}
		
		System.out.println(sql);
		
		return this.invincibleSql(sql);
	}
	
	public DataObject getDataByPrimaryKey(Object key) {
		if(key instanceof Number) {
			key = key.toString();
		}
		String sql = String.format("SELECT * FROM `%s` WHERE `%s` = '%s'", this.tableName, this.primaryKey, String.valueOf(key).replace("'", "''"));
		ArrayList<DataObject> objects = this.invincibleSql(sql);
		// No match and a failed query both arrive as an empty list, so they return null just as
		// several matches do.
		if(objects == null || objects.size() != 1) {
			System.out.println("object count not equal 1");
			return null;
		}
		return objects.get(0);
	}
	
	public boolean insertByDataObject(DataObject dataObject) {
		if(this.tableName == null || this.helper == null) {
			System.out.println("table name is null");
			return false;
		}
		String sql = null;
		HashMap<String, Object> vars = dataObject.getVariables();
		// A NEW object becomes an INSERT over every schema column; any other status becomes an
		// UPDATE keyed on the primary key.
		if(dataObject.getStatus() == DataObject.Status.NEW) {
			String columns = new String();
			String values = new String();
			for(Iterator<DataObject> i = this.schemas.iterator(); i.hasNext(); ) {
				DataObject schema = i.next();
				String name = (String)schema.getVariable("name");
				// 數字也要補單引號
				Object rawValue = vars.get((name));
				if(rawValue instanceof Number) {
					rawValue = rawValue.toString();
				}
				String value = (String)rawValue;
				// A column absent from the object is written as an empty string, not NULL.
				if(value == null) {
					value = "";
				}
				// 插入值，如果其為 primary key 需要考慮是否為 null
				if(name.equals(this.primaryKey) && value.length() == 0) {
					// An empty primary key is sent as NULL rather than ''; e.g. columns id and
					// name with only name = O'Neil set give VALUES (NULL,'O''Neil').
					columns = columns.concat(String.format("`%s`,", name));
					values = values.concat("NULL,");
					continue;
				}
				System.out.println("te2t" + columns);
				columns = columns.concat(String.format("`%s`,", name));
				values = values.concat(String.format("'%s',", value.replace("'", "''")));
			}
			System.out.println("=====");
			if(columns.length() > 0)
				columns = columns.substring(0, columns.length() - 1);
			if(values.length() > 0)
				values = values.substring(0, values.length() - 1);

			sql = String.format("INSERT INTO `%s` (%s) VALUES (%s)", 
					this.tableName, 
					columns, 
					values);
			System.out.println("sql" + sql);
		} else {
			String duplicate = new String();
			String condition = null;
			for(Iterator<DataObject> i = this.schemas.iterator(); i.hasNext(); ) {
				DataObject schema = i.next();
				String name = (String)schema.getVariable("name");
				// 數字也要補單引號
				Object rawValue = vars.get((name));
				if(rawValue instanceof Number) {
					rawValue = rawValue.toString();
				}
				String value = (String)rawValue;
				// Unlike the insert branch, columns without a value are left out of the SET list.
				if(value == null)
					continue;
				// The primary key goes only into the WHERE clause, never into SET.
				if(name.equals(this.primaryKey)) {
					condition = String.format("`%s` = '%s'", name, value.replace("'", "''"));
					continue;
				}
				duplicate = duplicate.concat(String.format("`%s` = '%s',", name, value.replace("'", "''")));
			}
			if(duplicate.length() > 0)
				duplicate = duplicate.substring(0, duplicate.length() - 1);
			
			sql = String.format("UPDATE `%s` SET %s WHERE %s;", 
					this.tableName, 
					duplicate,
					condition);
		}
		
		try {
			this.helper.execute(sql);
			// After an insert, the id from insertedId is stored on the object under the primary
			// key name.
			if(dataObject.getStatus() == DataObject.Status.NEW)
				dataObject.setVariable(this.primaryKey, this.helper.insertedId());
		} catch (DatabaseHelperException e) {
			System.out.println("fail : " + sql);
			return false;
		}
		return true;
	}
	
	public ArrayList<DataObject> invincibleSql(String sql) {
		Cursor cursor = null;
		try {
			if(this.helper == null) {
				Log.e("DataObjectHandler", "helper is null");
				return null;
			}
			ArrayList<DataObject> returns = new ArrayList<DataObject>();
			
			// The first six characters pick the path: insert, update and delete go to execute and
			// return an empty list or null, and anything else is queried. SQL shorter than six
			// characters lands in the catch and yields an empty list.
			if(sql.toLowerCase().substring(0, 6).equals("insert") || 
					sql.toLowerCase().substring(0, 6).equals("update") ||
					sql.toLowerCase().substring(0, 6).equals("delete")) {
				if(this.helper.execute(sql)) {
					return returns;
				} else {
					return null;
				}
				
			} else {
				cursor = this.helper.query(sql);
			}
			
			if(cursor == null) {
				throw new DatabaseHelperException("cursor is null");
			}
			
			// An empty result also throws, so no rows and a failed query both return an empty
			// list.
			if(!cursor.moveToFirst()) {
				throw new DatabaseHelperException("move curosr to first fail");
			}

			for(int i = 0; i < cursor.getCount(); i++) {
				DataObject object = new DataObject();
				for(int j = 0; j < cursor.getColumnCount(); j++) {
					String name = cursor.getColumnName(j);
					DataObject.DataType type;
					String value;
					if(this.typeMappings.size() == 0) {
						type = DataObject.DataType.STRING;
						value = cursor.getString(j);
						object.initVariable(name, type, value);
						continue;
					} else {
						// A column missing from typeMappings, such as COUNT(*), gets a null type,
						// matches no branch and is left out of the object.
						type = this.typeMappings.get(name);
					}
					
					if(type == DataObject.DataType.INT)
						object.initVariable(name, type, cursor.getInt(j));
					if(type == DataObject.DataType.FLOAT)
						object.initVariable(name, type, cursor.getFloat(j));
					if(type == DataObject.DataType.BLOB)
						object.initVariable(name, type, cursor.getBlob(j));
					if(type == DataObject.DataType.STRING) {
						value = cursor.getString(j);
						object.initVariable(name, type, value);
					}
				}
				// OLD tells insertByDataObject to update this row rather than insert it.
				object.setStatus(DataObject.Status.OLD);
				returns.add(object);
				cursor.moveToNext();
			}
			cursor.close();
			return returns;
		
		} catch (DatabaseHelperException e) {
			System.out.println("query fail, reason = " + e.getMessage());
			return new ArrayList<DataObject>();
		} catch (Exception e) {
			System.out.println("query fail, reason = " + e.getMessage());
			return new ArrayList<DataObject>();
		} finally {
			// An empty result or a failed read also closes the cursor.
			if(cursor != null)
				cursor.close();
		}
	}
	
	public boolean reload() {
		try {
			if(this.helper != null) {
				// The helper is closed, then reopened; any exception reports false.
				this.helper.close();
				this.helper.open();
			}
		} catch(Exception e) {
			return false;
		}
		return true;
	}
	
	public boolean renewable() {
		return false;
	}
	
	public void rollback() {
		try {
			// Like begin and end, a failure is only printed.
			this.helper.execute("ROLLBACK");
		} catch (DatabaseHelperException e) {
			System.out.println("transaction rollback fail.");
		}
	}
	
	/**
	 * 用此來初始化 meta 資料
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
		this.typeMappings.clear();
		this.schemas = this.invincibleSql(String.format("pragma table_info (`%s`)", tableName));
		for(Iterator<DataObject> i = this.schemas.iterator(); i.hasNext(); ) {
			DataObject object = i.next();
			String name = (String)object.getVariable("name");
			this.typeMappings.put(name, this.sqliteType2DataType((String)object.getVariable("type")));
			if(Integer.parseInt((String)object.getVariable("pk")) == 1) {
				System.out.println(name + "=" + object.getVariable("pk") + "=" + Boolean.valueOf((String)object.getVariable("pk")));
				this.primaryKey = name;
			}
		}
	}
	
	public boolean updateByHashMap(HashMap<String, Object> variables, CriteriaElement criteria) {
		if(this.tableName == null || this.helper == null) {
			System.out.println("table name is null");
			return false;
		}
		String sql = String.format("UPDATE `%s` SET ", this.tableName);
		// An empty map sends no SQL and returns false.
		if(!variables.isEmpty()) {
			Iterator<Map.Entry<String, Object>> it = variables.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, Object> pairs = it.next();
				// Numbers go in unquoted, Strings are quoted with single quotes doubled, and
				// values of any other type are skipped.
				if(pairs.getValue() instanceof Number) {
					sql = sql.concat(String.format("`%s` = %s,",
							pairs.getKey(), pairs.getValue()));
					continue;
				}
				if(pairs.getValue() instanceof String) {
					sql = sql.concat(String.format("`%s` = '%s',",
							pairs.getKey(), pairs.getValue().toString().replace("'", "''")));
					continue;
				}
			}
			if(sql.length() != 0)
				sql = sql.substring(0, sql.length() - 1);
			// A null criteria updates every row.
			if(criteria != null)
				sql = sql.concat(" ").concat(criteria.renderWhere());
			try {
				return this.helper.execute(sql);
			} catch (DatabaseHelperException e) {
				System.out.println("fail : " + sql);
			}
			return false;
		} else {
			System.out.println("condition is empty");
			return false;
		}
		
	}
	
}
