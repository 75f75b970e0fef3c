// Stand-in for Samsung Zirconia (a licence server): listener of the check.
package com.samsung.zirconia;

public interface LicenseCheckListener {
    void licenseCheckedAsValid();

    void licenseCheckedAsInvalid();
}
