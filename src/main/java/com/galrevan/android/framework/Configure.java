/*
 * Loads key/value settings once from a properties resource on the classpath when the shared
 * instance is created. get returns either a plain value or the run of numbered values "key.1",
 * "key.2" and so on. getList groups "key.N.sub" entries into one map per N. getString is a direct
 * lookup.
 */
package com.galrevan.android.framework;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class Configure {
    /**
     * The leading slash makes getResourceAsStream resolve the path from the classpath root.
     */
    static public final String CONFIGURE_FILE_NAME = "/assets/FMConfig.ini";
    static public Configure instance = new Configure();
    public Properties properties;

    public static Configure instance()
    {
        return instance;
    }

    public Configure() {
        properties = null;
        try (InputStream is = Configure.class.getResourceAsStream(CONFIGURE_FILE_NAME)) {
            this.properties = new Properties();
            // A missing resource gives a null stream; try-with-resources skips closing a null
            // resource, so the properties are simply left empty.
            if (is != null) {
                this.properties.load(is);
            }
        }
        catch (IOException e) {
            // On a missing file or a read failure properties stays an empty object, so every
            // lookup returns null.
            System.out.println("Configuration error: " + e.getMessage());
        }
    }

    public Object get(String key)
    {
        // An exact key takes precedence over any numbered variants.
        String ret = this.properties.getProperty(key);
        if (ret != null) {
            return ret;
        }
        ArrayList<String> array = new ArrayList<String>();
        int i = 1;
        // Collection stops at the first missing index: with "host.1", "host.2" and "host.4" set,
        // the result is the values of host.1 and host.2 only.
        while (true) {
            String indexedKey = String.format("%s.%d", key, i);
            String keyValue = this.properties.getProperty(indexedKey);
            if (keyValue == null) {
                break;
            }
            array.add(keyValue);
            i++;
        }
        if (array.size() == 0) {
            return null;
        }
        return array;
    }

    public ArrayList<HashMap<String, String>> getList(String key) {
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

        {
            ArrayList<String> keyList = new ArrayList<String>();
            ArrayList<Object> allKeys = new ArrayList<Object>(this.properties.keySet());
            for (Object keyObject : allKeys) {
                String tmpKey = keyObject.toString();
                if (tmpKey.length() < key.length()) {
                    continue;
                }
                // A cheap prefix check runs before the regex test.
                String subTmpKey = tmpKey.substring(0, key.length());
                // Only "key.N.sub" keys with N from 1 are grouped; each is taken at its index.
                if (subTmpKey.equals(key) && tmpKey.matches(String.format("^%s\\.[1-9]\\d*\\..+", key))) {
                    keyList.add(tmpKey);
                }
            }

            // Groups are built by index until no matching keys remain. For example,
            // database.1.name=a, database.1.user=u and database.2.name=b give [{name=a, user=u},
            // {name=b}]. If an index is skipped, such as only database.2.x being set, index 1 adds
            // an empty map first.
            int index = 1;
            while (keyList.size() != 0) {
                String pattern = String.format("^%s\\.%d\\..+", key, index);
                String needRemove = String.format("%s.%d.", key, index);
                HashMap<String, String> keyValue = new HashMap<String, String>();
                ArrayList<String> removeKeys = new ArrayList<String>();
                for (String hasKey : keyList) {
                    if (hasKey.matches(pattern)) {
                        // Stripping the "key.N." prefix leaves the sub-key, such as "name".
                        String storeKey = hasKey.replace(needRemove, new String());
                        keyValue.put(storeKey, this.properties.getProperty(hasKey));
                        removeKeys.add(hasKey);
                    }
                }
                for (String hasKey : removeKeys) {
                    // Matched keys are removed so the list shrinks and the while loop ends.
                    keyList.remove(hasKey);
                }
                // Each group is written to the Android log at error level under the tag
                // "keyValue".
                Log.e("keyValue", keyValue.toString());
                result.add(keyValue);
                index++;
            }
        }


        // Returns null rather than an empty list when nothing matched; Commander checks for this.
        if (result.size() <= 0) {
            return null;
        }
        return result;
    }

    public String getString(String key) {
        return this.properties.getProperty(key);
    }
}
