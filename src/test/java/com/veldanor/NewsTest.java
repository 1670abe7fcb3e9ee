/*
 * Exercises Main's tabs against the stub server: paging, the auto-advancing banner, article
 * comments, match and league screens, sidelights, back and quit, and the trimmed caches written on
 * destroy. Every test begins with AppStart.launch and waits on list counts rather than fixed
 * delays, because rows arrive from background requests. Broadcast and toast checks read
 * Robolectric shadows, which record every broadcast intent and keep the latest toast.
 */
package com.veldanor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.veldanor.httphandler.TongjiHandler;
import com.veldanor.ui.activity.About;
import com.veldanor.ui.activity.Main;
import com.veldanor.ui.dialog.VideoDialog;
import com.veldanor.utils.Constant.REQUEST_STATUS;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** News, article and comments, matches, league detail, sidelights, back and quit. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Test
    public void newsTabPagesAndBanner() throws Exception {
        // Page 1 gives 12 rows. Pulling up loads page 2 for 15 rows and the last-page toast, while
        // pulling down reloads page 1 without growing the list or toasting.
        Main main = AppStart.launch();
        ListView list = filled(main, R.id.listview_zixun_huabian, 12);
        AppStart.assertAllRowsLaidOut(list);
        RadioGroup nav = main.findViewById(R.id.nav_ration);
        // The checked top-nav button carries a JSON tag whose code is 1 on the news tab.
        assertEquals(1, ((JSONObject) main.findViewById(nav.getCheckedRadioButtonId()).getTag()).getInt("code"));

        AppStart.pull(main, -300);
        AppStart.waitFor(() -> list.getAdapter().getCount() == 15 && toasted(main, R.string.toast_page_all));

        // Clears the last-page toast so that the null check below sees only toasts from the
        // refresh.
        ShadowToast.reset();
        // Counts UPDATE_CONTENT_DATA broadcasts before the refresh, so the wait can tell when a
        // new reply has arrived.
        int replies = broadcasts("UPDATE_CONTENT_DATA");
        AppStart.pull(main, 300);
        AppStart.waitFor(() -> broadcasts("UPDATE_CONTENT_DATA") > replies);
        assertEquals(15, list.getAdapter().getCount());
        assertEquals("春季联赛开幕", title(list, 0));
        assertNull(ShadowToast.getLatestToast()); // page 1 is not the last

        Gallery banner = main.findViewById(R.id.banner_gallery);
        RadioGroup indicator = main.findViewById(R.id.banner_indicator);
        int shown = banner.getSelectedItemPosition();
        AppStart.idleFor(3000);
        // After 3 s the banner advances one item and wraps over its 5 items, so 4 goes to 0; the
        // indicator's checked button must follow it.
        assertEquals((shown + 1) % 5, banner.getSelectedItemPosition());
        assertEquals(indicator.getChildAt(banner.getSelectedItemPosition()).getId(), indicator.getCheckedRadioButtonId());

        // Banner item 0 opens the same league detail as forecast 01.
        banner.performItemClick(banner.getAdapter().getView(0, null, banner), 0, 0);
        assertLeague(main, "春季联赛 小组赛");
    }

    @Test
    public void articleAndComment() throws Exception {
        Main main = AppStart.launch();
        ListView list = filled(main, R.id.listview_zixun_huabian, 12);
        // The row map stores the comment count as a string, so it is parsed before the send.
        int before = Integer.parseInt(((Map<String, String>) list.getAdapter().getItem(1)).get("comments_count"));
        AppStart.tap(list, 1);
        assertVisible(main, R.id.webview_detail, R.id.comment_static_layout);
        assertTrue(shadowOf((WebView) main.findViewById(R.id.webview_detail)).getLastLoadedUrl().endsWith("/102.html"));

        main.findViewById(R.id.command_static_bg).performClick();
        assertTrue(toasted(main, R.string.toast_login_first));
        assertEquals(About.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ESportApp.login = true;
        ESportApp.NickName = "tester";
        main.findViewById(R.id.command_static_bg).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.comment_send).performClick();
        assertTrue(toasted(main, R.string.toast_comment_empty));
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.mEditText)).setText("好文");
        dialog.findViewById(R.id.comment_send).performClick();
        AppStart.waitFor(() -> toasted(main, R.string.toast_send_success));
        // The cached news list under zixun_1 must also carry the new count at index 1, the article
        // that was commented on.
        JSONArray cached = new JSONArray(ESportApp.sp.getString("zixun_1", ""));
        assertEquals(before + 1, cached.getJSONObject(1).getInt("comments_count"));
        assertEquals((before + 1) + "热评", ((TextView) main.findViewById(R.id.comment_count)).getText().toString());
        // No COMMENT_FAILED broadcast may appear, which shows the empty attempt never reached the
        // server.
        assertEquals("the empty comment was sent", 0, broadcasts("COMMENT_FAILED"));
    }

    @Test
    public void matchTabOpensLeague() throws Exception {
        Main main = AppStart.launch();
        // Tab button 2 shows the match list, and tapping row 1 opens its league.
        main.findViewById(R.id.radio_button2).performClick();
        ListView list = filled(main, R.id.listview_saishi, 12);
        assertVisible(main, R.id.listview_saishi);
        AppStart.assertAllRowsLaidOut(list);
        AppStart.tap(list, 1);
        assertLeague(main, "杯赛决赛");
    }

    @Test
    public void leagueDetailFromForecast() throws Exception {
        Main main = AppStart.launch();
        main.findViewById(R.id.ic__forcast01__id).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertLeague(main, "春季联赛 小组赛");
        assertFalse(progress.isShowing());

        LinearLayout groups = main.findViewById(R.id.liansai_container);
        assertEquals(1, groups.getChildCount());
        ListView matches = groups.getChildAt(0).findViewById(R.id.listview_liansai);
        assertEquals(2, matches.getAdapter().getCount());
        AppStart.assertAllRowsLaidOut(matches);
        matches.getAdapter().getView(0, null, matches).findViewById(R.id.btn_play_alive).performClick();
        Dialog video = ShadowDialog.getLatestDialog();
        assertTrue(video instanceof VideoDialog && video.isShowing());
        assertEquals("雷霆 VS 猎鹰", ((TextView) video.findViewById(R.id.dialog_title)).getText().toString());
    }

    @Test
    public void sidelightsTabPages() throws Exception {
        Main main = AppStart.launch();
        main.findViewById(R.id.radio_button3).performClick();
        ListView list = filled(main, R.id.listview_zixun_huabian, 12);
        assertEquals("选手的早餐", title(list, 0));
        AppStart.pull(main, -300);
        AppStart.waitFor(() -> list.getAdapter().getCount() == 15 && toasted(main, R.string.toast_page_all));
        assertEquals("夜宵时间", title(list, 14));
    }

    @Test
    public void backQuitAndDestroy() throws Exception {
        // Seeds 650 items under each key ending in 9; on destroy each list is cut to its first
        // 600, so the item at index 599 keeps code 599.
        JSONArray long650 = new JSONArray();
        for (int i = 0; i < 650; i++)
            long650.put(new JSONObject().put("code", i));
        String[] keys = { "zixun_9", "video_9", "saishi_9", "huabian_9" };
        for (String key : keys)
            ESportApp.sp.edit().putString(key, long650.toString()).commit();
        TongjiHandler.jArray = null;
        TongjiHandler.status = REQUEST_STATUS.NOT_YET;
        Main main = AppStart.launch();
        ListView list = filled(main, R.id.listview_zixun_huabian, 12);
        AppStart.tap(list, 0);
        assertVisible(main, R.id.webview_detail);
        // The first back closes the article and returns to the list.
        main.onBackPressed();
        AppStart.idleFor(500);
        assertVisible(main, R.id.listview_zixun_huabian);
        assertEquals(View.GONE, main.findViewById(R.id.webview_detail).getVisibility());

        // The second back only toasts, and a further back 500 ms later finishes Main.
        main.onBackPressed();
        assertTrue(toasted(main, R.string.toast_quit));
        assertFalse(main.isFinishing());
        AppStart.idleFor(500);
        main.onBackPressed();
        assertTrue(main.isFinishing());

        AppStart.mainController.pause().stop().destroy();
        // Waits for both the click upload and the cache rewrite, which complete only after destroy
        // has returned.
        AppStart.waitFor(() -> TongjiHandler.status == REQUEST_STATUS.SUCCESS && Arrays.stream(keys)
                .noneMatch(key -> ESportApp.sp.getString(key, "").equals(long650.toString())));
        for (String key : keys) {
            JSONArray kept = new JSONArray(ESportApp.sp.getString(key, ""));
            assertEquals(key, 600, kept.length());
            assertEquals(key, 599, kept.getJSONObject(599).getInt("code"));
        }
    }

    @Test
    public void page1PutsNewItemsFirstAndLaterPagesAppend() throws Exception {
        ESportApp.sp.edit().putString("zixun_1", "[{code:999,title:旧闻},{code:101,title:旧标题}]").commit();
        Main main = AppStart.launch();
        ListView list = filled(main, R.id.listview_zixun_huabian, 13);
        assertEquals("春季联赛开幕", title(list, 0));
        assertEquals("旧闻", title(list, 12));

        AppStart.pull(main, -300);
        AppStart.waitFor(() -> list.getAdapter().getCount() == 16);
        assertEquals("旧闻", title(list, 12));
        assertEquals("周末赛程", title(list, 13));
    }

    @Test
    public void missingImageLeavesOnlyItsRowBlank() throws Exception {
        Main main = AppStart.launch();
        ListView list = filled(main, R.id.listview_zixun_huabian, 12);
        AppStart.waitFor(() -> {
            for (int i = 0; i < 12; i++)
                if (i != 2 && image(list, i) == null)
                    return false;
            return true;
        });
        AppStart.idleFor(500);
        assertNull(image(list, 2));
    }

    @Test
    public void forecastStripColoursItsStates() throws Exception {
        Main main = AppStart.launch();
        // Forecast 01 must use the not-started colour and forecast 02 the ongoing one.
        assertEquals(main.getColor(R.color.saishi_not_begin), stateColour(main, R.id.ic__forcast01__id));
        assertEquals(main.getColor(R.color.saishi_ing), stateColour(main, R.id.ic__forcast02__id));
    }

    // ---- helpers ----

    /** The list, once it holds count items. */
    private static ListView filled(Main main, int id, int count) throws Exception {
        ListView list = main.findViewById(id);
        // Needs the exact count and fails through waitFor's timeout if the list never reaches it.
        AppStart.waitFor(() -> list.getAdapter().getCount() == count);
        return list;
    }

    private static boolean toasted(Main main, int text) {
        return main.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    private static String title(ListView list, int position) {
        return ((Map<String, String>) list.getAdapter().getItem(position)).get("title");
    }

    private static Object image(ListView list, int position) {
        // Builds a fresh row view for the position and returns its image drawable, which is null
        // while no image has been set.
        return ((ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.img)).getDrawable();
    }

    private static int stateColour(Main main, int forecast) {
        return ((TextView) main.findViewById(forecast).findViewById(R.id.forcast_des)).getCurrentTextColor();
    }

    private static int broadcasts(String action) {
        // Counts every broadcast with this action that the shadow application has recorded.
        return (int) shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).count();
    }

    private static void assertVisible(Main main, int... ids) {
        for (int id : ids)
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
    }

    private static void assertLeague(Main main, String firstGroup) throws Exception {
        // Waits for the league layout to show, then checks the title of the first group in
        // liansai_container.
        AppStart.waitFor(() -> main.findViewById(R.id.saishi_liansai_layout).getVisibility() == View.VISIBLE);
        View group = ((LinearLayout) main.findViewById(R.id.liansai_container)).getChildAt(0);
        assertEquals(firstGroup, ((TextView) group.findViewById(R.id.title)).getText().toString());
    }
}
