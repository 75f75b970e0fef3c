// Stand-in for Firebase Performance's FirebasePerfUrlConnection (not served): instrument hands back the connection.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) throws java.io.IOException {
        return connection;
    }
}
