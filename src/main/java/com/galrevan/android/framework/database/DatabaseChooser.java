/*
 * Keeps one process-wide cache of IDatabaseHelper objects keyed by the data object's "db"
 * variable. On a cache miss it builds a class name in this package from the "helper" variable. It
 * then deploys the bundled database through DatabaseDeployer.deploy using "path" and "save", and
 * constructs the helper reflectively with the resulting file path. Any caught failure returns null
 * and caches nothing, so the next call tries again.
 */
package com.galrevan.android.framework.database;

import com.galrevan.android.framework.dataobject.DataObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class DatabaseChooser {
	
	/**
	 * Keyed only by db name, so a later request with the same db but a different path or helper
	 * gets the first helper.
	 */
	public HashMap<String, IDatabaseHelper> helpers = new HashMap<String, IDatabaseHelper>();
	public static DatabaseChooser instance = new DatabaseChooser();
	
	private boolean classExists(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {}
		return false;
	}
	
	public static DatabaseChooser instance() {
		return instance;
	}
	
	public IDatabaseHelper helperWithName(DataObject dataObject) {
		String dbName = (String)dataObject.getVariable("db");
		String path = (String)dataObject.getVariable("path");
		String save = (String)dataObject.getVariable("save");
		String helper = (String)dataObject.getVariable("helper");
		
		IDatabaseHelper helperObject = this.helpers.get(dbName);
		if(helperObject != null)
			return helperObject;
		
		try {
			// The capitalised name plus Helper is tried first, then the bare name; e.g. helper
			// "sqlite" looks for SqliteHelper, then Sqlite, in this package.
			String className = String.format("%s.%sHelper", this.getClass().getPackage().getName(), 
					helper.substring(0,1).toUpperCase() + helper.substring(1));
			boolean exists = this.classExists(className);
			if(!exists) {
				className = String.format("%s.%s", this.getClass().getPackage().getName(), 
						helper.substring(0,1).toUpperCase() + helper.substring(1));
				exists = this.classExists(className);
				if(!exists)
					throw new ClassNotFoundException("helper class not instanceof IDatabaseHelper");
			}
			
			// The file is deployed before instantiation, so a class without a String constructor
			// still leaves the copy on disk.
			String saveFile = DatabaseDeployer.deploy(path, save);
			Class<?> clazz = Class.forName(className);
			Object instanceObject = clazz.getDeclaredConstructor(String.class).newInstance(saveFile);
			if(!(instanceObject instanceof IDatabaseHelper))
				throw new ClassNotFoundException("helper class not instanceof IDatabaseHelper");
			this.helpers.put(dbName, (IDatabaseHelper)instanceObject);
		} catch (ClassNotFoundException e) {
			System.out.println(e.getMessage());
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		} catch (InstantiationException e) {
			System.out.println(e.getMessage());
			return null;
		} catch (IllegalAccessException e) {
			System.out.println(e.getMessage());
			return null;
		} catch (InvocationTargetException e) {
			return null;
		} catch (NoSuchMethodException e) {
			return null;
		} catch (DatabaseDeployerException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		
		return this.helpers.get(dbName);
	}

}
