/*
 * Splash screen. It starts the init data request when a network is available and stores the screen
 * metrics and size ratios in Constant.Config. Three seconds after creation, a message to MyHandler
 * opens Main and finishes this activity. If the splash is destroyed first, onDestroy removes that
 * message so Main never opens.
 */
package com.veldanor.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.veldanor.R;
import com.veldanor.httphandler.InitHandler;
import com.veldanor.utils.CommonUtils;
import com.veldanor.utils.Constant;
import com.veldanor.utils.mLog;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class Init extends Activity {
    private static final String TAG = Init.class.getSimpleName();

    private MyHandler mMyHandler;

    /**
     * Runs on the main thread's looper and handles only message 0, which onCreate posts with a
     * delay.
     */
    static class MyHandler extends Handler {

        /**
         * The activity that gets replaced by Main when message 0 arrives.
         */
        Init mActivity;

        MyHandler(Init activity) {
            WeakReference<Init> ref = new WeakReference<Init>(activity);
            mActivity = ref.get();
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 停留3秒后进入主界面
                    mActivity.startActivity(new Intent(mActivity, Main.class));
                    mActivity.finish();
                    break;

                default:
                    break;
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLog.d(TAG, "onDestroy");
        mMyHandler.removeMessages(0); // a splash left early opens no Main
        mMyHandler = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLog.d(TAG, "onCreate");
        mMyHandler = new MyHandler(Init.this);
        setContentView(R.layout.activity_init);

        // start init data request.
        InitHandler.getInstance();
        // With no network, no request is made, but the splash still moves on to Main after three
        // seconds.
        if (CommonUtils.getInstance().isNetworkAvailable())
            InitHandler.getInstance().request();

        // The delay is 3000 ms. The metrics below are stored right after this call, well before
        // the message can run.
        mMyHandler.sendEmptyMessageDelayed(0, 3000);

        // get screen size
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Raw density values, such as 2.0 and 320 for a 320 dpi screen, stored for other code to
        // scale with.
        Constant.Config.DISPLAY_DENSITY = dm.density;
        Constant.Config.DISPLAY_DENSITYDPI = dm.densityDpi;
        Constant.Config.DISPLAY_WIDTH = dm.widthPixels;
        Constant.Config.DISPLAY_HEIGHT = dm.heightPixels;

        // Screen ratios against a 480x800 baseline, rounded to two decimals. For example, a width
        // of 720 gives 1.50 and a height of 1080 gives 1.35. Locale.US keeps the decimal point
        // that Float.valueOf reads.
        Constant.Config.DISPLAY_WIDTH_RATION = Float.valueOf(String.format(Locale.US, "%.2f",
                Constant.Config.DISPLAY_WIDTH / 480.0f));
        Constant.Config.DISPLAY_HEIGHT_RATION = Float.valueOf(String.format(Locale.US, "%.2f",
                (Constant.Config.DISPLAY_HEIGHT / 800.0f)));

        mLog.d(TAG, "density : " + dm.density + " - densityDpi : " + dm.densityDpi);
        mLog.d(TAG, "DISPLAY_WIDTH : " + Constant.Config.DISPLAY_WIDTH
                + " - Config.DISPLAY_HEIGHT : " + Constant.Config.DISPLAY_HEIGHT);

    }
}
