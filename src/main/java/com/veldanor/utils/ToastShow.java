/*
 * Posts a toast request to the main looper, so a caller on any thread can show a string resource
 * through ESportApp.self.
 */
package com.veldanor.utils;

import android.os.Handler;
import android.os.Looper;

import com.veldanor.ESportApp;

public class ToastShow {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void show(final int resId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ESportApp.self.showToast(resId);
            }
        });
    }
}
