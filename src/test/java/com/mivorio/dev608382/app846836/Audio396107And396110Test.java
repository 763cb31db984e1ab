package com.mivorio.dev608382.app846836;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Audio396107 and Audio396110 opened from their launcher entries, each with its own arrays,
 * title, playlist manager and track-info callback classes. The hosts their arrays name are
 * reached through a proxy: a server on 127.0.0.1 that answers their M3U lists and status pages.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio396107And396110Test {
    private static final String P = "com.mivorio.dev608382.app846836.";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String m3u = "one.mp3\ntwo.mp3\n";
    private ServiceController<AudioService> player;
    private AudioService audioService;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.endsWith(".m3u") ? m3u : "1,1,5,10,4,128,Band - Song").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        player = Robolectric.buildService(AudioService.class, start).create();
        audioService = player.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audioService.onBind(start));
        Intent cache = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class, cache).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(cache));
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /** Opens the screen the way the launcher does, from its entry in the manifest. */
    private <T extends Audio396106> T launch(Class<T> screen) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(screen.getName())) {
                Intent intent = new Intent(main).setClassName(app, info.activityInfo.name);
                ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
                runManagers();
                return controller.get();
            }
        }
        throw new AssertionError(screen.getName() + " is no launcher entry");
    }

    /** Runs each intent that the screens started on a playlist manager, as Android would. */
    private void runManagers() {
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.endsWith("_PlaylistManager")) {
                try {
                    Class<?> type = Class.forName(name);
                    IntentService manager = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
                    Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(manager, intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> rows(Audio396106 screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Asks for a track's info from its context menu and waits for the dialog that shows it. */
    private static String trackInfoTitle(Audio396106 screen, int position) throws InterruptedException {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void audio396110ShowsItsOwnListAndPlaysATappedTrack() {
        Audio396110 screen = launch(Audio396110.class);

        assertEquals("Audio Mixes", screen.getTitle().toString());
        assertEquals("[Mix 1, Mix 2, Night, Example Radio]", rows(screen).toString());
        assertEquals(PlaylistStatus.SAVED, Audio396110_PlaylistManager.readStatus(screen));
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView.performClick();
        player.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals("Night", audioService.getNowPlayingText());
    }

    @Test
    public void audio396107RefreshesThroughItsOwnManager() {
        Audio396107 screen = launch(Audio396107.class);
        assertEquals("Audio Shows", screen.getTitle().toString());
        assertEquals("[Show 1, Show 2, Talk Radio, Chime]", rows(screen).toString());

        m3u = "one.mp3\ntwo.mp3\nthree.mp3\n";
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        runManagers();
        assertEquals("[Show 1, Show 2, Show 3, Talk Radio, Chime]", rows(screen).toString());
        assertTrue(app.getFileStreamPath("Audio396107_playlist.json").exists());
    }

    @Test
    public void audio396110ShowsStreamInfoThroughItsCallbacks() throws Exception {
        Audio396110 screen = launch(Audio396110.class);
        String separator = System.getProperty("line.separator");
        assertEquals("Example Radio" + separator + separator + "Band - Song", trackInfoTitle(screen, 3));
    }

    @Test
    public void audio396107ShowsAssetInfoThroughItsCallbacks() throws Exception {
        Audio396107 screen = launch(Audio396107.class);
        assertEquals("Chime", trackInfoTitle(screen, 3));
        assertEquals("A short chime that ships with the app", screen.trackInfoDescription);
    }
}
