/*
 * Starts the stub API server if needed, resets app statics and walks the launcher path from Init
 * to Main under Robolectric. waitFor and idleFor both drive the paused main looper: waitFor in
 * real time while network threads reply, idleFor in simulated time for delays such as the splash.
 * Tests call startInit or launch first, then use tap, pull and the list checks on the Main they
 * get back.
 */
package com.veldanor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import com.veldanor.httphandler.InitHandler;
import com.veldanor.ui.activity.Init;
import com.veldanor.ui.activity.Main;
import com.veldanor.utils.Constant;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app from its launcher start against the stub API server, which it starts when nothing
 * answers on port 80 and stops when the JVM ends.
 */
public class AppStart {
    private static Process server;
    /** The last Main that main() built, for tests that close it. */
    public static ActivityController<Main> mainController;

    /**
     * Synchronized so concurrent callers start at most one server process. It polls port 80 up to
     * 100 times at 100 ms, about 10 s, and returns even if the server never answers.
     */
    static synchronized void ensureServer() throws Exception {
        if (answers())
            return;
        server = new ProcessBuilder("python3", "stubs/server/server.py").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 100 && !answers(); i++)
            Thread.sleep(100);
    }

    private static boolean answers() {
        try (Socket s = new Socket("127.0.0.1", 80)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds, for up to 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 400 rounds with a 50 ms sleep give the 20 s. Idling before each check runs any replies
        // that background threads have posted to the main thread.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Every item of the list has a laid-out row, none cut off below a one-row height. */
    public static void assertAllRowsLaidOut(AdapterView<?> list) {
        idleFor(100);
        assertEquals(list.getAdapter().getCount(), list.getChildCount());
    }

    /** A user's tap on the list's item at position. */
    public static void tap(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        idleFor(100);
    }

    /** A drag on Main's pull-to-refresh view: dy > 0 pulls down at its top, dy < 0 up at its bottom. */
    public static void pull(Main main, int dy) {
        PullToRefreshScrollView ptr = main.findViewById(R.id.pull_refresh_scrollview);
        idleFor(100); // the page is laid out, as a user sees it before the pull
        // Scrolls to the end the drag starts from: the bottom for an upward drag, the top for a
        // downward one.
        ptr.getRefreshableView().scrollTo(0, dy < 0 ? Integer.MAX_VALUE : 0);
        // Starts at y 320 for an upward drag and at 20 for a downward one, then moves by half of
        // dy after DOWN and MOVE. With dy -300 the events land at 320, 170 and 20.
        int y = dy < 0 ? 320 : 20;
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
            y += action == MotionEvent.ACTION_UP ? 0 : dy / 2;
        }
    }

    /** The launcher's part: Init, the tab data it asks for, its 3 s splash, then Init's Main. */
    public static Init startInit() throws Exception {
        ensureServer();
        // Resets the statics that Init and Main read, so each launch starts logged out on the
        // first tab and outside edit mode.
        ESportApp.login = false;
        ESportApp.NickName = "";
        Main.mMainTab = R.id.radio_button0;
        Main.editMode = false;
        InitHandler.status = Constant.REQUEST_STATUS.NOT_YET;
        Init init = Robolectric.buildActivity(Init.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Waits for the tab request to finish either way; the 3 s of simulated time then covers
        // the splash delay before Init starts Main.
        waitFor(() -> InitHandler.status != Constant.REQUEST_STATUS.NOT_YET);
        idleFor(3000);
        return init;
    }

    public static Main launch() throws Exception {
        return main(startInit());
    }

    /** Builds the Main that Init started. */
    public static Main main(Init init) {
        // Takes Init's pending intent and keeps the controller so that tests can drive Main's
        // lifecycle.
        Intent next = shadowOf(init).getNextStartedActivity();
        mainController = Robolectric.buildActivity(Main.class, next).setup();
        idleFor(100);
        return mainController.get();
    }
}
