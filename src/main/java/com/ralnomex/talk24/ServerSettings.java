/*
 * Holds one user id field and a listener interface with error and success callbacks; call does
 * nothing.
 */
package com.ralnomex.talk24;

public class ServerSettings {
    private String userID;

    public ServerSettings(Settings settings) {
        this.userID = this.userID;
    }

    public void call() {
    }

    public interface onResultListener {
        void onError();

        void onSuccess();
    }
}
