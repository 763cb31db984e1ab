/*
 * Each test opens a screen through ScreenTestBase, puts an item in that screen's pending field and
 * calls showDialog(3) as the context menu would. It then runs the fetch that call returns to its
 * end with TrackInfoTaskTest's helpers and idles the main looper, so the latest dialog is the
 * result, whose text views are checked. Live streams are served by a local status page that counts
 * requests in requests. The release latch is handed to the page in the recreation test and counted
 * down in stopServer.
 */
package com.mivorio.dev608382.app846836;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Track info as the context menu asks it: dialog 3 fetches, the screen's callback classes show dialog 2. */
public class TrackInfoScreenTest extends ScreenTestBase {
    /**
     * The screen classes the loops check, one after another; open switches between them.
     */
    private static final java.util.List<Class<? extends MivorioActivity>> SCREENS = java.util.Arrays.asList(
            Audio396104.class, Audio396106.class, Audio396107.class, Audio396110.class, Audio396114.class);
    /**
     * The class start() builds until open changes it.
     */
    private Class<? extends MivorioActivity> screenClass = Audio396114.class;
    private HttpServer server;
    /**
     * Handed to each status page; the tests read it as the number of page requests made.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds at a count of 1 until counted down, in the recreation test or in stopServer.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Override
    Class<? extends MivorioActivity> screenClass() {
        return screenClass;
    }

    @After
    public void stopServer() {
        // Counted down before the server stops; a second countDown after the test's own has no
        // effect, since the count is already zero.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * A new server with a latch that is already at zero; returns the stream URI that points at it.
     */
    private String serve(String page) throws Exception {
        server = TrackInfoTaskTest.statusPage(page, new CountDownLatch(0), requests);
        return TrackInfoTaskTest.streamUri(server);
    }

