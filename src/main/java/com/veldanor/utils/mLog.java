/*
 * Forwards a message to Logcat only in debug builds.
 */
package com.veldanor.utils;

import android.util.Log;

import com.veldanor.BuildConfig;

public class mLog {
    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG)
            Log.d(tag, msg);
    }
}
