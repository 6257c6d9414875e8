/*
 * Stand-in for the WiFi module maker's mDNS library, which can't be had here: the callback that
 * JmdnsAPI calls with the services it finds.
 */
package com.mxchip.jmdns;

import org.json.JSONArray;

public interface JmdnsListener {
    /**
     * @param jsonArray objects with the found device's "deviceIP" and "devicePort"
     */
    void onJmdnsFind(JSONArray jsonArray);
}
