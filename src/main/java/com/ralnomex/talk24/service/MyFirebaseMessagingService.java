package com.ralnomex.talk24.service;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/*
 * Hands the "body" of each received push message to the open screens as the c.notify broadcast
 * that CoreActivity listens to.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String body = remoteMessage.getData().get("body");
        if (body != null) {
            sendBroadcast(new Intent("c.notify").putExtra("body", body));
        }
    }
}
