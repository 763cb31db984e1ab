/*
 * Opens each of two screens from its launcher entry and checks its title, rows, playback, refresh
 * through its playlist manager and the track-info dialog. Before every test, Java's HTTP proxy
 * properties are pointed at a local server, and they are cleared after it. launch records the
 * screen class that screenClass() reports and then starts it. trackInfoTitle drives the context
 * menu and pumps the main looper until the screen marks its info dialog as shown.
 */
package com.mivorio.dev608382.app846836;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Audio396107 and Audio396110, each opened from its launcher entry with its own arrays, title,
 * playlist manager and track-info callback classes. The stream hosts that their arrays name are
 * reached through a proxy: a server on 127.0.0.1 that answers their status pages.
 */
public class Audio396107And396110Test extends ScreenTestBase {
    /**
     * Holds the class that screenClass() returns, set by launch just before start().
     */
    private Class<? extends Audio396106> screenClass;
    private HttpServer server;

    @Override
    Class<? extends MivorioActivity> screenClass() {
        return screenClass;
    }

    @Before
    public void startProxy() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the proxy property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same body: a comma-separated status line of six numbers and the song
        // title "Band - Song".
        server.createContext("/", exchange -> {
            byte[] body = "1,1,5,10,4,128,Band - Song".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // These properties send java.net HTTP requests for any host, including the stream hosts in
        // the arrays, to this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @After
    public void stopProxy() {
        // Cleared so that later tests don't reach through a server that has stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private Audio396106 launch(Class<? extends Audio396106> type) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        boolean entry = false;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            // ORs over every launcher activity in the package, so a single match anywhere is
            // enough.
            entry |= info.activityInfo.name.equals(type.getName());
        }
        assertTrue(type.getName() + " is a launcher entry", entry);
        screenClass = type;
        return (Audio396106) start();
    }

    /** Asks for a track's info from its context menu and returns the title that dialog 2 shows. */
    private String trackInfoTitle(Audio396106 audio, int position) throws InterruptedException {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        audio.onContextItemSelected(item);
        // Waits at most 500 rounds of 10 ms, about five seconds, for the background tag read to
        // reach the main thread and open the dialog.
        for (int i = 0; i < 500 && !audio.showingTrackInfo; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void audio396110ShowsItsOwnListAndPlaysATappedTrack() {
        launch(Audio396110.class);
        assertEquals("Audio Mixes", screen.getTitle().toString());
        // Position 3 here is "Night", which the tap below plays.
        assertEquals(Arrays.asList("Mix 1", "Mix 2", "Mix 3", "Night", "Example Radio"), rowTitles());
        assertEquals(PlaylistStatus.SAVED, Audio396110_PlaylistManager.readStatus(screen));

        list().findViewHolderForAdapterPosition(3).itemView.performClick();
        run();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals("Night", audioService.getNowPlayingText());
    }

    @Test
    public void audio396107RefreshesThroughItsOwnManager() throws Exception {
        // A list that an earlier run saved, which the screen loads instead of expanding its arrays.
        new Playlist.PlaylistFileIo(PlaylistTest.build("chime.wav", "asset")).save(app, "Audio396107_playlist.json");
        launch(Audio396107.class);
        assertEquals("Audio Shows", screen.getTitle().toString());
        // A saved one-track list is shown as it was saved, as the single row "Title 0".
        assertEquals(Arrays.asList("Title 0"), rowTitles());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        run();
        // After refresh the arrays are expanded into five rows and the manager records SAVED.
        assertEquals(Arrays.asList("Show 1", "Show 2", "Show 3", "Talk Radio", "Chime"), rowTitles());
        assertEquals(PlaylistStatus.SAVED, Audio396107_PlaylistManager.getStatus(screen));
    }

    @Test
    public void audio396110ShowsStreamInfoThroughItsCallbacks() throws Exception {
        Audio396106 audio = launch(Audio396110.class);
        String separator = System.getProperty("line.separator");
        // Position 4 is "Example Radio"; the dialog title is the track title, a blank line, then
        // the song title from the server's status body.
        assertEquals("Example Radio" + separator + separator + "Band - Song", trackInfoTitle(audio, 4));
    }

    @Test
    public void audio396107ShowsAssetInfoThroughItsCallbacks() throws Exception {
        Audio396106 audio = launch(Audio396107.class);
        // With no saved list, the arrays give the five rows shown after refresh above, so position
        // 4 is "Chime".
        assertEquals("Chime", trackInfoTitle(audio, 4));
        assertEquals("A short chime that ships with the app", audio.trackInfoDescription);
    }
}
