/*
 * Tests three background metadata tasks under Robolectric. The fetch test points MetadataFetchTask
 * at a /stream uri on a local HttpServer whose only page is /7.html, and the server can hold each
 * answer on a latch so a test can cancel while the request is in flight. The listener writes
 * results and errors into one list in arrival order. The two retriever tasks read tags that
 * ShadowMediaMetadataRetriever keys by data source, and their callback collects each TrackInfo.
 * Every test drives its task through runToEnd, and stop() afterwards opens the latch and shuts the
 * server down.
 */
package com.mivorio.dev608382.app846836;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /**
     * Each TrackMetadata from onResult and each "uri code" string from onError lands here in
     * arrival order, so one list checks both the kind and the order of the callbacks.
     */
    private final List<Object> calls = new ArrayList<>();
    /**
     * Only a server built by serve(page, true) waits on this latch; stop() opens it so no handler
     * thread stays blocked after the test.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    private final MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
        @Override
        public void onResult(TrackMetadata metadata) {
            calls.add(metadata);
        }

        @Override
        public void onError(String uri, int code) {
            calls.add(uri + " " + code);
        }
    };

    /** Serves page as /7.html on 127.0.0.1, counting each ask and holding each answer until release opens. */
    static HttpServer statusPage(final String page, final CountDownLatch release, final AtomicInteger requests)
            throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The count goes up before the wait, so a caller can see that the request arrived
            // while its answer is still held.
            requests.incrementAndGet();
            try {
                release.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the handler still sends the page.
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes("UTF-8");
            // The body length is known, so the response goes out with a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The uri of a live stream on the status page's host and port. */
    static String streamUri(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private String serve(String page, boolean hold) throws Exception {
        // A latch made with count 0 lets await return at once, so an unheld page is answered
        // without delay.
        server = statusPage(page, hold ? release : new CountDownLatch(0), new AtomicInteger());
        return streamUri(server);
    }

    @After
    public void stop() {
        // Opening the latch before the stop lets a handler still in await finish. Counting down a
        // latch already at zero has no effect.
        release.countDown();
        // The server is null when a test has stopped it itself, as the unreachable-host test does.
        if (server != null) {
            server.stop(0);
        }
    }

    static void runToEnd(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // The loop has no timeout, so a task that never finishes hangs the test. Each pass runs
        // what the task has posted to the main looper, which Robolectric does not run on its own,
        // and the sleep gives the background thread time.
        while (task.getStatus() != AsyncTask.Status.FINISHED) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void fetchParsesTheStatusLine() throws Exception {
        // The fields are read in order as 12 current, 1 status, 40 peak, 100 max, 9 unique and 128
        // bitrate. The title keeps its own comma ("Band - Song, Part 2"), so only the first six
        // commas split fields.
        String uri = serve("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Band - Song, Part 2</body></html>", false);
        MetadataFetchTask task = new MetadataFetchTask(listener);
        task.execute(uri);
        runToEnd(task);

        assertEquals(1, calls.size());
        TrackMetadata metadata = (TrackMetadata) calls.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.streamStatus);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, Part 2", metadata.getSongTitle());
    }

    @Test
    public void badPageReportsTheUriThenNone() throws Exception {
        String uri = serve("<html><body>Not here</body></html>", false);
        MetadataFetchTask task = new MetadataFetchTask(listener);
        task.execute(uri);
        runToEnd(task);

        // An error comes first, then the shared none() sentinel. assertSame requires that exact
        // instance, not an equal one.
        assertEquals(2, calls.size());
        // A page that lacks the comma list reports -3. A host that cannot be reached reports -2 in
        // the next test.
        assertEquals(uri + " -3", calls.get(0));
        assertSame(TrackMetadata.none(), calls.get(1));
    }

    @Test
    public void unreachableHostIsATransientError() throws Exception {
        // The server is started and then stopped, so the uri names a port on which nothing
        // listens.
        String uri = serve("", false);
        server.stop(0);
        server = null;
        MetadataFetchTask task = new MetadataFetchTask(listener);
        task.execute(uri);
        runToEnd(task);

        assertEquals(2, calls.size());
        assertEquals(uri + " -2", calls.get(0));
        assertSame(TrackMetadata.none(), calls.get(1));
    }

    @Test
    public void cancelledFetchCallsNothing() throws Exception {
        // The held answer keeps the request open while cancel(true) runs. Opening the latch then
        // lets the server reply, so runToEnd is not waiting on a stuck connection.
        String uri = serve("1,1,1,1,1,64,Song", true);
        MetadataFetchTask task = new MetadataFetchTask(listener);
        task.execute(uri);
        task.cancel(true);
        release.countDown();
        runToEnd(task);

        // A cancelled task reaches neither onResult nor onError.
        assertEquals(0, calls.size());
    }

    private final List<TrackInfo> infos = new ArrayList<>();
    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            infos.add(info);
        }
    };

    @Test
    public void assetTaskReadsTheTagsThroughItsDescriptor() throws Exception {
        // The bytes are all zero. The shadow answers from the registered tags, not from the file's
        // content.
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // The shadow looks tags up by data source, so this key (the same descriptor, offset 16,
        // length 32) has to match what the task passes to the retriever. Without a match, no tags
        // are found.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        AssetMetadataTask task = new AssetMetadataTask(callback);
        task.execute(fd);
        runToEnd(task);

        assertEquals(1, infos.size());
        assertEquals("Artist", infos.get(0).artist);
        assertEquals("Album", infos.get(0).album);
        assertEquals("1999", infos.get(0).year);
    }

    @Test
    public void streamTaskReadsTheTagsByUriAndGivesNullOnFailure() throws Exception {
        String good = "http://127.0.0.1/good.mp3";
        String bad = "http://127.0.0.1/bad.mp3";
        // The empty header map is part of the key, just as the descriptor, offset and length are
        // for the asset task.
        DataSource source = DataSource.toDataSource(good, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        // Setting the bad uri as the source throws, which sends the task down its failure path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));

        StreamMetadataTask task = new StreamMetadataTask(callback);
        task.execute(good);
        runToEnd(task);
        StreamMetadataTask failing = new StreamMetadataTask(callback);
        failing.execute(bad);
        runToEnd(failing);

        assertEquals(2, infos.size());
        assertEquals("Artist", infos.get(0).artist);
        // Only the artist was registered, so the album comes back null.
        assertNull(infos.get(0).album);
        // A failure still calls the callback once, with null rather than a TrackInfo.
        assertNull(infos.get(1));
    }
}
