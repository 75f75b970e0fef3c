// Stand-in for the FET licensing library (a licence server): the obfuscator holds nothing here.
package net.fet.android.licensing;

public class AESObfuscator implements Obfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
