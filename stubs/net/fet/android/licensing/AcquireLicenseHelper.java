// Stand-in for the FET licensing library (a licence server): there is no store client to help here.
package net.fet.android.licensing;

import android.app.Activity;

public class AcquireLicenseHelper {
    public void helpAcquire(Activity activity, String broadcastAction) {
    }
}
