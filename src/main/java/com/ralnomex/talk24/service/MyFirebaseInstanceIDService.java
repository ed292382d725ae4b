/*
 * Subclasses Firebase's instance-id service with a token-refresh callback that does nothing.
 */
package com.ralnomex.talk24.service;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class  MyFirebaseInstanceIDService  extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
    }


}