    /** Runs the fetch that dialog 3 started, if any, and the posts that show dialog 2. */
    private static Dialog finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        if (task != null) {
            TrackInfoTaskTest.runToEnd(task);
        }
        // Idling after the fetch runs the posts that show dialog 2; the latest dialog is returned
        // whichever dialog that is.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null for a field that is not VISIBLE, so assertNull means the dialog hides that
        // field rather than showing it empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void eachScreenShowsALiveStreamsStatusAndDoesNotAskABadPageAgain() throws Exception {
        // The title joins the item's name and the song with two line separators, taken from the
        // platform so the check holds on any OS.
        String separator = System.getProperty("line.separator");
        for (Class<? extends MivorioActivity> each : SCREENS) {
            open(each);
            requests.set(0);
            // The page body ends with the song title that the title assertion expects.
            String uri = serve("<html><body>5,1,9,50,4,128,Some Song</body></html>");
            Dialog dialog = finish(ask(new AudioItem("Radio", "A station", uri, AudioItem.TrackType.LIVE_STREAM)));

            assertEquals("Radio" + separator + separator + "Some Song", text(dialog, R.id.title_text));
            assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
            assertNull(text(dialog, R.id.artist_text));
            ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Robolectric prepares a managed dialog only when it creates it; Android prepares it on every show.
            screen.removeDialog(2);

            // A second server for a page that does not hold a status line.
            server.stop(0);
            String bad = serve("<html><body>Not a status page</body></html>");
            AudioItem other = new AudioItem("Other", "", bad, AudioItem.TrackType.LIVE_STREAM);
            finish(ask(other));
            // The screen keeps the URI whose page could not be read in lastBadHtml.
            assertEquals(bad, ReflectionHelpers.getField(screen, "lastBadHtml"));
            screen.removeDialog(2);
            // Asking about the same item again starts no fetch, so ask returns null and
            // finish(null) only idles; requests stays at 2, one for each page.
            assertNull(ask(other));
            dialog = finish(null);
            assertEquals(2, requests.get());
            assertEquals("Other", text(dialog, R.id.title_text));
            // No status line is shown for the page that could not be read.
            assertNull(text(dialog, R.id.shoutcast_text));
            server.stop(0);
        }
    }

    @Test
    public void theDialogAndAFetchInProgressSurviveRecreation() throws Exception {
        open(Audio396104.class);
        // The page is given release, so its reply is held until the test counts it down.
        server = TrackInfoTaskTest.statusPage("<html><body>5,1,9,50,4,128,Some Song</body></html>", release, requests);
        MivorioActivity old = screen;
        AsyncTask<?, ?, ?> oldTask = ask(new AudioItem("Radio", "A station", TrackInfoTaskTest.streamUri(server),
                AudioItem.TrackType.LIVE_STREAM));
        recreateWithDialogs();
        AsyncTask<?, ?, ?> task = ((Audio396104) screen).trackInfoTask;
        // Recreation cancels the old screen's fetch and starts a new one, so both ask for the
        // page, which is why requests is 2 later on.
        assertTrue(oldTask.isCancelled());
        assertNotSame(oldTask, task);

        release.countDown();
        // The cancelled fetch is run to its end as well, and the old screen must still have no
        // dialog 2 afterwards.
        TrackInfoTaskTest.runToEnd(oldTask);
        Dialog dialog = finish(task);
        assertNull(shadowOf(old).getDialogById(2));
        assertEquals(2, requests.get());
        String title = text(dialog, R.id.title_text);
        assertTrue(title.endsWith("Some Song") && title.startsWith("Radio"));

        // A second recreation, this time with dialog 2 showing, must give a new dialog with the
        // same four texts.
        recreateWithDialogs();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        for (int id : new int[] {R.id.title_text, R.id.shoutcast_text, R.id.description_text, R.id.artist_text}) {
            assertEquals(text(dialog, id), text(again, id));
        }
    }

    @Test
    public void anAssetFetchRestoredBeforeTheListIsLoadedAgainShowsItsDialog() throws Exception {
        open(Audio396114.class);
        // The fetch returned here is ignored; only the recreated screen's pendingTask is run.
        ask(new AudioItem("Chime", "A chime", "chime.wav", AudioItem.TrackType.ASSET));
        controller.recreate();
        screen = controller.get();
        // Android restores dialog 3 in the recreation, before the manager has loaded the list again.
        screen.showDialog(3);
        // The restored screen's own fetch finishes and shows the asset's title.
        Dialog dialog = finish(((Audio396114) screen).pendingTask);
        assertEquals("Chime", text(dialog, R.id.title_text));
    }

    /**
     * Recreates the screen. Android then restores its managed dialogs: each one that was showing is
     * created, prepared and shown again. Robolectric's ShadowActivity keeps shown dialogs in its own
     * map, so none is saved; the test shows again those that were showing, as Android would.
     */
    private void recreateWithDialogs() {
        // The old screen's shadow still holds its dialogs after recreate; ids are checked in
        // order, 2 then 3.
        MivorioActivity old = screen;
        recreate();
        for (int id : new int[] {2, 3}) {
            Dialog dialog = shadowOf(old).getDialogById(id);
            if (dialog != null && dialog.isShowing()) {
                screen.showDialog(id);
            }
        }
        // Delivers the services' starts and idles, so the restored dialogs and the reloaded list
        // settle.
        run();
    }

    /** Starts the screen, in place of the one before. */
    private void open(Class<? extends MivorioActivity> each) {
        // The previous screen is destroyed first, so only one screen activity is alive at a time.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        screenClass = each;
        start();
    }

    /** Asks track info on item as the screen's context menu does; returns the fetch it starts. */
    private AsyncTask<?, ?, ?> ask(AudioItem item) {
        // Each screen class keeps the item and its fetch in fields with different names; any
        // screen that is neither Audio396104 nor Audio396106 is cast to Audio396114.
        if (screen instanceof Audio396104) {
            ((Audio396104) screen).trackInfoItem = item;
            screen.showDialog(3);
            return ((Audio396104) screen).trackInfoTask;
        } else if (screen instanceof Audio396106) {
            ((Audio396106) screen).pendingTrack = item;
            screen.showDialog(3);
            return ((Audio396106) screen).metadataTask;
        }
        ((Audio396114) screen).pendingItem = item;
        screen.showDialog(3);
        return ((Audio396114) screen).pendingTask;
    }

    @Test
    public void eachScreenShowsARemoteFilesTags() throws Exception {
        String uri = "http://127.0.0.1/noon.mp3";
        // Metadata is registered for this URI with no headers, so a retriever set to the same URI
        // gets these three values.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        for (Class<? extends MivorioActivity> each : SCREENS) {
            open(each);
            Dialog dialog = finish(ask(new AudioItem("Noon", "A song", uri, AudioItem.TrackType.REMOTE_FILE)));

            assertEquals("Noon", text(dialog, R.id.title_text));
            assertEquals("Artist", text(dialog, R.id.artist_text));
            assertEquals("Album", text(dialog, R.id.album_text));
            assertEquals("2001", text(dialog, R.id.year_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            assertEquals("A song", text(dialog, R.id.description_text));
        }
        // The fetch is dropped, and Audio396114's playlist refresh spinner is not started: it is owed
        // while the menu is missing, else expanded.
        Audio396114 last = (Audio396114) screen;
        // After the loop the open screen is the last one in SCREENS, Audio396114.
        assertNull(last.pendingItem);
        assertNull(last.pendingTask);
        MenuItem refresh = ReflectionHelpers.getField(last, "refreshMenuItem");
        // If the menu exists, the refresh item must not be expanded; if it does not,
        // progressPending must be false.
        assertFalse(refresh != null ? refresh.isActionViewExpanded()
                : (Boolean) ReflectionHelpers.getField(last, "progressPending"));
    }

    @Test
    public void eachScreenShowsTitleAndDescriptionForAnAssetItCannotOpen() throws Exception {
        // An asset path that does not exist: the dialog still shows the item's own title and
        // description, and no artist.
        for (Class<? extends MivorioActivity> each : SCREENS) {
            open(each);
            Dialog dialog = finish(ask(
                    new AudioItem("Gone", "Not in the assets", "missing.mp3", AudioItem.TrackType.ASSET)));
            assertEquals("Gone", text(dialog, R.id.title_text));
            assertEquals("Not in the assets", text(dialog, R.id.description_text));
            assertNull(text(dialog, R.id.artist_text));
        }
    }
}
