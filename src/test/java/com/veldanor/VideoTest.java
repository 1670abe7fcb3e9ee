/*
 * Robolectric tests of Main's video tab. Each test launches the app through AppStart, drives it by
 * clicks, taps and touches, and checks grid adapters, the VIDEO_SETTINGS and FOCUSED preferences,
 * dialogs, started intents and files in the downloads folder. Results that arrive later are polled
 * with AppStart.waitFor. holdNetwork installs a process-wide ResponseCache that stalls every .mp4
 * fetch on a latch. letGo runs after every test: it removes that cache, opens the latch and waits
 * for the stalled threads to end, so no download carries over into the next test.
 */
package com.veldanor;

import static com.veldanor.AppStart.waitFor;
import static java.util.stream.Collectors.joining;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Environment;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.veldanor.dynamicgrid.DynamicGridView;
import com.veldanor.httphandler.InitHandler;
import com.veldanor.ui.activity.*;

import java.io.File;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.IntStream;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The video tab, channel settings, all streamers, the video dialog, My downloads and the players. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Base of the URLs the tests expect Main to start players and downloads with.
     */
    private static final String HOST = "http://api.esports.example";
    /**
     * File name that the first video's download gets; the tests expect it to hold 40000 bytes.
     */
    private static final String CLIP201 = "clip201_40000.mp4";
    /**
     * The Main under test; videoTab or the test itself sets it, and every helper reads views from
     * it.
     */
    private Main m;
    // holdNetwork() stalls each .mp4 fetch at its connect until letGo(): downloads stay under way
    private final CountDownLatch network = new CountDownLatch(1);
    /**
     * Each stalled .mp4 lookup adds its thread, and adds it again on a second lookup, since
     * List.add always returns true; tests count the entries to know how many fetches are stalled.
     */
    private final List<Thread> held = new CopyOnWriteArrayList<>();

    @Test
    public void videoTabShowsChannelsAndZones() throws Exception {
        videoTab();
        // The first page holds 12 videos; the pull up below adds a page of 3, making 15.
        assertEquals(12, grid().getCount());
        AppStart.assertAllRowsLaidOut(grid());
        assertEquals("主播小蓝,主播阿绿,主播大黄,选手雷霆,选手猎鹰", settings());
        // The nav bar's buttons follow the saved channel order one for one.
        assertEquals(settings(), nav());
        AppStart.pull(m, -300); // a pull up gets the next page
        waitFor(() -> grid().getCount() == 15);

        ((RadioGroup) m.findViewById(R.id.nav_ration)).getChildAt(1).performClick();
        // The second nav button opens a streamer zone; a first video with code 233 shows that the
        // new list has loaded.
        waitFor(() -> "233".equals(item(grid(), 0).get("code")));
        assertEquals("主播阿绿专区", text(m.findViewById(R.id.zhubo_name)));
        click(R.id.btn_focus);
        // Focusing saves the zone's id in the FOCUSED set and swaps the two focus buttons;
        // cancelling empties the set and swaps them back.
        assertEquals("[12]", ESportApp.sp.getStringSet("FOCUSED", null).toString());
        assertTrue(shown(R.id.btn_focus_cancel) && !shown(R.id.btn_focus));
        click(R.id.btn_focus_cancel);
        assertEquals("[]", ESportApp.sp.getStringSet("FOCUSED", null).toString());
        assertTrue(shown(R.id.btn_focus) && !shown(R.id.btn_focus_cancel));

        Dialog dialog = open(0);
        assertTrue(dialog.isShowing());
        assertEquals("阿绿集锦", text(dialog.findViewById(R.id.dialog_title)));
    }

    @Test
    public void channelSettingsMoveAndReorder() throws Exception {
        videoTab();
        click(R.id.nav_settings_plus);
        DynamicGridView selected = m.findViewById(R.id.selected_grid);
        DynamicGridView unselected = m.findViewById(R.id.unselected_grid);
        assertEquals(5, selected.getCount());
        // Tapping the single unselected channel moves it to the end of the selected list, the
        // saved order and the nav bar.
        AppStart.tap(unselected, 0);
        assertEquals(0, unselected.getCount());
        assertEquals("主播小蓝,主播阿绿,主播大黄,选手雷霆,选手猎鹰,选手烈焰", settings());
        assertEquals(settings(), nav());

        // A press held for a second and then released turns on edit mode in both grids.
        touch(selected, MotionEvent.ACTION_DOWN, 0);
        AppStart.idleFor(1000);
        touch(selected, MotionEvent.ACTION_UP, 0);
        assertTrue(selected.isEditMode() && unselected.isEditMode());
        // In edit mode, a drag from cell 0 onto cell 1 swaps the first two channels, both in the
        // saved order and in the nav bar.
        touch(selected, MotionEvent.ACTION_DOWN, 0);
        touch(selected, MotionEvent.ACTION_MOVE, 1);
        touch(selected, MotionEvent.ACTION_UP, 1);
        assertEquals("主播阿绿,主播小蓝,主播大黄,选手雷霆,选手猎鹰,选手烈焰", settings());
        assertEquals(settings(), nav());
        m.onBackPressed();
        assertFalse(selected.isEditMode() || unselected.isEditMode());
    }

    @Test
    public void allStreamersOpensAChannel() throws Exception {
        videoTab();
        click(R.id.btn_all_zhubo);
        GridView zhubo = m.findViewById(R.id.famouse_zhubo);
        assertEquals("主播小蓝,主播阿绿,主播大黄", names(zhubo));
        assertEquals("选手雷霆,选手猎鹰,选手烈焰", names(m.findViewById(R.id.e_player)));
        // Tapping the second streamer checks its nav button, shows its zone and hides the
        // all-streamers layout.
        AppStart.tap(zhubo, 1);
        RadioGroup nav = m.findViewById(R.id.nav_ration);
        assertEquals("主播阿绿", text(nav.findViewById(nav.getCheckedRadioButtonId())));
        assertEquals("主播阿绿专区", text(m.findViewById(R.id.zhubo_name)));
        assertFalse(shown(R.id.all_zhubo_layout));
    }

    @Test
    public void videoDialogCachesPlaysAndOffersGames() throws Exception {
        videoTab();
        // Caching video 0 switches to the downloads view with its edit button; once the fetch
        // ends, the grid lists the one row and the file holds 40000 bytes.
        press(0, R.id.dialog_btn_cache);
        assertTrue(shown(R.id.video_cache_layout) && shown(R.id.btn_edit));
        waitFor(() -> grid().getCount() == 1);
        assertEquals(40000, file(CLIP201).length());
        assertEquals("决赛精彩集锦", text(row(grid(), 0), R.id.title));
        m.onBackPressed();
        // Caching the same video again only shows a toast; video 4 also only shows a toast, with
        // the toast_download_http text.
        press(0, R.id.dialog_btn_cache);
        assertEquals(m.getString(R.string.toast_already_cached), ShadowToast.getTextOfLatestToast());
        press(4, R.id.dialog_btn_cache);
        assertEquals(m.getString(R.string.toast_download_http), ShadowToast.getTextOfLatestToast());

        // Play uses the local file once the video is cached, the stream URL for video 1, and
        // WEBVideoPlayer with a url extra for video 2.
        press(0, R.id.dialog_btn_play);
        assertEquals("file://" + file(CLIP201), started(VideoPlayer.class).getDataString());
        press(1, R.id.dialog_btn_play);
        assertEquals(HOST + "/live/room202.m3u8", started(VideoPlayer.class).getDataString());
        press(2, R.id.dialog_btn_play);
        assertEquals(HOST + "/page/v203.html", started(WEBVideoPlayer.class).getStringExtra("url"));

        // The dialog's item_01 hands the apk's URL to the system DownloadManager as exactly one
        // request.
        open(0).findViewById(R.id.item_01).performClick();
        DownloadManager system = m.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(system).getRequestCount());
        assertEquals(HOST + "/file/longmai_30000.apk", shadowOf(shadowOf(system).getRequest(0)).getUri().toString());
    }

    @Test
    public void myDownloadsPauseResumePlayDelete() throws Exception {
        videoTab();
        // Both downloads below stall at connect, so they are still under way when the test pauses
        // them.
        holdNetwork();
        press(0, R.id.dialog_btn_cache);
        m.onBackPressed();
        press(5, R.id.dialog_btn_cache);
        click(R.id.radio_going_cache);
        waitFor(() -> grid().getCount() == 2 && paused() == 0 && held.size() == 2);
        // Tapping a running row pauses it; pause-all then pauses the other one.
        AppStart.tap(grid(), 0);
        waitFor(() -> paused() == 1);
        click(R.id.btn_pause_all);
        waitFor(() -> paused() == 2);
        // Once the fetches are released, the paused rows show 0%. Tapping row 0 resumes it until
        // it finishes and leaves the list, and begin-all does the same for the last one.
        letGo();
        waitFor(() -> "0%".equals(text(row(grid(), 0), R.id.percent)));
        AppStart.tap(grid(), 0);
        waitFor(() -> grid().getCount() == 1);
        click(R.id.btn_begin_all);
        waitFor(() -> grid().getCount() == 0);

        // Both finished downloads are listed; 40000 bytes show as 0.04MB.
        click(R.id.radio_over_cache);
        View done = row(grid(), 0);
        assertEquals(2, grid().getCount());
        assertEquals("决赛精彩集锦", text(done, R.id.title));
        assertEquals("0.04MB", text(done, R.id.size));
        assertEquals("100%", text(done, R.id.percent));
        // The thumbnail is set later than the row itself, so the test waits for it.
        waitFor(() -> row(grid(), 0).<ImageView>findViewById(R.id.video_img).getDrawable() != null);
        AppStart.tap(grid(), 0);
        assertEquals("file://" + file(CLIP201), started(VideoPlayer.class).getDataString());

        // Edit mode gives each row a delete button; deleting the first row removes both the row
        // and its file.
        click(R.id.btn_edit);
        assertTrue(shown(row(grid(), 0), R.id.btn_delete));
        row(grid(), 0).findViewById(R.id.btn_delete).performClick();
        waitFor(() -> grid().getCount() == 1);
        assertFalse(file(CLIP201).exists());
    }

    @Test
    public void playersPlayUriOrUrl() throws Exception {
        videoTab();
        press(1, R.id.dialog_btn_play);
        // The intent that Main started is given to a real VideoPlayer, whose VideoView gets the
        // stream URI and starts.
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, started(VideoPlayer.class)).setup().get();
        ShadowVideoView video = shadowOf(player.<VideoView>findViewById(R.id.videoview));
        assertEquals(HOST + "/live/room202.m3u8", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        press(2, R.id.dialog_btn_play);
        WEBVideoPlayer web = Robolectric.buildActivity(WEBVideoPlayer.class, started(WEBVideoPlayer.class)).setup().get();
        assertEquals(HOST + "/page/v203.html", shadowOf(web.<WebView>findViewById(R.id.webview_video)).getLastLoadedUrl());
        // Started without a url extra, WEBVideoPlayer finishes at once.
        assertTrue(Robolectric.buildActivity(WEBVideoPlayer.class).setup().get().isFinishing());
    }

    @Test
    public void tabDataThatComesAfterMainStillGivesTheChannels() throws Exception {
        Init init = AppStart.startInit();
        InitHandler.obj = null; // the splash's request is not back yet when Main starts
        m = AppStart.main(init);
        // Waits until InitHandler.obj is filled again; the tab must then still build the five
        // saved channels plus one unselected channel.
        waitFor(() -> InitHandler.obj != null);
        click(R.id.radio_button1);
        assertEquals("主播小蓝,主播阿绿,主播大黄,选手雷霆,选手猎鹰", settings());
        assertEquals(settings(), nav());
        waitFor(() -> grid().getCount() > 0 && "201".equals(item(grid(), 0).get("code")));
        click(R.id.nav_settings_plus);
        assertEquals(5, m.<GridView>findViewById(R.id.selected_grid).getCount());
        assertEquals(1, m.<GridView>findViewById(R.id.unselected_grid).getCount());
    }

    @Test
    public void emptyVideoIsCachedAndListed() throws Exception {
        videoTab();
        ((RadioGroup) m.findViewById(R.id.nav_ration)).getChildAt(3).performClick();
        // The fourth nav button's zone lists two videos, the second one with code 238.
        waitFor(() -> grid().getCount() == 2 && "238".equals(item(grid(), 1).get("code")));
        press(1, R.id.dialog_btn_cache);
        waitFor(() -> grid().getCount() == 1);
        assertEquals("雷霆空片", text(row(grid(), 0), R.id.title));
        // A zero-length video still caches: its row is listed and its file is empty.
        assertEquals(0, file("clip238_0.mp4").length());
    }

    @Test
    public void cacheButtonShowsForMp4Only() throws Exception {
        videoTab();
        ListView buttons = open(3).findViewById(R.id.btn_list);
        assertEquals(3, buttons.getCount());
        assertEquals("第一局", text(row(buttons, 0), R.id.dialog_btn_play));
        for (int i = 0; i < 3; i++) // MP4, RTS, WEB
            assertEquals(i == 0, shown(row(buttons, i), R.id.dialog_btn_cache));
    }

    @Test
    public void unwritableDownloadFailsPlaysFromNetworkAndRetries() throws Exception {
        videoTab();
        File folder = file("");
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile()); // a file takes the download folder's place
        press(0, R.id.dialog_btn_cache);
        click(R.id.radio_going_cache);
        // With a file in its way, the download fails at once and its row offers play, so paused()
        // counts it.
        waitFor(() -> grid().getCount() == 1 && paused() == 1);
        m.onBackPressed();
        press(0, R.id.dialog_btn_play);
        // Because nothing was cached, play streams the video from HOST's /video/ path.
        assertEquals(HOST + "/video/" + CLIP201, started(VideoPlayer.class).getDataString());

        // Once the file is gone, tapping the failed row retries the download until it finishes
        // with all 40000 bytes.
        assertTrue(folder.delete());
        click(R.id.btn_mycached);
        click(R.id.radio_going_cache);
        AppStart.tap(grid(), 0);
        waitFor(() -> grid().getCount() == 0);
        assertEquals(40000, file(CLIP201).length());
    }

    @Test
    public void clearingADownloadUnderWayLeavesNoFile() throws Exception {
        videoTab();
        holdNetwork();
        press(0, R.id.dialog_btn_cache);
        click(R.id.radio_going_cache);
        // Waits until the fetch has stalled, so the clear hits a download that is under way.
        waitFor(() -> grid().getCount() == 1 && !held.isEmpty());
        click(R.id.btn_clear);
        waitFor(() -> grid().getCount() == 0);
        // The fetch is released only after clearing, so the stopped fetch gets its chance to write
        // before the file check.
        letGo();
        assertFalse("the stopped fetch left a file", file(CLIP201).exists());
    }

    /**
     * Launches Main, opens the video tab and waits until the first page is in with video 201 on
     * top; the tests' positions depend on that list.
     */
    private void videoTab() throws Exception {
        m = AppStart.launch();
        click(R.id.radio_button1);
        waitFor(() -> grid().getCount() > 0 && "201".equals(item(grid(), 0).get("code")));
    }

    /**
     * The downloads views reuse this grid, so grid() reads whichever list is showing: videos,
     * downloads in progress or finished downloads.
     */
    private GridView grid() {
        return m.findViewById(R.id.video_gridview);
    }

    /**
     * The saved channel order, comma-joined; empty when it was never saved.
     */
    private String settings() {
        return ESportApp.sp.getString("VIDEO_SETTINGS", "");
    }

    /**
     * Idles for 100 ms after the click, so its effects show before the caller checks them.
     */
    private void click(int id) {
        m.findViewById(id).performClick();
        AppStart.idleFor(100);
    }

    private boolean shown(int id) {
        return shown(m.getWindow().getDecorView(), id);
    }

    /**
     * Only VISIBLE counts; an id that is not under parent throws NullPointerException rather than
     * giving false.
     */
    private static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    /** The item view the list's adapter binds for position. */
    private static View row(AdapterView<?> list, int position) {
        // Binds a fresh view with no convertView, so it shows the adapter's current data rather
        // than a view on screen.
        return list.getAdapter().getView(position, null, list);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> item(AdapterView<?> list, int position) {
        // An item that is not a Map throws ClassCastException here; a Map with other value types
        // fails only where a value is read as a String.
        return (Map<String, String>) list.getAdapter().getItem(position);
    }

    /** Download rows that offer play (paused or failed) rather than pause. */
    private long paused() {
        // Counts the rows whose btn_play shows: two running rows give 0, and one tapped to pause
        // gives 1.
        return IntStream.range(0, grid().getCount()).filter(i -> shown(row(grid(), i), R.id.btn_play)).count();
    }

    private String nav() {
        RadioGroup nav = m.findViewById(R.id.nav_ration);
        // Joins the nav buttons' labels in order with commas, the same form settings() returns, so
        // the two can be compared directly.
        return IntStream.range(0, nav.getChildCount()).mapToObj(i -> text(nav.getChildAt(i))).collect(joining(","));
    }

    private static String names(GridView grid) {
        // Joins the name value of each item with commas.
        return IntStream.range(0, grid.getCount()).mapToObj(i -> item(grid, i).get("name")).collect(joining(","));
    }

    /** Opens the video dialog of the grid's video at position. */
    private Dialog open(int position) {
        AppStart.tap(grid(), position);
        // The latest dialog Robolectric saw shown; if the tap opened none, this is an earlier
        // dialog or null.
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the first video in the dialog of the grid's video at position. */
    private void press(int position, int button) {
        // Always uses the dialog's first button row.
        row(open(position).<ListView>findViewById(R.id.btn_list), 0).findViewById(button).performClick();
        AppStart.idleFor(100);
    }

    private Intent started(Class<?> activity) {
        // Pops the next started intent, so each check uses up one; it fails if none is left or if
        // the intent targets another activity.
        Intent intent = shadowOf(m).getNextStartedActivity();
        assertNotNull(activity.getSimpleName() + " not started", intent);
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static File file(String name) {
        // A path under Robolectric's external storage; file("") gives the downloads folder itself.
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/" + name);
    }

    private static void touch(GridView grid, int action, int position) {
        // Touches the centre of the grid's visible child at position; a child's index matches its
        // adapter position only while the grid is scrolled to the top.
        View item = grid.getChildAt(position);
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, item.getLeft() + item.getWidth() / 2f,
                item.getTop() + item.getHeight() / 2f, 0));
        AppStart.idleFor(100);
    }

    private void holdNetwork() {
        // The JDK's HttpURLConnection asks the default ResponseCache before connecting, so get can
        // block the fetching thread; returning null sends the request on to the network.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                // Only .mp4 paths stall; a thread interrupted while waiting keeps its interrupt
                // flag set and goes on.
                if (uri.getPath().endsWith(".mp4") && held.add(Thread.currentThread()))
                    try {
                        network.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
    }

    /** Lets held fetches go on and waits until their threads end. */
    @After
    public void letGo() throws Exception {
        // Removed before the latch opens, so later fetches neither stall nor get added to held.
        ResponseCache.setDefault(null);
        network.countDown();
        // Waits for every stalled thread to end, so no download writes files during the next test.
        waitFor(() -> held.stream().noneMatch(Thread::isAlive));
    }
}
