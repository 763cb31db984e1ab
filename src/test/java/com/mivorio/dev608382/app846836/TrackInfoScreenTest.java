package com.mivorio.dev608382.app846836;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Track info from each screen's context-menu flow: dialog 3 fetches, its callback classes show dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts a screen with AudioService and AudioCacheService bound as Android would bind them. */
    private static <T extends Activity> T open(Class<T> screen) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev608382.app846836.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class),
                Robolectric.setupService(AudioService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev608382.app846836.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.setupService(AudioCacheService.class).onBind(null));
        return Robolectric.buildActivity(screen).setup().get();
    }

    private String serve(String page) throws Exception {
        server = TrackInfoTaskTest.statusPage(page, new CountDownLatch(0), requests);
        return TrackInfoTaskTest.streamUri(server);
    }

    /** Runs the fetch that dialog 3 started, if any, and the posts that show dialog 2. */
    private static Dialog finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        if (task != null) {
            TrackInfoTaskTest.runToEnd(task);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsTheSongAndStatusThenABadPageIsNotAskedAgain() throws Exception {
        Audio396114 screen = open(Audio396114.class);
        String uri = serve("<html><body>5,1,9,50,4,128,Some Song</body></html>");
        AudioItem live = new AudioItem("Radio", "A station", uri, AudioItem.TrackType.LIVE_STREAM);
        screen.pendingItem = live;
        screen.showDialog(3);
        Dialog dialog = finish(screen.pendingTask);

        String separator = System.getProperty("line.separator");
        assertEquals("Radio" + separator + separator + "Some Song", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals(1, requests.get());
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it on every show.
        screen.removeDialog(2);

        server.stop(0);
        String bad = serve("<html><body>Not a status page</body></html>");
        AudioItem other = new AudioItem("Other", "", bad, AudioItem.TrackType.LIVE_STREAM);
        screen.pendingItem = other;
        screen.showDialog(3);
        finish(screen.pendingTask);
        assertEquals(bad, screen.lastBadHtml);
        screen.pendingItem = other;
        screen.showDialog(3);
        dialog = finish(screen.pendingTask);
        assertEquals(2, requests.get());
        assertEquals("Other", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void remoteFileShowsItsTagsWithoutTheRefreshSpinner() throws Exception {
        Audio396114 screen = open(Audio396114.class);
        String uri = "http://127.0.0.1/noon.mp3";
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        screen.pendingItem = new AudioItem("Noon", "A song", uri, AudioItem.TrackType.REMOTE_FILE);
        screen.showDialog(3);
        Dialog dialog = finish(screen.pendingTask);

        assertEquals("Artist", text(dialog, R.id.artist_text));
        assertEquals("Album", text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertEquals("A song", text(dialog, R.id.description_text));
        assertNull(screen.pendingItem);
        assertNull(screen.pendingTask);
        // The playlist's refresh spinner is not started: it is owed while the menu is missing, else expanded.
        MenuItem refresh = ReflectionHelpers.getField(screen, "refreshMenuItem");
        assertFalse(refresh != null ? refresh.isActionViewExpanded()
                : (Boolean) ReflectionHelpers.getField(screen, "progressPending"));
    }

    @Test
    public void eachScreenShowsTitleAndDescriptionForAnAssetItCannotOpen() throws Exception {
        Activity[] screens = {
                open(Audio396104.class),
                open(Audio396106.class),
                open(Audio396114.class)};
        AudioItem missing = new AudioItem("Gone", "Not in the assets", "missing.mp3", AudioItem.TrackType.ASSET);
        ((Audio396104) screens[0]).trackInfoItem = missing;
        ((Audio396106) screens[1]).pendingTrack = missing;
        ((Audio396114) screens[2]).pendingItem = missing;
        // Audio396114's list is expanded by its manager, which this test doesn't run.
        ReflectionHelpers.setField(screens[2], "playlist", new Playlist());
        for (Activity screen : screens) {
            screen.showDialog(3);
            Dialog dialog = finish(null);
            assertEquals("Gone", text(dialog, R.id.title_text));
            assertEquals("Not in the assets", text(dialog, R.id.description_text));
            assertNull(text(dialog, R.id.artist_text));
            screen.removeDialog(2);
        }
    }
}
