/*
 * Keeps the application context in a static field when the application is created, so code without
 * a Context can fetch it through getAppContext.
 */
package com.garnovo.idso1070.models;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {
    /**
     * Returns null until onCreate has assigned the field.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
