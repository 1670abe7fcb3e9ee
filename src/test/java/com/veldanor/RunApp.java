/*
 * Runs the app's launch under Robolectric with native graphics, so views really draw. It starts
 * Init and saves its picture, then moves on to Main, waits until the news list has rows and saves
 * Main too. screenshot renders an activity's decor view into an ARGB_8888 bitmap of the same size
 * and writes it out as a PNG.
 */
package com.veldanor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.veldanor.ui.activity.Init;
import com.veldanor.ui.activity.Main;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as a launcher makes it (mvn -B test -Dtest=RunApp): Init, its splash, then Main
 * with the server's news; screenshots of both land in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        Init init = AppStart.startInit();
        screenshot(init, "init");
        Main main = AppStart.main(init);
        ListView news = (ListView) main.findViewById(R.id.listview_zixun_huabian);
        // A non-empty adapter shows that the news has arrived; a screenshot taken before then
        // would show an empty list.
        AppStart.waitFor(() -> news.getAdapter().getCount() > 0);
        AppStart.idleFor(500);
        screenshot(main, "main");
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
