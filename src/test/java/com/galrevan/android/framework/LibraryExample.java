package com.galrevan.android.framework;

import android.os.Environment;

import com.galrevan.android.framework.database.Criteria;
import com.galrevan.android.framework.database.DatabaseHandler;
import com.galrevan.android.framework.dataobject.DataObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The library's start (README): reads FMConfig.ini, lists the registered handlers and queries the
 * sample database. Run: mvn test -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    @Test
    public void run() {
        // The host's part: external storage is mounted, where the database is deployed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        System.out.println("design width: " + Configure.instance().getString("ui.design.width"));
        System.out.println("handlers: " + Commander.instance().allHandlerName());
        DatabaseHandler stops = (DatabaseHandler) Commander.instance().handlerWithName("fm.database.sample");
        stops.setTableName("stop");
        for (DataObject stop : stops.getDataByCriteria(new Criteria("line", 12))) {
            System.out.println("stop " + stop.getVariable("id") + ": " + stop.getVariable("name"));
        }
    }
}
