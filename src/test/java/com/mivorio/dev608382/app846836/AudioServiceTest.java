/*
 * Exercises AudioService through the same intents and binder the screens use, and records every
 * local state or error broadcast in order so that tests can assert the exact sequence. setUp gives
 * every media source a 2000 ms duration, builds a three-track playlist, creates the service with a
 * START intent, and takes the instance back out of its LocalBinder. Later commands go through
 * command(), which delivers a started intent to the same controller and then drains the main
 * looper so that posted callbacks have run before any assertion. play() moves the looper clock
 * forward so that tracks progress and end. The tests share the broadcasts list and the playlist
 * field.
 */
package com.mivorio.dev608382.app846836;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService started and bound the way the screens do it, with Robolectric's MediaPlayer
 * standing in for the device: each track lasts 2 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix for the app's actions, extras and broadcasts; every intent string here is P
     * plus a suffix.
     */
    private static final String P = "com.mivorio.dev608382.app846836.";

    /**
     * Holds state names in arrival order. An error broadcast carries no STATE extra, so its action
     * is stored instead, and that is why expected strings such as "[Stopped, ...ERROR]" mix the
     * two kinds.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Duration 2000 ms and preparation delay 0 for any source, so two seconds of looper time
        // run one whole track to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An intent is only delivered when the filter holds every one of its categories, so
        // broadcasts sent with CATEGORY_DEFAULT need this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                broadcasts.add(state != null ? state : intent.getAction());
            }
        }, filter);
        // Three streamed tracks titled A, B and C at indices 0, 1 and 2, all of type "file", with
        // empty descriptions.
        playlist = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication(), "Audio396104", "Songs").addTracks(
                new String[] {"http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/c.mp3"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"file", "file", "file"}).build();
        // onStart binds with START and player type 0.
        Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class);
        start.putExtra(P + "extra.PLAYER_TYPE", 0);
        // Only create() runs here. onStartCommand is not called, so nothing plays until a test
        // sends a command.
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Binding is done by hand. The binder's serviceRef yields the instance, and
        // tappingTrackPlaysIt checks that it is the controller's own.
        LocalBinder binder = (LocalBinder) controller.get().onBind(start);
        service = (AudioService) binder.serviceRef.get();
    }

    private void command(String action, int index) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
        if (index >= 0) {
            // A negative index leaves TRACK_INDEX out, which is how pause, next, previous and stop
            // are sent.
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        // The startId is always 1 here. Idling afterwards runs the main-thread work that prepare
        // and the state broadcasts post.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What playTrack does on a tap. */
    private void tap(int position) {
        // The playlist's current index is set before the list is handed over, and the same index
        // also travels in the PLAY intent.
        playlist.setCurrentIndex(position);
        service.setPlaylist(playlist);
        service.startPosition = 0;
        service.setContinuePlayback(false);
        command(service.getPlayAction(), position);
    }

    private void play(int seconds) {
        // With 2 s tracks, play(2) spans exactly one track length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void tappingTrackPlaysIt() {
        assertSame(controller.get(), service);
        tap(1);
        assertEquals("[Preparing, Playing]", broadcasts.toString());
        assertEquals("B", service.getNowPlayingText());
        assertEquals(2000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        int position = service.getCurrentPosition();
        play(1);
        // One second of looper time must move the position forward by at least 1000 ms.
        assertTrue(service.getCurrentPosition() >= position + 1000);
    }

    @Test
    public void eachKindOfTrackPlaysFromItsSource() throws Exception {
        // Marks b.mp3 as downloaded to a temp file. B should then play from the local file without
        // streaming, while A, which has no cache entry, streams.
        AudioCacheMap cache = new AudioCacheMap();
        File file = File.createTempFile("track", ".mp3");
        cache.setPath("http://localhost/b.mp3", file.getPath());
        cache.setDownloaded("http://localhost/b.mp3", true);
        AudioCacheMap.directory = file.getParent();
        AudioCacheService.registerCache("audio_cache.dat", cache);
        tap(1);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        tap(0);
        assertTrue(service.isStreaming());
        // Unregisters the cache and switches to a single asset track, the third kind of source,
        // which also plays without streaming.
        AudioCacheService.registerCache("audio_cache.dat", null);
        playlist = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication(), "Audio396104", "Songs").addTracks(new String[] {"chime.wav"},
                new String[] {"Chime"}, new String[] {""}, new String[] {"asset"}).build();
        tap(0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void controlsActOnPlayback() {
        tap(0);
        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        command(service.getPlayAction(), 0);
        // Resuming broadcasts Playing again, so there are four states in order.
        assertEquals("[Preparing, Playing, Paused, Playing]", broadcasts.toString());
        // Next moves the index from 0 to 1, and previous brings it back to 0 while playback
        // continues.
        command(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        command(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        command(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // Once stopped, position and duration both report -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void trackEndMovesOnAsRepeatModeSays() {
        // Trace from the last track, C. After 3 s with ONE_TRACK, C has ended at 2 s and restarted
        // on index 2, 1 s in. With ALL_TRACKS, 1 s later it wraps to 0. With OFF, track 0 ends and
        // index 1 plays, then index 2, and the end of the last track stops playback instead of
        // wrapping.
        tap(2);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(3);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        assertEquals(1, playlist.getCurrentIndex());
        play(2);
        play(2);
        assertTrue(service.isStopped());
    }

    /** Hands the service what an interstitial started with startService. */
    private void deliverStartedService() {
        // Takes the intent the ad code passed to startService and delivers it with startId 2.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        controller.withIntent(started).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interstitialPausesPlaybackAndItsCloseResumesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A static switch that makes interstitial loads fill. It is reset at the end of the test
        // so that other tests do not see it.
        InterstitialAd.fillLoadsForTest = true;
        AdMobInterstitial ad = new AdMobInterstitial("unit");
        ad.initializeInterstitial(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // First round, with nothing playing: no item is recorded as paused, and closing the ad
        // starts no service.
        ad.showInterstitial(activity);
        deliverStartedService();
        assertNull(InterstitialHelperBase.pausedAudioItem);
        ad.interstitialAd.closeForTest();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Second round, with B playing: showing the ad pauses playback and records B, and closing
        // it starts a service intent that resumes playback.
        tap(1);
        ad.initializeInterstitial(activity);
        shadowOf(Looper.getMainLooper()).idle();
        ad.showInterstitial(activity);
        deliverStartedService();
        assertTrue(service.isPaused());
        assertEquals("B", InterstitialHelperBase.pausedAudioItem.title);
        ad.interstitialAd.closeForTest();
        deliverStartedService();
        assertTrue(service.isPlaying());
        InterstitialAd.fillLoadsForTest = false;
    }

    /** Group 11's intent, fired after the download with no screen there to hand its list over. */
    @Test
    public void downloadThenPlayLoadsTheListThroughItsManager() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Writes the list to the file the pending load intent names, so the manager can read it
        // back.
        new Playlist.PlaylistFileIo(playlist).save(context, "Audio396104_playlist.json");
        // A PLAY intent that carries everything playback needs without a bound screen: the track
        // index, player type, list id, manager prefix, title and a PendingIntent that loads the
        // list.
        Intent intent = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", 2);
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        intent.putExtra(P + "extra.PLAYLIST_ID", "Audio396104");
        intent.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio396104_PlaylistManager.getPrefix());
        intent.putExtra(P + "extra.TITLE", "C");
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                Audio396104_PlaylistManager.createLoadIntent(context, "Audio396104_playlist.json"), 0));
        controller.withIntent(intent).startCommand(0, 1);
        // The title from the TITLE extra shows before the list has loaded.
        assertEquals("C", service.getNowPlayingText());
        // The service fires the pending load intent; it is picked up here and handed to a manager.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Audio396104_PlaylistManager manager =
                Robolectric.buildService(Audio396104_PlaylistManager.class).create().get();
        // Runs onHandleIntent on its own thread, as an IntentService worker would. The join and
        // then the idle let the result the manager posts reach the service on the main thread.
        Thread worker = new Thread(() -> manager.onHandleIntent(load));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("C", service.getCurrentItem().title);
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        // A list its manager can't load ends the wait with an error.
        intent.putExtra(P + "extra.PLAYLIST_ID", "Audio396114");
        controller.withIntent(intent).startCommand(0, 2);
        Intent missing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Points FILENAME at a file that does not exist, so the load fails. The service should
        // then stop and send ERROR as its last broadcast.
        missing.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME", "none.json");
        Thread failing = new Thread(() -> manager.onHandleIntent(missing));
        failing.start();
        failing.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertEquals(P + "broadcast.ERROR", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void aScreenThatBindsTurnsOffThePendingAutoplay() {
        Intent intent = new Intent(P + "audio.action.PLAY", null, RuntimeEnvironment.getApplication(),
                AudioService.class);
        intent.putExtra(P + "extra.PLAYLIST_ID", "Audio396104");
        controller.withIntent(intent).startCommand(0, 1);
        // Turning continuation off stands for a screen binding before the list arrives. The loaded
        // list is adopted but not played.
        service.setContinuePlayback(false);
        // A static entry point that hands a loaded list to the running service.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertTrue(service.isStopped());
    }

    @Test
    public void reloadedListKeepsTheCurrentTrack() {
        tap(2);
        // C now sits at index 0. The service should find its current track in the new list, move
        // the index there and carry the Playing state over.
        Playlist reloaded = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication(), "Audio396104", "Songs").addTracks(
                new String[] {"http://localhost/c.mp3", "http://localhost/a.mp3"}, new String[] {"C", "A"},
                new String[] {"", ""}, new String[] {"file", "file"}).build();
        AudioService.onPlaylistLoaded(reloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(0, reloaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, reloaded.playerState);
    }

    @Test
    public void unplayableTrackBroadcastsError() {
        // Makes setting the data source to a.mp3 throw IOException, so tapping it yields Stopped
        // followed by ERROR.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/a.mp3"), new IOException());
        tap(0);
        assertEquals("[Stopped, " + P + "broadcast.ERROR]", broadcasts.toString());
    }
}
