// Stand-in for the Android Market licensing library (a licence server): the obfuscator holds nothing here.
package com.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
