/*
 * Receives the raw Volley NetworkResponse before its body is parsed.
 */
package com.ralnomex.talk24.util.volleyHelper;

import com.android.volley.NetworkResponse;

public interface ResponseCallback {
    void onNetworkResponseReceived(NetworkResponse response);
}
