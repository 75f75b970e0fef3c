package com.galrevan.android.framework.database;

import com.galrevan.android.framework.IFMHandler;
import com.galrevan.android.framework.IHandlerGenerator;
import com.galrevan.android.framework.dataobject.DataObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Turns one "database.N" config group (db, helper, path, save) into a DatabaseHandler identified
 * as "fm.database." + db.
 */
public class DatabaseHandlerGenerator implements IHandlerGenerator {
	public ArrayList<IFMHandler> generator(HashMap<String, String> options) {
		ArrayList<IFMHandler> handlers = new ArrayList<IFMHandler>();
		// A gap in the group numbers comes as an empty map and configures nothing.
		if (options == null || options.isEmpty())
			return handlers;
		DataObject config = new DataObject();
		config.initVariables(new HashMap<String, Object>(options));
		DatabaseHandler handler = new DatabaseHandler(config);
		handler.setIdentify("fm.database." + options.get("db"));
		handlers.add(handler);
		return handlers;
	}
}
