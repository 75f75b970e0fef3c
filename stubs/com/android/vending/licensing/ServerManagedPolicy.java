// Stand-in for the Android Market licensing library (a licence server): the policy holds nothing here.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
