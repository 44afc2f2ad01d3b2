package com.gallebex.gallebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import photohub.PhotohubServer;

/** Jobs 1 to 5 against the photohub.example replacement. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final PausedExecutorService tasks = new PausedExecutorService();

    @BeforeClass
    public static void startServer() throws Exception {
        PhotohubServer.start();
    }

    @Before
    public void runTasksWhenSettled() {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    /** Runs the app's background tasks and main-thread work until nothing is left. */
    static void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.runAll() > 0);
    }

    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    static View row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lvMain);
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String cookie(MainActivity activity) throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "cookie.txt").toPath()));
    }

    static String upload(String cookie) throws Exception {
        String reply = HttpRequest.post("https://photohub.example").part("cookie", cookie)
                .part("file", "a.jpg", "image/jpeg", "jpeg bytes").body();
        return "https://photohub.example/" + new JSONObject(reply).getString("response");
    }

    @Test
    public void firstLaunchRegistersAndSavesTheCookie() throws Exception {
        MainActivity activity = launch();
        assertFalse(cookie(activity).isEmpty());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.mainlayout)).getChildCount());
    }

    @Test
    public void laterLaunchListsUploadsNewestFirst() throws Exception {
        String cookie = cookie(launch());
        String older = upload(cookie);
        String newer = upload(cookie);
        MainActivity activity = launch();

        ListView list = activity.findViewById(R.id.lvMain);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(newer, text(row(activity, 0), R.id.urlimage));
        assertEquals(older, text(row(activity, 1), R.id.urlimage));
        long shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text(row(activity, 0), R.id.date)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - shown) < 60_000);
        assertNotNull(row(activity, 0).findViewById(R.id.fresh).getTag());
        assertNull(row(activity, 1).findViewById(R.id.fresh).getTag());

        list.performItemClick(row(activity, 1), 1, list.getAdapter().getItemId(1));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(item_detalies.class.getName(), details.getComponent().getClassName());
        assertEquals(older, details.getStringExtra("URL"));
    }

    @Test
    public void launchWithNoServerRemovesTheWaitingImage() throws Exception {
        PhotohubServer.stop();
        try {
            MainActivity activity = launch();
            assertFalse(new File(activity.getFilesDir(), "cookie.txt").exists());
            assertEquals(0, ((ViewGroup) activity.findViewById(R.id.mainlayout)).getChildCount());
        } finally {
            PhotohubServer.start();
        }
    }
}
