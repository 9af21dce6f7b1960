/*
 * Writes a message at error level to the Android log.
 */
package com.welratro.dao.util;

import android.util.Log;

public class LogUtil {

    public void logE(String tag, String msg) {
        Log.e(tag, msg);
    }
}
