// Stand-in for the FET licensing library (a licence server).
package net.fet.android.licensing;

public interface Obfuscator {
}
