// Stand-in for the FET licensing library (a licence server): callback of the checker.
package net.fet.android.licensing;

public interface LicenseCheckerCallback {
    void allow();

    void dontAllow(DontAllowReason reason, AcquireLicenseHelper helper);

    enum DontAllowReason { MISSING_MARKET_CLIENT, NO_LICENSE }
}
