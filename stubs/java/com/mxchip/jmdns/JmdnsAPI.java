/*
 * Stand-in for the WiFi module maker's mDNS library, which can't be had here. It hands the browse
 * on to org.jmdns:jmdns. The interface it binds is jmdns's own setting, the system property
 * net.mdns.interface; without it jmdns picks the host's address.
 */
package com.mxchip.jmdns;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.Inet4Address;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class JmdnsAPI {
    private static final String TAG = "JmdnsAPI";
    private volatile JmDNS jmdns;
    private volatile boolean running;

    public JmdnsAPI(Context context) {
    }

    /**
     * Browses the service type on a thread of its own and calls the listener once for each
     * resolved service that has an IPv4 address and a port.
     */
    public void startMdnsService(final String type, final JmdnsListener listener) {
        running = true;
        new Thread("mDNS browse") {
            @Override
            public void run() {
                try {
                    JmDNS dns = JmDNS.create();
                    jmdns = dns;
                    if (!running) {
                        dns.close();
                        return;
                    }
                    dns.addServiceListener(type, new ServiceListener() {
                        @Override
                        public void serviceAdded(ServiceEvent event) {
                            event.getDNS().requestServiceInfo(event.getType(), event.getName());
                        }

                        @Override
                        public void serviceRemoved(ServiceEvent event) {
                        }

                        @Override
                        public void serviceResolved(ServiceEvent event) {
                            Inet4Address[] addresses = event.getInfo().getInet4Addresses();
                            int port = event.getInfo().getPort();
                            if (!running || addresses.length == 0 || port == 0) {
                                return;
                            }
                            try {
                                JSONObject device = new JSONObject();
                                device.put("deviceIP", addresses[0].getHostAddress());
                                device.put("devicePort", String.valueOf(port));
                                listener.onJmdnsFind(new JSONArray().put(device));
                            } catch (JSONException e) {
                                Log.e(TAG, "JSONException", e);
                            }
                        }
                    });
                } catch (IOException e) {
                    Log.e(TAG, "mDNS browse failed", e);
                }
            }
        }.start();
    }

    /**
     * Ends the browse; the closing runs on a thread of its own, so the caller is not held up.
     */
    public void stopMdnsService() {
        running = false;
        final JmDNS dns = jmdns;
        if (dns == null) {
            return;
        }
        new Thread("mDNS close") {
            @Override
            public void run() {
                try {
                    dns.close();
                } catch (IOException e) {
                    Log.e(TAG, "mDNS close failed", e);
                }
            }
        }.start();
    }
}
