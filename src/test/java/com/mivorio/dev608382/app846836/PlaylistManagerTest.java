/*
 * Drives the generated PlaylistManager classes of five screens with LOAD, EXPAND, SAVE and CANCEL
 * intents, and checks both the STATUS string each manager keeps in shared preferences and the
 * local broadcasts it sends. The inner Manager class finds each class by name, creates it with
 * Robolectric, resets its static current playlist, and calls onHandleIntent by reflection on the
 * test thread. It then idles the main looper and returns the broadcast action suffixes, joined by
 * spaces. One receiver, registered before each test and removed after it, collects the broadcasts
 * of every screen. Each test repeats its scenario for every screen and passes the screen id as the
 * assertion message.
 */
package com.mivorio.dev608382.app846836;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives each of the five playlist managers with the intents the screens send, and checks the
 * statuses and the local broadcasts the screens' receivers wait for.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The manager class for each id is the id plus "_PlaylistManager", and its prefix embeds the
     * id.
     */
    private static final String[] SCREENS = {"Audio396104", "Audio396106", "Audio396107", "Audio396110", "Audio396114"};
    /**
     * Extra names carry no screen id, unlike the actions and broadcasts, so one name serves every
     * manager.
     */
    private static final String EXTRA = "com.mivorio.dev608382.app846836.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /** One manager, created as Android creates a started IntentService. */
    private class Manager {
        final String screen;
        final String prefix;
        final String filename;
        final Class<? extends IntentService> type;
        final IntentService service;

        Manager(String screen) throws Exception {
            this.screen = screen;
            // The prefix ends with a dot. Actions are prefix + "action." + name and broadcasts are
            // prefix + "broadcast." + name.
            prefix = "com.mivorio.dev608382.app846836." + screen + ".PlaylistManager.";
            filename = screen + "_playlist.json";
            type = Class.forName("com.mivorio.dev608382.app846836." + screen + "_PlaylistManager").asSubclass(IntentService.class);
            service = Robolectric.buildIntentService(type).create().get();
            // setCurrentPlaylist is invoked with no receiver, so it is static. Clearing it stops a
            // list left by an earlier screen or test from leaking in.
            setCurrentPlaylist(null);
        }

        Intent intent(String action, String filename) {
            Intent intent = new Intent(prefix + "action." + action, null, context, type);
            // A null filename leaves FILENAME out, which is how the load error is provoked.
            return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
        }

        /** Handles the intent on this thread as the worker would, and returns the broadcasts' names. */
        String handle(Intent intent) throws Exception {
            broadcasts.clear();
            // onHandleIntent is protected in IntentService, so it is looked up there and made
            // accessible. invoke still dispatches to the subclass override.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
            shadowOf(Looper.getMainLooper()).idle();
            StringBuilder names = new StringBuilder();
            for (Intent broadcast : broadcasts) {
                // For example, "…Audio396104.PlaylistManager.broadcast.PLAYLIST_LOADED" becomes
                // "broadcast.PLAYLIST_LOADED".
                names.append(names.length() == 0 ? "" : " ").append(broadcast.getAction().substring(prefix.length()));
            }
            return names.toString();
        }

        String status() {
            // The preferences file is named by the prefix without its trailing dot.
            return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
        }

        String lastExtra(String name) {
            // Reads from the most recent broadcast and throws if there was none.
            return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + name);
        }

        void setCurrentPlaylist(Playlist playlist) throws Exception {
            Method method = type.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            method.setAccessible(true);
            method.invoke(null, playlist);
        }
    }

    @Before
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        for (String screen : SCREENS) {
            // Five names for each of the five screens gives 25 actions on one filter.
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
                filter.addAction("com.mivorio.dev608382.app846836." + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void loadReportsFreshStaleMissingAndError() throws Exception {
        for (String screen : SCREENS) {
            Manager manager = new Manager(screen);
            // build takes a file and a track type for each track.
            Playlist saved = PlaylistTest.build("a.mp3", "asset");
            new Playlist.PlaylistFileIo(saved).save(context, manager.filename);

            assertEquals(screen, "broadcast.PLAYLIST_LOADED", manager.handle(manager.intent("LOAD", manager.filename)));
            assertEquals(screen, "FRESH", manager.status());
            assertEquals(screen, saved.playlistId, manager.lastExtra("PLAYLIST_ID"));

            File file = new File(context.getFilesDir(), manager.filename);
            // Backdating the file by 25 hours makes a load with the default max age report STALE
            // through PLAYLIST_NOT_LOADED.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
            assertEquals(screen, "broadcast.PLAYLIST_NOT_LOADED", manager.handle(manager.intent("LOAD", manager.filename)));
            assertEquals(screen, "STALE", manager.lastExtra("STATUS"));
            assertEquals(screen, "STALE", manager.status());
            // A max age of 0, as createLoadIntent sends, accepts any age.
            manager.handle(manager.intent("LOAD", manager.filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
            assertEquals(screen, "FRESH", manager.status());

            // With the file gone, the status becomes NOT_FOUND.
            assertTrue(file.delete());
            assertEquals(screen, "broadcast.PLAYLIST_NOT_LOADED", manager.handle(manager.intent("LOAD", manager.filename)));
            assertEquals(screen, "NOT_FOUND", manager.status());

            // With no FILENAME, the status comes back as ERROR_LOADING on an ERROR broadcast.
            assertEquals(screen, "broadcast.ERROR", manager.handle(manager.intent("LOAD", null)));
            assertEquals(screen, "ERROR_LOADING", manager.lastExtra("STATUS"));
        }
    }

    @Test
    public void expandBuildsTheScreensArraysThenSaves() throws Exception {
        // A running AudioService, used to check that an expansion replaces the list it is playing.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        for (String screen : SCREENS) {
            Manager manager = new Manager(screen);
            // A shell with only an id and a name and no tracks. The same instance goes to the
            // manager and to the service.
            Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(context);
            shell.playlistId = screen;
            shell.name = screen + "/playlist";
            Playlist base = shell.build();
            manager.setCurrentPlaylist(base);
            audio.get().setPlaylist(base);
            // Every screen expands from the Audio396104 arrays. SAVE_AFTER_EXPANDING makes the
            // manager send two broadcasts, EXPANDED and then SAVED.
            Intent expand = manager.intent("EXPAND", manager.filename)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio396104_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio396104_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio396104_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio396104_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

            assertEquals(screen, "broadcast.PLAYLIST_EXPANDED broadcast.PLAYLIST_SAVED", manager.handle(expand));
            assertEquals(screen, screen, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(screen, "SAVED", manager.status());
            Playlist.PlaylistFileIo fileIo = new Playlist.PlaylistFileIo();
            fileIo.load(context, manager.filename);
            Playlist saved = fileIo.getPlaylist(context);
            // The saved file must still be the same list as the shell, now holding one track per
            // entry of the files array.
            assertTrue(screen, saved.isSamePlaylist(base));
            assertEquals(screen, context.getResources().getStringArray(R.array.Audio396104_track_files).length, saved.getTrackCount());
            // The service playing the shell takes the expanded list in its place.
            assertEquals(screen, saved.getTrackCount(), audio.get().getPlaylist().getTrackCount());
        }
        // Destroyed once, after every screen has run against the same service.
        audio.destroy();
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnError() throws Exception {
        for (String screen : SCREENS) {
            Manager manager = new Manager(screen);
            // With the current playlist reset to null, both SAVE and EXPAND fail, setting
            // ERROR_SAVING and then ERROR_EXPANDING.
            assertEquals(screen, "broadcast.ERROR", manager.handle(manager.intent("SAVE", manager.filename)));
            assertEquals(screen, "ERROR_SAVING", manager.status());
            assertEquals(screen, "broadcast.ERROR", manager.handle(manager.intent("EXPAND", manager.filename)));
            assertEquals(screen, "ERROR_EXPANDING", manager.status());

            // An asset track and a file track. Reading the saved file back must give a list equal
            // to this one.
            Playlist playlist = PlaylistTest.build("a.mp3", "asset", "http://h/b.mp3", "file");
            manager.setCurrentPlaylist(playlist);
            assertEquals(screen, "broadcast.PLAYLIST_SAVED", manager.handle(manager.intent("SAVE", manager.filename)));
            assertEquals(screen, "SAVED", manager.status());
            Playlist.PlaylistFileIo fileIo = new Playlist.PlaylistFileIo();
            fileIo.load(context, manager.filename);
            assertTrue(screen, fileIo.getPlaylist(context).isEqualTo(playlist));
        }
    }

    @Test
    public void cancelEndsLaterLoadsAndExpansionsAsCancelled() throws Exception {
        for (String screen : SCREENS) {
            Manager manager = new Manager(screen);
            new Playlist.PlaylistFileIo(PlaylistTest.build("a.mp3", "asset")).save(context, manager.filename);
            // CANCEL goes through onStartCommand, the route a started intent takes on the main
            // thread, rather than through handle. Later work is then reported as cancelled even
            // though the file exists.
            manager.service.onStartCommand(manager.intent("CANCEL", null), 0, 1);

            assertEquals(screen, "broadcast.ERROR", manager.handle(manager.intent("LOAD", manager.filename)));
            assertEquals(screen, "CANCELLED_LOADING", manager.status());
            assertEquals(screen, "CANCELLED_LOADING", manager.lastExtra("STATUS"));

            // An empty current list, so that the expansion fails only through the cancel and not
            // through a missing playlist.
            manager.setCurrentPlaylist(PlaylistTest.build());
            // The cancelled expansion is reported once, and not then as a failed one.
            assertEquals(screen, "broadcast.ERROR", manager.handle(manager.intent("EXPAND", manager.filename)));
            assertEquals(screen, "CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(screen, "Audio396104", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(screen, "CANCELLED_EXPANDING", manager.status());
        }
    }
}
