package com.mivorio.dev608382.app846836;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The cache joined to a screen: Audio396104 binds the cache service, syncs the cache with the
 * files on disk, offers the cache actions in the track menu and queues only what can be
 * downloaded. Its tracks are an asset, a remote file and a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheScreenTest {
    private static final String P = "com.mivorio.dev608382.app846836.";
    private static final String REMOTE = "http://audio.example.com/music/evening.mp3";

    private Application app;
    private Audio396104 screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        // Left from an earlier run: marked DOWNLOADED, but its file is gone.
        AudioCacheMap stale = new AudioCacheMap();
        stale.setPath(REMOTE, stale.createPath(REMOTE));
        stale.setStatus(REMOTE, CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheService.registerCache("audio_cache.dat", stale);

        screen = Robolectric.buildActivity(Audio396104.class).setup().get();
        for (int i = 0; i < 500 && cache.getItem(REMOTE).status != CacheItem.CacheStatus.NONE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedService() != null) {
            // the player's and the loaders' starts are not looked at here
        }
    }

    private List<Integer> menuGroups(int position, ContextMenu menu) {
        screen.onCreateItemContextMenu(menu, position);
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

        List<Integer> remote = menuGroups(1, new ContextMenuBuilder(screen));
        assertTrue(remote.toString(), remote.contains(11) && remote.contains(12) && remote.contains(14));
        assertFalse(remote.contains(13) || remote.contains(19));
        for (int position : new int[] { 0, 2 }) {
            List<Integer> groups = menuGroups(position, new ContextMenuBuilder(screen));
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
        List<Integer> queued = menuGroups(1, new ContextMenuBuilder(screen));
        assertTrue(queued.toString(), queued.contains(13) && !queued.contains(12));
    }
}
