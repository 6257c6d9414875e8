/*
 * Broadcast receiver that reads the "msg" string extra of each delivered intent into a local and
 * takes no further action.
 */
package com.garnovo.idso1070.models.Converter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra("msg");
    }
}
