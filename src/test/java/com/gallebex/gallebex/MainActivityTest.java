/*
 * Drives MainActivity under Robolectric against the local photohub.example server. The tests cover
 * registration on first launch, the list of a user's uploads, picking and uploading an image,
 * cancelling, and the server being down. AsyncTasks go to one paused executor, and settle
 * alternates between draining it and idling the main looper, so each test chooses when network
 * work happens. launch, settle and cookie are also used by Launch. Tests that stop the static
 * server restart it in finally so that later tests still reach it.
 */
package com.gallebex.gallebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import photohub.PhotohubServer;

/** Jobs 1 to 5 against the photohub.example replacement. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final PausedExecutorService tasks = new PausedExecutorService();

    @BeforeClass
    public static void startServer() throws Exception {
        // start returns at once when the server already runs, so calling it for each class starts
        // it only once.
        PhotohubServer.start();
    }

    @Before
    public void runTasksWhenSettled() {
        // Routes the AsyncTasks started during the test to tasks, so none of them runs until
        // settle drains it.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    /** Runs the app's background tasks and main-thread work until nothing is left. */
    static void settle() {
        // Loops until a pass runs no task: idling the looper delivers results to the main thread,
        // and that code may start further tasks, which need another round.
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
        // Builds a fresh view for position through the adapter instead of reading a laid-out
        // child, so no layout pass is needed.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String cookie(MainActivity activity) throws Exception {
        // Reads the cookie the app stored after registering; it throws if the file was never
        // written.
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "cookie.txt").toPath()));
    }

    static String upload(String cookie) throws Exception {
        // Uploads directly to the server and bypasses the app, using the multipart names cookie
        // and file that the server reads.
        String reply = HttpRequest.post("https://photohub.example").part("cookie", cookie)
                .part("file", "a.jpg", "image/jpeg", "jpeg bytes").body();
        // The reply's response field is the stored file name, so this link equals the url the
        // server later lists for the upload.
        return "https://photohub.example/" + new JSONObject(reply).getString("response");
    }

    @Test
    public void firstLaunchRegistersAndSavesTheCookie() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup mainLayout = activity.findViewById(R.id.mainlayout);
        // Before settle runs the registration request, mainlayout holds exactly one child;
        // afterwards it must hold none.
        assertEquals(1, mainLayout.getChildCount());
        settle();
        assertFalse(cookie(activity).isEmpty());
        assertEquals(0, mainLayout.getChildCount());
    }

    @Test
    public void laterLaunchListsUploadsNewestFirst() throws Exception {
        // The first launch registers, and the second launch finds its cookie file, so both uploads
        // belong to the user whose list it shows.
        String cookie = cookie(launch());
        String older = upload(cookie);
        String newer = upload(cookie);
        MainActivity activity = launch();

        ListView list = activity.findViewById(R.id.lvMain);
        // The server inserts each upload at the front, so the newer upload must sit at position 0.
        assertEquals(2, list.getAdapter().getCount());
        View newest = row(activity, 0);
        View oldest = row(activity, 1);
        assertEquals(newer, text(newest, R.id.urlimage));
        assertEquals(older, text(oldest, R.id.urlimage));
        // The server sends unix seconds and the row must show them as local yyyy-MM-dd HH:mm:ss;
        // one minute of slack covers the time between upload and check.
        long shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text(newest, R.id.date)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - shown) < 60_000);
        // Only the newest row's fresh view carries a tag, which is how the test tells the fresh
        // marker apart.
        assertNotNull(newest.findViewById(R.id.fresh).getTag());
        assertNull(oldest.findViewById(R.id.fresh).getTag());

        // Clicking position 1 must open item_detalies with that row's image link as the URL extra.
        list.performItemClick(oldest, 1, list.getAdapter().getItemId(1));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(item_detalies.class.getName(), details.getComponent().getClassName());
        assertEquals(older, details.getStringExtra("URL"));
    }

    @Test
    public void launchWithNoServerRemovesTheWaitingImage() throws Exception {
        // Stopped before launch so that the registration request fails; finally restarts the
        // server for the other tests.
        PhotohubServer.stop();
        try {
            MainActivity activity = launch();
            // A failed registration must write no cookie file, and mainlayout must still end up
            // empty.
            assertFalse(new File(activity.getFilesDir(), "cookie.txt").exists());
            assertEquals(0, ((ViewGroup) activity.findViewById(R.id.mainlayout)).getChildCount());
        } finally {
            PhotohubServer.start();
        }
    }

    /** Taps b_upload, checks that it opens the gallery, and answers the pick with resultCode. */
    static void pick(MainActivity activity, int resultCode) throws Exception {
        activity.findViewById(R.id.b_upload).performClick();
        // With nothing picked, the upload button must start an image pick for a result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        // A real 40x30 PNG is written to the cache, so the app has a decodable image behind the
        // returned uri.
        File image = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file uri is sent even with RESULT_CANCELED, so the cancelled case shows that the app
        // checks the result code and not just the data.
        shadowOf(activity).receiveResult(request.intent, resultCode, new Intent().setData(Uri.fromFile(image)));
    }

    static File[] tempFiles(MainActivity activity) {
        // Finds the app's temp files in getFilesDir by their mtom prefix and .jpg suffix.
        return activity.getFilesDir().listFiles((dir, name) -> name.startsWith("mtom") && name.endsWith(".jpg"));
    }

    @Test
    public void pickedImageIsUploadedAndListedFirst() throws Exception {
        MainActivity activity = launch();
        pick(activity, Activity.RESULT_OK);
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.tv_file_name));
        assertEquals(1, tempFiles(activity).length);
        byte[] jpeg = Files.readAllBytes(tempFiles(activity)[0].toPath());
        // FF D8 is the JPEG start-of-image marker, so the picked PNG must have been re-encoded as
        // JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // With a file waiting, the second press uploads it instead of picking again.
        activity.findViewById(R.id.b_upload).performClick();
        settle();
        // After the upload, the temp file must be gone and the progress dialog closed.
        assertEquals(0, tempFiles(activity).length);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, ((ListView) activity.findViewById(R.id.lvMain)).getAdapter().getCount());
        String link = text(row(activity, 0), R.id.urlimage);
        // The server returns exactly the bytes it received, so the listed link must download the
        // temp file's JPEG bytes unchanged.
        assertArrayEquals(jpeg, HttpRequest.get(link).bytes());
        assertNotNull(row(activity, 0).findViewById(R.id.fresh).getTag());
    }

    @Test
    public void cancelDropsTheUpload() throws Exception {
        MainActivity activity = launch();
        pick(activity, Activity.RESULT_OK);
        activity.findViewById(R.id.b_upload).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(activity.getString(R.string.canceled), text(activity.getWindow().getDecorView(), R.id.tv_file_name));
        // No list may be loaded after a cancelled upload, so the adapter must still be null.
        assertNull(((ListView) activity.findViewById(R.id.lvMain)).getAdapter());
    }

    @Test
    public void cancelledPickChangesNothing() throws Exception {
        MainActivity activity = launch();
        pick(activity, Activity.RESULT_CANCELED);
        // A cancelled pick must leave no temp file, and the next press must start a pick again.
        assertEquals(0, tempFiles(activity).length);
        activity.findViewById(R.id.b_upload).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void failedTempFileLeavesTheNextPressPicking() throws Exception {
        MainActivity activity = launch();
        File files = activity.getFilesDir();
        // The files directory is emptied first, since File.delete removes only an empty directory.
        for (File file : files.listFiles()) {
            file.delete();
        }
        // a plain file where the files directory was makes createTempFile fail
        assertTrue(files.delete() && files.createNewFile());
        // The pick is answered but its temp file cannot be created, so the following press must
        // pick again rather than upload.
        pick(activity, Activity.RESULT_OK);
        activity.findViewById(R.id.b_upload).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void uploadWithNoServerDismissesTheDialog() throws Exception {
        // Stopped before launch, so both registration and the later upload fail; finally restarts
        // the server.
        PhotohubServer.stop();
        try {
            MainActivity activity = launch();
            pick(activity, Activity.RESULT_OK);
            activity.findViewById(R.id.b_upload).performClick();
            settle();
            // Even when the upload request fails, the dialog must be dismissed and the temp file
            // removed.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(0, tempFiles(activity).length);
        } finally {
            PhotohubServer.start();
        }
    }
}
