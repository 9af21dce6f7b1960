/*
 * Keeps the application context in a static field so that static helpers without a Context, such
 * as replaceUrl, can use it.
 */
package com.welratro.dao;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    public static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }
}
