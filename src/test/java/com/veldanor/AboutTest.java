/*
 * Drives the About and FeedBack screens with real taps against the stub server, starting every
 * test through AppStart so that Init and Main run first. Each test builds the next activity from
 * the intent its parent started, types into fields and clicks, then waits on the main looper for
 * the server's reply. Login state lives in ESportApp statics, shared preferences and the QQ and
 * Sina test hooks, so reset clears all of them after every test. Nicknames with a System.nanoTime
 * suffix keep repeated registrations from colliding on the server.
 */
package com.veldanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.Tencent;
import com.veldanor.httphandler.TongjiHandler;
import com.veldanor.ui.activity.About;
import com.veldanor.ui.activity.FeedBack;
import com.veldanor.ui.activity.Main;
import com.veldanor.utils.Constant;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** About, auto login, feedback and click counts: each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * The toast a refused login shows; tests poll the latest toast for this exact text.
     */
    private static final String WRONG_LOGIN = "账号或密码错误";

    @After
    public void reset() {
        ESportApp.login = false;
        ESportApp.NickName = "";
        ESportApp.mQQAuth = null;
        ESportApp.mTencent = null;
        ESportApp.mInfo = null;
        // Logs the QQ auth instance out as well, so a session left by one test cannot auto-login
        // the next.
        QQAuth.createInstance(null, null).logout(null);
        Tencent.testNickname = null;
        SinaWeibo.testUserName = null;
        // Drops the saved Sina account, which auto login would otherwise use as its last fallback.
        new PlatformDb().removeAccount();
        // Clears the pending click counts and the upload flag that clickCountsAreSentOnceOnQuit
        // waits on.
        TongjiHandler.jArray = null;
        TongjiHandler.status = Constant.REQUEST_STATUS.NOT_YET;
    }

    @Test
    public void aboutRegistersLogsOutAndLogsIn() throws Exception {
        // Checks the form's local validation in order: an empty login, then an empty register,
        // then a bad email, then mismatched passwords, each with its own toast before any request
        // is sent.
        About about = about(AppStart.launch());
        click(about, R.id.btn_login);
        assertToast(about.getString(R.string.toast_input_invalid));

        click(about, R.id.btn_xinzhanghao);
        // Lets the register form lay out so field heights can be compared; the delta of 1 px
        // allows for rounding.
        AppStart.idleFor(100);
        assertEquals(about.findViewById(R.id.email).getHeight(), about.findViewById(R.id.password_again).getHeight(), 1);
        click(about, R.id.btn_register);
        assertToast(about.getString(R.string.toast_input_empty));
        String nick = "u" + System.nanoTime();
        type(about, R.id.email, "bad-mail");
        type(about, R.id.nickname, nick);
        type(about, R.id.reg_password, "pw1");
        type(about, R.id.password_again, "pw2");
        click(about, R.id.btn_register);
        // The email and the passwords are both wrong here, yet the email toast appears, so the
        // email check runs first.
        assertToast(about.getString(R.string.toast_input_email));
        type(about, R.id.email, nick + "@mail.example");
        click(about, R.id.btn_register);
        assertToast(about.getString(R.string.toast_input_password));
        type(about, R.id.password_again, "pw1");
        click(about, R.id.btn_register);
        AppStart.waitFor(() -> ESportApp.login);
        assertWelcome(about, nick);

        // After logout, registering the same nickname with a new email must be refused by the
        // server.
        click(about, R.id.btn_zhuxiao);
        assertLoginForm(about);
        click(about, R.id.btn_xinzhanghao);
        type(about, R.id.email, "other" + nick + "@mail.example");
        click(about, R.id.btn_register);
        AppStart.waitFor(() -> "昵称或邮箱已被注册".equals(ShadowToast.getTextOfLatestToast()));
        // Back leaves the register form and returns to the login form, still logged out.
        about.onBackPressed();
        assertLoginForm(about);

        // A wrong password keeps the form and toasts; the right one logs in with the nickname
        // registered above.
        type(about, R.id.password, "wrong");
        click(about, R.id.btn_login);
        AppStart.waitFor(() -> WRONG_LOGIN.equals(ShadowToast.getTextOfLatestToast()));
        assertLoginForm(about);
        type(about, R.id.password, "pw1");
        click(about, R.id.btn_login);
        AppStart.waitFor(() -> ESportApp.login);
        assertWelcome(about, nick);
    }

    @Test
    public void repliesThatComeAfterAboutClosedStillCount() throws Exception {
        Main main = AppStart.launch();
        click(main, R.id.btn_about);
        ActivityController<About> closed = Robolectric.buildActivity(About.class, next(main)).setup();
        String nick = "c" + System.nanoTime();
        click(closed.get(), R.id.btn_xinzhanghao);
        type(closed.get(), R.id.email, nick + "@mail.example");
        type(closed.get(), R.id.nickname, nick);
        type(closed.get(), R.id.reg_password, "pw");
        type(closed.get(), R.id.password_again, "pw");
        click(closed.get(), R.id.btn_register);
        closed.pause().stop().destroy();
        AppStart.waitFor(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(nick, ESportApp.sp.getString("NICKNAME", null));

        click(main, R.id.btn_about);
        closed = Robolectric.buildActivity(About.class, next(main)).setup();
        type(closed.get(), R.id.account, nick);
        type(closed.get(), R.id.password, "pw");
        click(closed.get(), R.id.btn_login);
        closed.pause().stop().destroy();
        AppStart.waitFor(() -> ESportApp.login);
        assertEquals(nick, ESportApp.NickName);
    }

    @Test
    public void aboutSignsInWithQqAndSinaAndOpensLinksAndGames() throws Exception {
        About about = about(AppStart.launch());
        click(about, R.id.btn_qq);
        assertToast("QQ sign-in is not available here");
        assertLoginForm(about);
        Tencent.testNickname = "qq" + System.nanoTime();
        click(about, R.id.btn_qq);
        assertWelcome(about, Tencent.testNickname);
        click(about, R.id.btn_zhuxiao);
        assertLoginForm(about);
        SinaWeibo.testUserName = "sina" + System.nanoTime();
        click(about, R.id.btn_sina);
        assertWelcome(about, SinaWeibo.testUserName);

        click(about, R.id.btn_weibo);
        assertToast("感谢关注电子竞技杂志官方微博");
        click(about, R.id.btn_share);
        click(about, R.id.btn_fankui);
        // The feedback and website buttons each start an activity, read here from the next started
        // intent.
        assertEquals(FeedBack.class.getName(), next(about).getComponent().getClassName());
        click(about, R.id.btn_web);
        Intent web = next(about);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.official-site.example", web.getDataString());

        // All five game items must be visible, and item_03 shows its label cut short with a
        // trailing ellipsis.
        for (int id : new int[] {R.id.item_01, R.id.item_02, R.id.item_03, R.id.item_04, R.id.item_05})
            assertEquals(View.VISIBLE, about.findViewById(id).getVisibility());
        assertEquals("幻域竞技...", text(about, R.id.item_03));
        click(about, R.id.item_03);
        // Tapping a game queues exactly one download for the APK address; moveToNext returning
        // false proves there is no second entry.
        assertToast(about.getString(R.string.toast_download_game));
        DownloadManager dm = (DownloadManager) about.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor queued = dm.query(new DownloadManager.Query())) {
            assertTrue(queued.moveToFirst());
            assertEquals("http://api.esports.example/file/huanyu_30000.apk",
                    queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));
            assertFalse(queued.moveToNext());
        }
    }

    @Test
    public void autoLoginUsesSavedPasswordElseQqTokenElseSina() throws Exception {
        String nick = registerOnServer();
        ESportApp.sp.edit().putString("NICKNAME", nick).putString("PASSWORD", "pw").commit();
        AppStart.launch();
        AppStart.waitFor(() -> ESportApp.login);
        assertEquals(nick, ESportApp.NickName);

        // expires_in holds an absolute time one hour ahead, so the token counts as valid, and QQ
        // wins although a Sina name is also saved.
        ESportApp.sp.edit().clear().putString("access_token", "token").putString("openid", "id")
                .putLong("expires_in", System.currentTimeMillis() + 3600_000).commit();
        Tencent.testNickname = "qq" + nick;
        new PlatformDb().putUserName("sina" + nick);
        assertWelcome(about(AppStart.launch()), "qq" + nick);

        // With the preferences empty, only the Sina account is left to log in with.
        ESportApp.sp.edit().clear().commit();
        assertWelcome(about(AppStart.launch()), "sina" + nick);
    }

    @Test
    public void staleSavedLoginsKeepTheUserOutUntilSinaIsTapped() throws Exception {
        String nick = registerOnServer();
        ESportApp.sp.edit().putString("NICKNAME", nick).putString("PASSWORD", "old").commit();
        new PlatformDb().putUserName("sina" + nick);
        About about = about(AppStart.launch());
        AppStart.waitFor(() -> WRONG_LOGIN.equals(ShadowToast.getTextOfLatestToast()));
        assertLoginForm(about);
        click(about, R.id.btn_sina);
        assertWelcome(about, "sina" + nick);

        // reset is called by hand here to clear the first half's login before the second launch.
        reset();
        // expires_in one second in the past makes the QQ token stale, so launch falls through to
        // Sina and NickName is already set when launch returns.
        ESportApp.sp.edit().clear().putString("access_token", "token").putString("openid", "id")
                .putLong("expires_in", System.currentTimeMillis() - 1000).commit();
        Tencent.testNickname = "qq" + nick;
        new PlatformDb().putUserName("sina" + nick);
        AppStart.launch();
        assertEquals("sina" + nick, ESportApp.NickName);
    }

    @Test
    public void feedbackSendsNonEmptyTextAndCloses() throws Exception {
        About about = about(AppStart.launch());
        click(about, R.id.btn_fankui);
        FeedBack feedback = Robolectric.buildActivity(FeedBack.class, next(about)).setup().get();
        click(feedback, R.id.btn_send);
        assertNull(ShadowToast.getLatestToast());
        assertFalse(feedback.isFinishing());
        type(feedback, R.id.content, "more maps " + System.nanoTime());
        click(feedback, R.id.btn_send);
        AppStart.waitFor(feedback::isFinishing);
        assertToast(feedback.getString(R.string.toast_send_success));
    }

    @Test
    public void clickCountsAreSentOnceOnQuit() throws Exception {
        // Main is built here from Init's intent, not through AppStart.main, so this test holds the
        // controller it destroys later.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class,
                next(AppStart.startInit())).setup();
        Main main = controller.get();
        String code = openFirstArticle(main);
        // Back closes the article view, and the 100 ms idle lets the list return before the second
        // tap.
        main.onBackPressed();
        AppStart.idleFor(100);
        assertEquals(code, openFirstArticle(main));
        assertEquals(1, TongjiHandler.jArray.length());
        JSONObject hit = TongjiHandler.jArray.getJSONObject(0);
        assertEquals(Constant.TONGJI_TYPE.WENZHANG.get(), hit.getInt("type"));
        assertEquals(code, hit.getString("code"));
        assertEquals(2, hit.getInt("count"));

        controller.pause().stop().destroy();
        assertNull(TongjiHandler.jArray);
        AppStart.waitFor(() -> TongjiHandler.status == Constant.REQUEST_STATUS.SUCCESS);
        // Set back to NOT_YET so that a second upload on app destroy would show up as a changed
        // status.
        TongjiHandler.status = Constant.REQUEST_STATUS.NOT_YET;
        ((ESportApp) main.getApplication()).destroy();
        AppStart.idleFor(1000);
        assertEquals(Constant.REQUEST_STATUS.NOT_YET, TongjiHandler.status);
    }

    private static String openFirstArticle(Main main) throws Exception {
        // Taps the first news row once rows exist and returns the target_code from that row's tag
        // map, the same code the click count entry must carry.
        ListView news = (ListView) main.findViewById(R.id.listview_zixun_huabian);
        AppStart.waitFor(() -> news.getChildCount() > 0);
        shadowOf(news).performItemClick(0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.webview_detail).getVisibility());
        return ((Map<?, ?>) news.getChildAt(0).getTag()).get("target_code").toString();
    }

    /** A user who registered earlier, with password "pw". */
    private static String registerOnServer() throws Exception {
        // Registers by posting a form straight to the stub server without the UI; the reply must
        // contain return_num 0.
        String nick = "a" + System.nanoTime();
        String form = "a=user_reg&email=" + nick + "@mail.example&nickname=" + nick + "&password=pw";
        URLConnection c = new URL("http://api.esports.example/").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"return_num\": 0"));
        }
        return nick;
    }

    private static About about(Main main) {
        // Opens About from Main's button and builds it from the intent Main started, as a user's
        // tap would.
        click(main, R.id.btn_about);
        return Robolectric.buildActivity(About.class, next(main)).setup().get();
    }

    private static Intent next(Activity activity) {
        // Each call takes one intent off the shadow's queue, so a second call returns the
        // following intent or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void click(Activity activity, int id) {
        // performClick returns false when the view has no click listener, so the assert also
        // proves that a listener is attached.
        assertTrue(activity.findViewById(id).performClick());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private static void assertWelcome(About about, String nick) {
        // Logged-in state: the welcome text names the nick and is shown, and the input fields are
        // hidden.
        assertTrue(ESportApp.login);
        assertEquals(about.getString(R.string.label_welcome, nick), text(about, R.id.login_tip));
        assertEquals(View.VISIBLE, about.findViewById(R.id.login_tip).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.login_input_layout).getVisibility());
    }

    private static void assertLoginForm(About about) {
        // Logged-out state: the login layout and its inputs are shown, and the welcome text is
        // gone.
        assertFalse(ESportApp.login);
        assertEquals(View.VISIBLE, about.findViewById(R.id.login_layout).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.login_input_layout).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.login_tip).getVisibility());
    }
}
