// Stand-in for the FET licensing library (a licence server): it always refuses, as with no store client.
package net.fet.android.licensing;

import android.content.Context;

public class LicenseChecker {
    public LicenseChecker(Context context, Obfuscator obfuscator) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(LicenseCheckerCallback.DontAllowReason.MISSING_MARKET_CLIENT, new AcquireLicenseHelper());
    }

    public void onDestroy() {
    }
}
