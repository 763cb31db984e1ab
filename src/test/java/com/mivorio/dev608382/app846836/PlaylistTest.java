/*
 * Robolectric tests for Playlist and AudioItem. They cover saving and loading through
 * PlaylistFileIo, turning track arrays into playlists through PlaylistExpander (including playlist
 * entries fetched from a loopback HTTP server), index movement under each repeat mode, shuffle and
 * the sameness checks, and parceling an item. The build helper turns alternating file and type
 * arguments into a playlist with generated titles and descriptions. The serve helper answers one
 * path, and two latches can hold its reply so a test can cancel an expansion while the fetch is in
 * flight. The server field is shared between serve and the @After hook, which stops whatever
 * server the test started.
 */
package com.mivorio.dev608382.app846836;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application; its files directory is where PlaylistFileIo reads and writes in
     * these tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by serve, so it stays null in tests that never fetch anything.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // Most tests start no server, so the hook must tolerate null.
        if (server != null) {
            // A delay of 0 stops the server at once instead of waiting for open exchanges to
            // finish.
            server.stop(0);
        }
    }

    /**
     * Arguments are read as file and type pairs, and n = length / 2 drops an odd last argument, so
     * 5 arguments give 2 tracks. A call with no arguments gives an empty playlist. The tests
     * expect null back when the expander cannot handle an entry.
     */
    static Playlist build(String... fileTypePairs) {
        int n = fileTypePairs.length / 2;
        String[] files = new String[n];
        String[] titles = new String[n];
        String[] descriptions = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = fileTypePairs[2 * i];
            types[i] = fileTypePairs[2 * i + 1];
            // Titles and descriptions depend only on position, so two calls with the same pairs
            // produce matching items, which the sameness tests rely on.
            titles[i] = "Title " + i;
            descriptions[i] = "Description " + i;
        }
        // Every call uses the same id and name, so any two playlists built here carry the same
        // identity whatever their tracks are.
        return new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication(), "Audio396104", "list").addTracks(files, titles, descriptions, types).build();
    }

    /** Starts a server on 127.0.0.1 that answers /list.m3u with the given body. */
    private String serve(final String body, final CountDownLatch requested, final CountDownLatch release) throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // With a latch given, the handler signals that the request arrived and then blocks for
            // up to 10 seconds on release. An interrupt is swallowed and the body is still sent.
            if (requested != null) {
                requested.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The byte count is sent as a fixed content length, so the client knows where the body
            // ends.
            exchange.sendResponseHeaders(200, bytes.length);
            // Closing the response stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The URL is built from the port actually bound. Other paths on this server get the
        // HttpServer default 404, which the cancellation test uses.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
    }

    @Test
    public void fileIoRoundTripsWhatTheScreensNeed() throws Exception {
        // The fields are set directly instead of through the constructor, so the saved playlist
        // carries every value the round trip checks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.playlistId = "Audio396104";
        expander.name = "Audio396104/playlist";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = expander.addTracks(new String[] {"a.mp3", "http://h/b.mp3", "http://h/live"},
                new String[] {"A", "B", "C"}, new String[] {"dA", "dB", "dC"},
                new String[] {"asset", "file", "stream"}).build();
        saved.folder = "audio";
        saved.getItem(1).artist = "Band";
        saved.getItem(1).album = "Album";
        saved.getItem(1).year = "1999";
        // This is read just before saving, so the loaded file timestamp can be checked against it
        // within 5 seconds.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFileIo(saved).save(context, "round.json");

        Playlist.PlaylistFileIo fileIo = new Playlist.PlaylistFileIo();
        fileIo.load(context, "round.json");
        Playlist loaded = fileIo.getPlaylist(context);

        // The timestamp is expected to come from the save, not from the load.
        assertTrue(Math.abs(fileIo.fileTimestamp - before) < 5000);
        assertTrue(loaded.isEqualTo(saved));
        assertEquals("audio", loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        AudioItem item = loaded.getItem(1);
        // Joining seven fields into one string checks them all in a single assertion. The "file"
        // type with an http uri is expected to read back as REMOTE_FILE.
        assertEquals("B|dB|http://h/b.mp3|REMOTE_FILE|Band|Album|1999", item.title + "|" + item.description + "|"
                + item.uri + "|" + item.trackType + "|" + item.artist + "|" + item.album + "|" + item.year);
        assertTrue(loaded.getItem(0).isAsset());
        assertTrue(loaded.getItem(2).trackType.isLiveStream());
        // The save is expected to leave no temporary ".part" file next to the target.
        assertFalse(new File(context.getFilesDir(), "round.json.part").exists());
    }

    @Test
    public void fileIoMissingCorruptAndCancelledFiles() throws Exception {
        try {
            // A file that does not exist surfaces as FileNotFoundException rather than a null
            // playlist.
            new Playlist.PlaylistFileIo().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        // A truncated JSON object must fail the load with an IOException and leave the loader in
        // its failed state.
        Files.write(new File(context.getFilesDir(), "corrupt.json").toPath(), "{\"name\":".getBytes());
        Playlist.PlaylistFileIo corrupt = new Playlist.PlaylistFileIo();
        try {
            corrupt.load(context, "corrupt.json");
            fail();
        } catch (java.io.IOException expected) {
            assertTrue(corrupt.hasFailed());
        }

        // This one-track file is the baseline that the cancelled save below must not overwrite.
        Playlist first = build("a.mp3", "asset");
        new Playlist.PlaylistFileIo(first).save(context, "kept.json");
        Playlist.PlaylistFileIo cancelledSave = new Playlist.PlaylistFileIo(build("b.mp3", "asset", "c.mp3", "asset"));
        // When the state is already CANCELLED before save, save is expected to throw
        // InterruptedIOException.
        cancelledSave.state = Playlist.PlaylistFileIo.State.CANCELLED;
        try {
            cancelledSave.save(context, "kept.json");
            fail();
        } catch (java.io.InterruptedIOException expected) {
            assertTrue(cancelledSave.isCancelled());
        }

        Playlist.PlaylistFileIo cancelledLoad = new Playlist.PlaylistFileIo();
        cancelledLoad.state = Playlist.PlaylistFileIo.State.CANCELLED;
        // A cancelled load is expected not to throw; instead it yields no playlist.
        cancelledLoad.load(context, "kept.json");
        assertTrue(cancelledLoad.isCancelled());
        assertNull(cancelledLoad.getPlaylist(context));

        Playlist.PlaylistFileIo reload = new Playlist.PlaylistFileIo();
        reload.load(context, "kept.json");
        // Reading back the one-track playlist shows that the cancelled two-track save left the
        // file as it was.
        assertTrue(reload.getPlaylist(context).isEqualTo(first));
    }

    @Test
    public void expanderTurnsAPlaylistEntryIntoItsListedFiles() throws Exception {
        // The body holds a header, a blank line, an EXTINF line, a relative entry and an absolute
        // entry; only the two entries are expected to become tracks.
        String url = serve("#EXTM3U\n\n#EXTINF:-1,ignored\nep1.mp3\nhttp://other/ep2.mp3\n", null, null);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context, "Audio396104", "list");
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist playlist = expander.addTracks(new String[] {"a.mp3", url}, new String[] {"Intro", "Episode"},
                new String[] {"d0", "d1"}, new String[] {"asset", "playlist"}).build();

        // 1 asset track plus 2 expanded entries gives 3 tracks. The titles are expected as the
        // entry title plus a 1-based number, not the EXTINF text.
        assertEquals(3, playlist.getTrackCount());
        assertEquals("Episode 1", playlist.getItem(1).title);
        // The relative entry is resolved against the playlist URL, replacing its last path
        // segment.
        assertEquals(url.replace("list.m3u", "ep1.mp3"), playlist.getUri(1));
        assertEquals("Episode 2", playlist.getItem(2).title);
        assertEquals("http://other/ep2.mp3", playlist.getUri(2));
        // Expanded tracks keep the description of the entry they came from.
        assertEquals("d1", playlist.getItem(2).description);
        assertTrue(playlist.getItem(2).isDownloadable());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        // This is expected to be true although the track lists differ, which shows that sameness
        // follows the id and name shared with build.
        assertTrue(playlist.isSamePlaylist(build()));
        // Once build returns, the expander reports neither running nor pending.
        assertFalse(expander.isRunning() || expander.isPending());
    }

    @Test
    public void expanderReadsAPlainPlaylistEntryAsAnAssetList() {
        // The track arrays come from resources, with the files, titles, descriptions and types
        // given in that order.
        Playlist playlist = new Playlist.PlaylistExpander(context).addTracks(context, R.array.Audio396114_track_files,
                R.array.Audio396114_track_titles, R.array.Audio396114_track_descriptions, R.array.Audio396114_track_types).build();

        assertEquals(6, playlist.getTrackCount());
        AudioItem remote = playlist.getItem(0);
        assertEquals("Episode 1|http://audio.example.com/podcast/episode1.mp3|REMOTE_FILE", remote.title + "|" + remote.uri + "|" + remote.trackType);
        AudioItem asset = playlist.getItem(2);
        assertEquals("Episode 3|chime.wav|ASSET", asset.title + "|" + asset.uri + "|" + asset.trackType);
        assertEquals("Noon", playlist.getItem(3).title);
        // A playlist entry whose list cannot be read makes the whole build return null.
        assertNull(build("missing.m3u", "playlist"));
    }

    @Test
    public void expanderCancelledWhileFetchingOrFailingBuildsNothing() throws Exception {
        // The requested latch opens once the handler is reached; release lets the handler finish
        // its reply.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        String url = serve("ep1.mp3\n", requested, release);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context, "id", "list")
                .addTracks(new String[] {url}, new String[] {"E"}, new String[] {"d"}, new String[] {"playlist"});
        // The slot starts non-null, so the later assertNull proves that build returned null rather
        // than never assigning.
        final Playlist[] result = {build("x", "asset")};
        // Build runs on a worker thread because it blocks while the server holds the reply.
        Thread worker = new Thread(() -> result[0] = expander.build());
        worker.start();
        // Cancelling only after the request arrived makes sure the cancel hits the fetch in
        // flight.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());
        expander.cancel();
        worker.join(10000);
        // Release comes after the join, so a finished worker shows the cancel ended the build
        // without a response; releasing then lets the handler return before the server stops.
        release.countDown();
        assertFalse(worker.isAlive());
        assertNull(result[0]);
        assertTrue(expander.isCancelled());

        // A path the server does not answer makes build return null.
        assertNull(build("http://127.0.0.1:" + server.getAddress().getPort() + "/none.m3u", "playlist"));
        // An unknown track type also makes build fail to null.
        assertNull(build("a.mp3", "unknown"));
    }

    @Test
    public void onlyAListWithAPlaylistEntryIsExpandable() {
        // Note that the types array comes before the files array here, the reverse of addTracks.
        assertTrue(Playlist.hasExpandableTracks(context, R.array.Audio396114_track_types, R.array.Audio396114_track_files));
        assertFalse(Playlist.hasExpandableTracks(context, R.array.Audio396104_track_types, R.array.Audio396104_track_files));
    }

    @Test
    public void indexRulesAndAdvances() {
        // A new playlist starts with no current track, index -1.
        Playlist playlist = build("a", "asset", "b", "asset", "c", "asset");
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertNull(playlist.getItem(3));
        // An out-of-range index leaves the current index at -1.
        playlist.setCurrentIndex(5);
        assertEquals(-1, playlist.getCurrentIndex());
        assertFalse(playlist.isCurrentIndex(-1));

        // Moving back from no current track lands on the last track, 2 of 3.
        playlist.moveToPrevious();
        assertEquals(2, playlist.getCurrentIndex());
        // A manual next from the last track wraps to 0 even with repeat off.
        assertTrue(playlist.moveToNext(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // An automatic next at the end with the default repeat mode reports false and stays on the
        // last track.
        assertFalse(playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK reports success but keeps the same index, so the track plays again.
        assertTrue(playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        // An empty playlist cannot advance even manually.
        assertFalse(build().moveToNext(Playlist.AdvanceType.MANUAL));
    }

    @Test
    public void shuffleAndIdentity() {
        // Twenty tracks make a shuffle that keeps the original order very unlikely, 1 in 20!
        // orderings.
        String[] tracks = new String[40];
        for (int i = 0; i < 20; i++) {
            tracks[2 * i] = "t" + i;
            tracks[2 * i + 1] = "asset";
        }
        Playlist playlist = build(tracks);
        Playlist same = build(tracks);
        playlist.setCurrentIndex(7);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();
        // Shuffle moves the current item with the order, so the same object stays current.
        assertSame(current, playlist.getCurrentItem());
        assertEquals(20, playlist.getTrackCount());
        // After the shuffle the order differs but the identity matches, and isEqualTo is expected
        // to take order into account.
        assertFalse(playlist.hasSameOrder(same));
        assertTrue(playlist.isSamePlaylist(same));
        assertFalse(playlist.isEqualTo(same));
        assertFalse(playlist.isSamePlaylist(null));
        // The uri of a built track is its file string, so index lookup by item and by uri agree.
        assertEquals(playlist.indexOf(same.getItem(3)), playlist.indexOfUri("t3"));
        assertEquals(-1, playlist.indexOfUri("none"));
    }

    @Test
    public void audioItemKindsSamenessAndParcel() {
        Playlist playlist = build("a.mp3", "asset", "http://h/b.mp3", "file", "http://h/live", "stream");
        AudioItem asset = playlist.getItem(0);
        AudioItem file = playlist.getItem(1);
        AudioItem stream = playlist.getItem(2);
        // An asset has no shareable uri and is not downloadable; a remote file is both; a live
        // stream is shareable but not downloadable.
        assertFalse(asset.hasShareableUri() || asset.isDownloadable());
        assertTrue(file.hasShareableUri() && file.isDownloadable() && !file.trackType.isLiveStream());
        assertTrue(stream.hasShareableUri() && !stream.isDownloadable() && stream.trackType.isLiveStream());
        // Two nulls count as the same, null against an item does not, and an empty item differs
        // from a real track.
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(null, file) || AudioItem.areSame(file, null) || file.isSameTrack(AudioItem.empty()));

        // The year is set before parceling, so the test shows an added field survives the trip.
        file.year = "1999";
        Bundle bundle = new Bundle();
        // The item goes through a Bundle written to a Parcel, the same way extras cross process
        // bounds.
        bundle.putParcelable("GettingTrackInfo", file);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The class loader is needed for the bundle to recreate AudioItem when it is read.
        Bundle restored = parcel.readBundle(AudioItem.class.getClassLoader());
        parcel.recycle();
        AudioItem copy = restored.getParcelable("GettingTrackInfo");
        // The copy must be a new object that still counts as the same downloadable track.
        assertNotSame(file, copy);
        assertTrue(copy.isSameTrack(file) && copy.isDownloadable());
        assertEquals("1999", copy.year);
    }
}
