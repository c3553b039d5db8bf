// Stand-in for Firebase Instance ID (the versions holding it are not served by any registry and
// the push service can't be reached): the token is one generated id per process, the same on
// every call.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        // Never null here, unlike Firebase's getToken, which gives null until a token exists.
        return token;
    }
}
