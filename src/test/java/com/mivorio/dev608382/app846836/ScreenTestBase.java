package com.mivorio.dev608382.app846836;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Hosts a screen started as a launcher entry the way Android would: the services it binds are
 * the real AudioService and AudioCacheService, and each service it starts gets its intent
 * (AudioService on onStartCommand, a playlist manager on its worker method). Robolectric's
 * MediaPlayer stands in for the device: each track lasts 2 s.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    static final String P = "com.mivorio.dev608382.app846836.";

    Application app;
    AudioService audioService;
    AudioCacheService cacheService;
    ActivityController<? extends MivorioActivity> controller;
    MivorioActivity screen;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    /** The playlist managers taking the starts being delivered, one instance each. */
    private final Map<String, IntentService> managers = new HashMap<String, IntentService>();

    abstract Class<? extends MivorioActivity> screenClass();

    @Before
    public void setUpServices() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        app = RuntimeEnvironment.getApplication();
        audioController = Robolectric.buildService(AudioService.class).create();
        audioService = audioController.get();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = cacheController.get();
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audioService.onBind(start));
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(play,
                new ComponentName(app, AudioService.class), audioService.onBind(play));
        Intent cache = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(cache));
    }

    @After
    public void tearDownScreen() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // LocalBroadcastManager outlives the test: the services' receivers go with them.
        audioController.destroy();
        cacheController.destroy();
    }

    MivorioActivity start() {
        controller = Robolectric.buildActivity(screenClass(), new Intent(Intent.ACTION_MAIN)).setup();
        screen = controller.get();
        run();
        return screen;
    }

    /**
     * Runs the main thread and delivers the services' starts until nothing is left. The starts
     * that have come in all reach their services before the main thread runs again, as a
     * manager's worker takes its queued starts in turn while the main thread is busy.
     */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            for (; intent != null; intent = shadowOf(app).getNextStartedService()) {
                deliver(intent);
            }
            managers.clear();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void deliver(Intent intent) {
        String service = intent.getComponent().getClassName();
        try {
            if (service.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (service.endsWith("_PlaylistManager")) {
                IntentService manager = managers.get(service);
                if (manager == null) {
                    manager = Robolectric.buildService(Class.forName(service).asSubclass(IntentService.class), intent)
                            .create().get();
                    managers.put(service, manager);
                }
                Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(manager, intent);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    List<String> rowTitles() {
        List<String> titles = new ArrayList<String>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The track's context menu as a long press builds it. */
    ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.OnItemContextMenuListener) screen).onCreateItemContextMenu(menu, position);
        return menu;
    }

    /** Selects the context menu's item of group (the action) for the track at position. */
    void selectContextItem(int position, int group) {
        Menu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                run();
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    /** The options menu in the action bar. */
    Menu optionsMenu() {
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Stops the screen and starts it again, as after leaving the app and coming back. */
    void restart() {
        controller.pause().stop().destroy();
        start();
    }

    /** Recreates the screen with its saved state, as after a rotation. */
    void recreate() {
        controller.recreate();
        screen = controller.get();
        run();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    void tapRow(int position) {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        run();
    }

    void selectOption(int id) {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
