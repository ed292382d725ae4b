package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id: getToken() gives a token made once per process (from a
 * random UUID) in place of the one Firebase's servers would issue.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = "standin-" + UUID.randomUUID().toString().replace("-", "");

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
