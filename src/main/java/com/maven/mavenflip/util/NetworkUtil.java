/*
 * Maps the active network reported by ConnectivityManager onto the class's own three int
 * constants, so callers compare against TYPE_WIFI, TYPE_MOBILE or TYPE_NOT_CONNECTED rather than
 * the platform's network types.
 */
package com.maven.mavenflip.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of connection the device is on: 1 Wi-Fi, 2 mobile, 0 none.
 */
public class NetworkUtil {

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that exists but is not connected, or one of any other type such as Ethernet,
        // falls through to TYPE_NOT_CONNECTED.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }
}
