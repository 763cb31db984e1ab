package com.mivorio.dev608382.app846836;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The cache joined to a screen: Audio396104 binds the cache service, syncs the cache with the
 * files on disk, offers the cache actions in the track menu and queues only what can be
 * downloaded. Its tracks are an asset, a remote file and a live stream; the remote file's host is
 * reached through a proxy, a server on 127.0.0.1. The services the cache starts are run as Android
 * would: one instance per class, IntentService work on its own thread.
 */
public class AudioCacheScreenTest extends ScreenTestBase {
    private static final String REMOTE = "http://audio.example.com/music/evening.mp3";
    private static final byte[] AUDIO = new byte[100000];

    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    private Class<? extends MivorioActivity> screenClass = Audio396104.class;

    @Override
    Class<? extends MivorioActivity> screenClass() {
        return screenClass;
    }

    /** Leaves the screen shown and opens another from its launcher entry. */
    private void open(Class<? extends MivorioActivity> type) {
        screenClass = type;
        restart();
    }

    @Before
    public void setUp() throws Exception {
        // Left from an earlier run: marked DOWNLOADED, but its file is gone.
        AudioCacheMap stale = new AudioCacheMap();
        stale.setPath(REMOTE, stale.createPath(REMOTE));
        stale.setStatus(REMOTE, CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheService.registerCache("audio_cache.dat", stale);
        start();
        await(() -> cacheService.getItem(REMOTE).status == CacheItem.CacheStatus.NONE);
    }

    @After
    public void tearDown() {
        release.countDown();
        if (server != null) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
        for (ServiceController<? extends Service> controller : helpers.values()) {
            controller.destroy();
        }
    }

    /** Serves the track; with hold set, sends its first part and waits for release. */
    private void serve(boolean hold) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, hold ? 8 << 20 : AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(AUDIO);
                out.flush();
                if (hold) {
                    release.await(10, TimeUnit.SECONDS);
                    out.write(new byte[8 << 20]);
                }
            } catch (Exception e) {
                // the client went away after its cancel
            }
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    /** The cache's helper services get their starts; the others go to the base's hosting. */
    @Override
    void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (!name.matches(".*\\.(FileDownloader|AudioCache(Loader|Saver|Updater))")) {
            super.deliver(intent);
            return;
        }
        ServiceController<? extends Service> controller = helpers.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            helpers.put(name, controller);
        }
        controller.get().onStartCommand(intent, 0, 1);
        if (shadowOf(controller.get()).isStoppedBySelf() && intent.getAction() != null) {
            // A cancel's stopSelf ends the service, dropping the cancel intent it queued.
            helpers.remove(name).destroy();
        }
    }

    private void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            run();
        }
    }

    private void awaitPlaying(String uri) throws Exception {
        await(() -> audioService.isPlaying() && uri.equals(audioService.getCurrentItem().uri));
    }

    private List<Integer> menuGroups(int position) {
        Menu menu = contextMenu(position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void bindingSyncsTheCacheAndTheMenuQueuesOnlyARemoteFile() {
        // The sync ran once the cache was bound: a DOWNLOADED entry without its file is reset.
        assertEquals(CacheItem.CacheStatus.NONE, AudioCacheService.getCache("audio_cache.dat").getItem(REMOTE).status);

        List<Integer> remote = menuGroups(1);
        assertTrue(remote.toString(), remote.contains(11) && remote.contains(12) && remote.contains(14));
        assertFalse(remote.contains(13) || remote.contains(19));
        for (int position : new int[] { 0, 2 }) {
            List<Integer> groups = menuGroups(position);
            assertFalse(groups.toString(), groups.contains(11) || groups.contains(12));
        }

        ContextMenu menu = new ContextMenuBuilder(screen);
        for (int position = 0; position < 3; position++) {
            MenuItem download = menu.add(12, position, 0, "download");
            screen.onContextItemSelected(download);
        }
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
        assertEquals(REMOTE, started.getStringExtra(P + "extra.FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());

        // Now queued: the menu offers cancel instead of the downloads.
        List<Integer> queued = menuGroups(1);
        assertTrue(queued.toString(), queued.contains(13) && !queued.contains(12));
    }

    @Test
    public void downloadedThenPlayedFromTheCacheThenPausedRewoundStoppedPlayedAndDeleted() throws Exception {
        serve(false);
        // Another screen's track is in the player.
        open(Audio396106.class);
        tapRow(1);
        open(Audio396104.class);
        selectContextItem(1, 11);
        awaitPlaying(REMOTE);
        assertEquals("Evening", text(R.id.track_title));
        File file = new File(cacheService.getPath(REMOTE));
        assertEquals(new File(app.getFilesDir(), "audio"), file.getParentFile());
        assertEquals(AUDIO.length, file.length());
        assertTrue(cacheService.isDownloaded(REMOTE));
        assertFalse(audioService.isStreaming());
        List<Integer> groups = menuGroups(1);
        assertTrue(groups.toString(), groups.containsAll(Arrays.asList(15, 16, 17, 18, 19)) && !groups.contains(14));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        selectContextItem(1, 16);
        assertTrue(audioService.isPaused());
        assertTrue(audioService.getCurrentPosition() > 0);
        selectContextItem(1, 18);
        assertEquals(0, audioService.getCurrentPosition());
        selectContextItem(1, 17);
        assertTrue(audioService.isStopped());

        selectContextItem(1, 15);
        assertTrue(audioService.isPlaying());
        assertFalse(audioService.isStreaming());

        selectContextItem(1, 19);
        await(() -> !cacheService.isDownloaded(REMOTE));
        assertFalse(file.exists());

        // On a fixed list of another screen, with this screen's list in the player.
        open(Audio396106.class);
        selectContextItem(2, 11);
        awaitPlaying("http://audio.example.com/music/morning.mp3");
        assertFalse(audioService.isStreaming());
        assertEquals("Morning", text(R.id.track_title));
    }

    @Test
    public void cancelEndsAHeldBackDownloadWithNoFileKept() throws Exception {
        serve(true);
        selectContextItem(1, 12);
        await(() -> cacheService.getItem(REMOTE).status == CacheItem.CacheStatus.DOWNLOADING);

        selectContextItem(1, 13);
        release.countDown();
        // The downloader's worker ends once the stopped fetch returns.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("IntentService[FileDownloader]")) {
                thread.join(15000);
            }
        }
        run();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cacheService.getItem(REMOTE).status);
        assertFalse(cacheService.isDownloaded(REMOTE));
        assertEquals(0, new File(app.getFilesDir(), "audio").list().length);
    }
}
