/*
 * Stand-in for the WiFi module maker's WiFi helper, which can't be had here. It asks Android's
 * ConnectivityManager for the WiFi network's state.
 */
package com.mxchip.wifiman;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class EasyLinkWifiManager {
    private final Context context;

    public EasyLinkWifiManager(Context context) {
        this.context = context;
    }

    public boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }
}
