// Stand-in for Samsung Zirconia (a licence server): the check always answers invalid.
package com.samsung.zirconia;

import android.app.Activity;

public class Zirconia {
    private LicenseCheckListener listener;

    public Zirconia(Activity activity) {
    }

    public void doVariablesTest() {
    }

    public void setLicenseCheckListener(LicenseCheckListener listener) {
        this.listener = listener;
    }

    public void checkLicense(boolean checkOnline, boolean useCache) {
        listener.licenseCheckedAsInvalid();
    }
}
