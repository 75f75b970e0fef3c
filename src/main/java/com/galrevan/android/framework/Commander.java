/*
 * Builds a registry of handlers, keyed by each handler's identify, when the shared instance is
 * created. It reads every "database" group from Configure, loads a generator class for each by
 * reflection, and then does the same for "request". handlerWithName gives out a fresh copy of
 * renewable handlers and the stored object otherwise. reload passes the call on to each stored
 * handler.
 */
package com.galrevan.android.framework;

import com.galrevan.android.framework.utility.Functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Commander {
    public HashMap<String, IFMHandler> handlers;
    /**
     * Built when the class is first loaded, so Configure is read and every generator is loaded at
     * that point.
     */
    public static Commander instance = new Commander();
    static public Commander instance() {
        return instance;
    }

    public Commander() {
        handlers = new HashMap<String, IFMHandler>();

        /// find database handlers
        {
            String database = "database";
            ArrayList<HashMap<String, String>> configs = Configure.instance().getList(database);
            if (configs != null && configs.size() > 0) {
                for (HashMap<String, String> config : configs) {
                    // Each config map may carry a "package" entry that picks where the handler
                    // classes are looked up.
                    addHandler(database, config);
                }
            }
        }


        // "request" has no options, so its package is derived from this one, giving
        // com.galrevan.android.framework.request.
        addHandler("request", null);
    }

    public void addHandler(String name, HashMap<String, String> options) {
        String className = null;
        String packageName = null;
        if (options != null && options.get("package") != null) {
            packageName = options.get("package");
        } else {
            // With no "package" option, for example name "database", this gives
            // com.galrevan.android.framework.database.
            packageName = Commander.class.getPackage().getName() + "." + name;
        }
        className = packageName + "." + name;
        if (!Functions.classExists(className)) {
            // If the class named after the handler is absent, the fallback capitalises the first
            // letter, so "request" looks for RequestHandlerGenerator in the same package.
            String generatorName = name.substring(0, 1).toUpperCase() + name.substring(1) + "HandlerGenerator";
            className = packageName + "." + generatorName;
            if (!Functions.classExists(className)) {
                System.out.println("handler " + className + " not exists");
                return;
            }
        }
        try {
            Class<?> generatorClass = Class.forName(className);
            IHandlerGenerator generator = (IHandlerGenerator) generatorClass.newInstance();
            for (IFMHandler handler : generator.generator(options)) {
                // Handlers with the same identify overwrite earlier ones, so the last one
                // generated wins.
                handlers.put(handler.getIdentify(), handler);
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        catch (InstantiationException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
    public ArrayList<String> allHandlerName() {
        Set<String> keys = handlers.keySet();
        return new ArrayList<String>(keys);
    }

    public IFMHandler handlerWithName(String name) {
        IFMHandler handler = handlers.get(name);
        if (handler == null) {
            System.out.println("handler not found, name = " + name);
            return null;
        }
        if (handler.renewable()) {
            // The copy comes from IFMHandler.newInstance, which builds a new object through the
            // no-arg constructor, so it starts with identify null and may be null itself if
            // reflection fails.
            handler = (IFMHandler) handler.newInstance();
        } else {
            // Non-renewable handlers are shared: every caller gets the same stored object.
            handler = handlers.get(name);
        }
        return handler;
    }

    public void reload() {
        Set<String> keys = handlers.keySet();
        for (Iterator<String> it = keys.iterator();it.hasNext(); ) {
            String key = it.next();
            IFMHandler handler = handlers.get(key);
            // Each handler's boolean result is ignored.
            handler.reload();
        }
    }
}
