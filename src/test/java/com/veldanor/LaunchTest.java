/*
 * Checks the launcher screen. Init must store the four tab lists, set the screen metrics and open
 * Main at exactly 3 s, and a splash left early must open nothing. The TEST screen must log the
 * length of a merged list.
 */
package com.veldanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.veldanor.httphandler.InitHandler;
import com.veldanor.ui.activity.Init;
import com.veldanor.ui.activity.Main;
import com.veldanor.ui.activity.TEST;
import com.veldanor.utils.Constant;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void initKeepsTheTabDataAndOpensMainAfterThreeSeconds() throws Exception {
        AppStart.ensureServer();
        InitHandler.status = Constant.REQUEST_STATUS.NOT_YET;
        Init init = Robolectric.buildActivity(Init.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        AppStart.waitFor(() -> InitHandler.status == Constant.REQUEST_STATUS.SUCCESS);
        // INIT_DATA holds the tab reply as JSON, with a key for each of the four tabs.
        JSONObject tabs = new JSONObject(ESportApp.sp.getString("INIT_DATA", ""));
        assertTrue(tabs.has("zixun") && tabs.has("video") && tabs.has("saishi") && tabs.has("huabian"));
        assertTrue(Constant.Config.DISPLAY_WIDTH > 0 && Constant.Config.DISPLAY_WIDTH_RATION > 0);

        // At 2.9 s no Main has started yet; the next 100 ms crosses the 3 s mark and Init
        // finishes.
        AppStart.idleFor(2900);
        assertEquals(null, shadowOf(init).getNextStartedActivity());
        AppStart.idleFor(100);
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(init.isFinishing());
    }

    @Test
    public void splashUnderACommaLocaleLeftEarlyOpensNoMain() throws Exception {
        AppStart.ensureServer();
        InitHandler.status = Constant.REQUEST_STATUS.NOT_YET;
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // formats 0.67 as "0,67"
        try {
            ActivityController<Init> splash = Robolectric.buildActivity(Init.class, new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)).setup();
            // The ratio must be the width over 480 within 0.005, even where the default locale
            // writes a comma as the decimal separator.
            assertEquals(Constant.Config.DISPLAY_WIDTH / 480f, Constant.Config.DISPLAY_WIDTH_RATION, 0.005f);
            // Back and destroy come before the reply and before the 3 s, so the later idling must
            // start no Main.
            splash.get().onBackPressed();
            splash.pause().stop().destroy();
            AppStart.waitFor(() -> InitHandler.status != Constant.REQUEST_STATUS.NOT_YET);
            AppStart.idleFor(3000);
            assertNull(shadowOf(splash.get()).getNextStartedActivity());
        } finally {
            // Restores the default locale so that later tests format numbers as before.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void testScreenLogsTheMergedLength() throws Exception {
        // Clears earlier logs so that index 0 holds the TEST screen's first log under its tag.
        ShadowLog.clear();
        Robolectric.buildActivity(TEST.class).setup();
        // page 2: the cached codes 2 and 3 stay first, only the new code 4 is added
        assertEquals("3", ShadowLog.getLogsForTag("TEST").get(0).msg);
    }
}
