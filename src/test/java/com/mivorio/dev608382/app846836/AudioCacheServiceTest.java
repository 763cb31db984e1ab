/*
 * Drives the cache's services against a local HTTP server with three paths: a whole 100000-byte
 * track, a held 8 MiB track and an HTML page. A local receiver turns each cache broadcast into a
 * short word in events, and the tests wait on those words. deliverStarts hands every queued
 * service start to one instance per class, and await repeats that delivery with main-looper idling
 * until a condition holds. Each test starts with a fresh static registry and a cache service made
 * current for the shared file.
 */
package com.mivorio.dev608382.app846836;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads into the cache through AudioCacheService, FileDownloader, FileFetcher, the saver and
 * the loader, from an HTTP server on 127.0.0.1. Services the cache starts are run as Android
 * would: one instance per class, each start delivered to onStartCommand, IntentService work on
 * its own thread.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev608382.app846836.";
    private static final byte[] AUDIO = new byte[100000];

    private HttpServer server;
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private AudioCacheService service;
    /**
     * Keyed by class name for the helper services and by "cache" plus a count for each cache
     * service built, the first being "cache0".
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Starts of the player service are collected here rather than run, so a test can check which
     * action was asked for.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length is 8 << 20 bytes, which is 128 chunks of 65536: one is sent at
            // once and the other 127 only after release.
            exchange.sendResponseHeaders(200, 8 << 20);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(new byte[65536]);
                out.flush();
                // Keeps the download in the DOWNLOADING state until a test counts the latch down
                // or ten seconds pass.
                release.await(10, TimeUnit.SECONDS);
                for (int i = 1; i < 128; i++) {
                    out.write(new byte[65536]);
                }
            } catch (Exception e) {
                // the client went away after its cancel
            }
            exchange.close();
        });
        // Answers 200 with an HTML type so that the downloader has to reject it by MIME type.
        server.createContext("/page", exchange -> {
            byte[] html = "<html><body>Not found</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        // Clears any cache left in the static registry by an earlier test.
        AudioCacheService.registerCache("audio_cache.dat", null);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps the last dot-separated part of the action, so
                // ".AudioCache.broadcast.SAVED" becomes "SAVED".
                String event = action.substring(action.lastIndexOf('.') + 1);
                if (event.equals("STATUS_CHANGE")) {
                    // A status change is recorded as the new status itself, which is why
                    // DOWNLOADED can appear both from a status change and from the DOWNLOADED
                    // broadcast.
                    event = intent.getStringExtra(P + "extra.STATUS");
                } else if (event.equals("PROGRESS")) {
                    event += " " + intent.getLongExtra(P + "extra.PROGRESS_BYTES", 0);
                } else if (event.equals("ERROR")) {
                    String message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                    event += " " + intent.getStringExtra(P + "extra.FILE") + (message == null ? "" : ": " + message);
                }
                events.add(event);
            }
        };
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.STATUS_CHANGE");
        for (String action : new String[] { "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED" }) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "AudioCacheUpdater.broadcast.CANCELLED");
        // The broadcasts carry the default category, and an intent with a category matches only a
        // filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startCacheService();
        // With no cache file yet, the loader finds none and the service reports a plain error.
        await(() -> events.contains("ERROR "));
        // Cleared so that each test's assertions see only the events it causes.
        events.clear();
    }

    @After
    public void tearDown() {
        // Frees any held slow response so that its handler can finish before the server stops.
        release.countDown();
        server.stop(0);
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
    }

    /** Started as the screens bind it: the shared cache file is made current. */
    private void startCacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // With nothing running yet the key is "cache0", which the restart test removes by that
        // name.
        running.put("cache" + running.size(), controller);
        service = controller.get();
        service.setCurrentFile("audio_cache.dat");
    }

    private String uri(String path) {
        // Uses the port the system chose, since the server binds to port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Hands each service start to its one instance; starts outside the cache are kept aside. */
    private void deliverStarts() throws Exception {
        Intent intent;
        // Drains Robolectric's queue of started services, which is filled by startService calls
        // and by the services themselves.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                otherStarts.add(intent);
                continue;
            }
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                // Builds each service class only once, so later starts reach the same instance, as
                // they would on a device.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }
            Service target = controller.get();
            target.onStartCommand(intent, 0, 1);
            if (shadowOf(target).isStoppedBySelf() && intent.getAction() != null) {
                // A cancel's stopSelf ends the service, dropping the cancel intent it queued.
                controller.destroy();
                running.remove(name);
            }
        }
    }

    /**
     * Each round delivers queued starts, runs the main looper's pending broadcasts and callbacks,
     * and then tests the condition; it fails after 15 seconds and lists the events seen so far.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            deliverStarts();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out; events " + events, System.currentTimeMillis() < end);
            // The sleep gives the IntentService worker threads and the server time to move on
            // between rounds.
            Thread.sleep(10);
        }
    }

    @Test
    public void downloadsIntoTheCacheAndPlaysAndSurvivesARestartAndDeletes() throws Exception {
        String uri = uri("/song.mp3");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        // The pending intent is the play request that the cache later sends, seen below as the
        // first entry in otherStarts.
        assertTrue(service.download(uri, false, true, PendingIntent.getService(app, 1, play, 0)));
        await(() -> events.contains("SAVED"));

        File file = new File(service.getPath(uri));
        assertEquals(new File(app.getFilesDir(), "audio"), file.getParentFile());
        // The zero-filled body is written whole: 100000 bytes.
        assertEquals(AUDIO.length, file.length());
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertEquals(file.getPath(), service.getFilePath(service.getItem(uri).fileName));
        // The downloader's PROGRESS may reach this receiver before the service's relayed DOWNLOADING.
        assertTrue(events.remove("PROGRESS " + AUDIO.length));
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED, DOWNLOADED, SAVED]", events.toString());
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());

        // A restart: the service and the static registry are gone, the loader reads the file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Destroys the first cache service, so the one started next has to read its state back
        // from the file.
        running.remove("cache0").destroy();
        startCacheService();
        // Right after start the entry is still unknown, until the loader's LOADED broadcast.
        assertFalse(service.hasEntry(uri));
        await(() -> events.contains("LOADED"));
        assertTrue(service.isDownloaded(uri));
        assertEquals(file.getPath(), service.getPath(uri));
        // Asked again, the file in the cache is reported with no download and no notification.
        assertTrue(service.enqueueDownload(uri));
        assertNull(shadowOf(service).getLastForegroundNotification());

        assertTrue(service.deleteDownload(uri));
        await(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        // Deleting resets the entry to READY rather than removing it.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(uri).status);
    }

    @Test
    public void aScreensOwnCacheFileIsMergedIntoTheSharedOneAndDeletedOnce() throws Exception {
        AudioCacheMap legacy = new AudioCacheMap();
        // A screen's own cache file with one downloaded entry, while the shared cache holds a
        // different entry that is only queued.
        legacy.setPath("http://host/a.mp3", legacy.createPath("http://host/a.mp3"));
        legacy.setDownloaded("http://host/a.mp3", true);
        legacy.save(app, "Audio396104_cache.dat", new CancelFlag());
        service.setStatus("http://host/b.mp3", CacheItem.CacheStatus.QUEUED);

        service.mergeAndDelete("Audio396104_cache.dat");
        await(() -> events.contains("LOADED"));
        assertTrue(service.isDownloaded("http://host/a.mp3"));
        // The merge adds the file's entry and keeps the entry the shared cache already had.
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem("http://host/b.mp3").status);
        assertFalse(app.getFileStreamPath("Audio396104_cache.dat").exists());

        // Recorded as merged: no loader is started for it again.
        service.mergeAndDelete("Audio396104_cache.dat");
        // The await above drained the queue, so null here means the second call started nothing.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void aChangeWhileASaveIsInFlightIsWrittenByTheNextSaveIfChanged() throws Exception {
        service.setStatus("http://host/a.mp3", CacheItem.CacheStatus.QUEUED);
        // Asks for a save directly, and deliverStarts then hands the saver its start.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        deliverStarts();
        // The saver has written the file; its SAVED is not yet received.
        do {
            Thread.sleep(10);
        } while (!app.getFileStreamPath("audio_cache.dat").exists());
        // Made after the first save has written its file, so only a later save can contain this
        // entry.
        service.setStatus("http://host/b.mp3", CacheItem.CacheStatus.QUEUED);
        await(() -> events.contains("SAVED"));

        Intent saveIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE");
        // Because b changed after the first save, a save asked for only when something has changed
        // still writes, giving a second SAVED.
        service.onStartCommand(saveIfChanged.putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        await(() -> Collections.frequency(events, "SAVED") == 2);
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "audio_cache.dat", new CancelFlag());
        assertTrue(saved.hasEntry("http://host/b.mp3"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        Intent downloaded = new Intent(P + "FileDownloader.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Names a cache file that is not the current one, so the shared cache must not gain the
        // entry.
        downloaded.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat");
        downloaded.putExtra(P + "extra.FROM_URI", "http://host/c.mp3");
        downloaded.putExtra(P + "extra.TO_PATH", "/files/audio/c.mp3");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        await(() -> events.contains("DOWNLOADED"));

        assertFalse(service.hasEntry("http://host/c.mp3"));
        AudioCacheMap other = new AudioCacheMap();
        other.load(app, "other.dat", new CancelFlag());
        assertTrue(other.isDownloaded("http://host/c.mp3"));
        // The entry's file name is the last segment of the target path "/files/audio/c.mp3".
        assertEquals("c.mp3", other.getItem("http://host/c.mp3").fileName);
    }

    /** The updater, held where it opens the named file until the test lets it go on. */
    public static class HeldUpdater extends AudioCacheUpdater {
        String file;
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch go = new CountDownLatch(1);

        /**
         * Only the chosen file name blocks; every other open goes straight through.
         */
        private void hold(String name) {
            if (name.equals(file)) {
                // Tells the test that the worker has reached the file, then waits up to 15 seconds
                // for go.
                held.countDown();
                try {
                    go.await(15, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            hold(name);
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            hold(name);
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void anUpdateCancelledWhileItLoadsOrSavesIsReportedCancelledAndWritesNothing() throws Exception {
        // Saves an empty file so that the update finds one to load.
        new AudioCacheMap().save(app, "other.dat", new CancelFlag());
        Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra(P + "extra.KEY", "http://host/c.mp3")
                .putExtra(P + "extra.PATH", "/files/audio/c.mp3");
        // Held as it loads the file, then as it writes the file's replacement.
        for (String file : new String[] { "other.dat", "other.dat.tmp" }) {
            ServiceController<HeldUpdater> updater = Robolectric.buildService(HeldUpdater.class).create();
            updater.get().file = file;
            updater.get().onStartCommand(update, 0, 1);
            assertTrue(updater.get().held.await(15, TimeUnit.SECONDS));
            // The cancel arrives as start 2 while the worker is still blocked inside start 1.
            updater.get().onStartCommand(new Intent(P + "AudioCacheUpdater.action.CANCEL"), 0, 2);
            updater.destroy();
            updater.get().go.countDown();
            // remove both finds and consumes the word, so the next pass waits for its own
            // CANCELLED.
            await(() -> events.remove("CANCELLED"));
        }
        AudioCacheMap other = new AudioCacheMap();
        other.load(app, "other.dat", new CancelFlag());
        // Neither cancelled pass left the entry in the file.
        assertFalse(other.hasEntry("http://host/c.mp3"));
    }

    @Test
    public void cancelStopsTheDownloadAndKeepsNoFile() throws Exception {
        String uri = uri("/slow.mp3");
        service.enqueueDownload(uri);
        // DOWNLOADING is reached once the first 64 KiB chunk has arrived and the server is holding
        // the rest.
        await(() -> service.getItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);

        service.cancelDownload(uri);
        // deliverStarts destroys the downloader after the stop that follows its cancel, so its
        // absence from running marks the cancel as handled.
        await(() -> running.get(FileDownloader.class.getName()) == null);
        endHeldDownload();
        await(() -> events.contains("SAVED"));

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(uri).status);
        assertFalse(service.isDownloaded(uri));
        // Neither the cache path nor any other file remains in the audio folder.
        assertFalse(new File(service.getPath(uri)).exists());
        assertEquals(0, new File(app.getFilesDir(), "audio").list().length);
    }

    /** Lets the held response go on; the stopped downloader's worker ends once its fetch returns. */
    private void endHeldDownload() throws InterruptedException {
        release.countDown();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // IntentService names its worker thread "IntentService[" plus the service name plus
            // "]", so this joins the downloader's worker for up to 15 seconds.
            if (thread.getName().equals("IntentService[FileDownloader]")) {
                thread.join(15000);
            }
        }
    }

    @Test
    public void aCancelNamingNoDownloadStopsTheRunningOne() throws Exception {
        String uri = uri("/slow.mp3");
        service.enqueueDownload(uri);
        await(() -> service.getItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);

        // A cancel with no uri extra is sent straight to the downloader, not through the cache
        // service.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        await(() -> running.get(FileDownloader.class.getName()) == null);
        endHeldDownload();
        await(() -> service.getItem(uri).status == CacheItem.CacheStatus.CANCELLED);
    }

    @Test
    public void aCancelForAQueuedDownloadBringsNoError() throws Exception {
        String slow = uri("/slow.mp3");
        String queued = uri("/song.mp3");
        // The query string makes a distinct cache key while the server still answers with the
        // song.
        String next = uri("/song.mp3?next");
        service.enqueueDownload(slow);
        service.enqueueDownload(queued);
        await(() -> service.getItem(slow).status == CacheItem.CacheStatus.DOWNLOADING);
        // The cancel names a download that is not running; the one queued after it is done once the
        // worker has passed the cancel.
        service.cancelDownload(queued);
        service.enqueueDownload(next);
        deliverStarts();
        // Lets the slow download finish so the worker can reach the cancel and then the next
        // request.
        release.countDown();
        await(() -> service.isDownloaded(next));
        assertFalse(events.toString(), events.toString().contains("ERROR"));
    }

    @Test
    public void aDirectoryTargetTakesTheSourcesFileName() throws Exception {
        File dir = new File(app.getFilesDir(), "audio");
        dir.mkdirs();
        Intent request = new Intent(app, FileDownloader.class);
        request.putExtra(P + "extra.FROM_URI", uri("/song.mp3"));
        // The target is the folder itself, so the downloader adds the source's last path segment,
        // song.mp3.
        request.putExtra(P + "extra.TO_PATH", dir.getPath());
        request.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat");
        app.startService(request);
        await(() -> events.contains("DOWNLOADED"));
        assertEquals(AUDIO.length, new File(dir, "song.mp3").length());
    }

    @Test
    public void anHtmlResponseEndsInTheErrorBroadcastWithNoFile() throws Exception {
        String uri = uri("/page");
        service.enqueueDownload(uri);
        await(() -> service.getItem(uri).status == CacheItem.CacheStatus.ERROR);

        // The receiver builds this word as "ERROR ", then the file extra, then ": " and the
        // message, so the file extra here is the page's uri.
        assertTrue(events.toString(), events.get(events.size() - 1).startsWith("ERROR " + uri + ": Unacceptable MIME type text/html"));
        assertFalse(service.isDownloaded(uri));
        // The rejected response leaves no file in the audio folder.
        assertEquals(0, new File(app.getFilesDir(), "audio").list().length);
    }
}
