package com.mivorio.dev608382.app846836;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Method;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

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
    ActivityController<? extends MivorioActivity> controller;
    MivorioActivity screen;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;

    private final Class<? extends MivorioActivity> screenClass;
    private final String screenTitle;
    /** The rows the screen shows when it opens. */
    private final List<String> trackTitles;
    /** A remote file (after another track) and its uri, and a live stream. */
    private final int fileTrack;
    private final String fileUri;
    private final int liveStreamTrack;
    private final boolean expandable;

    ScreenTestBase(Class<? extends MivorioActivity> screenClass, String screenTitle, List<String> trackTitles,
            int fileTrack, String fileUri, int liveStreamTrack, boolean expandable) {
        this.screenClass = screenClass;
        this.screenTitle = screenTitle;
        this.trackTitles = trackTitles;
        this.fileTrack = fileTrack;
        this.fileUri = fileUri;
        this.liveStreamTrack = liveStreamTrack;
        this.expandable = expandable;
    }

    String title(int track) {
        return trackTitles.get(track);
    }

    @Before
    public void setUpServices() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        app = RuntimeEnvironment.getApplication();
        audioController = Robolectric.buildService(AudioService.class).create();
        audioService = audioController.get();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cacheService = cacheController.get();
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
        controller = Robolectric.buildActivity(screenClass, new Intent(Intent.ACTION_MAIN)).setup();
        screen = controller.get();
        run();
        return screen;
    }

    /** Runs the main thread and delivers the services' starts until nothing is left. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void deliver(Intent intent) {
        String service = intent.getComponent().getClassName();
        try {
            if (service.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (service.endsWith("_PlaylistManager")) {
                IntentService manager = (IntentService) Robolectric.buildService(
                        Class.forName(service).asSubclass(IntentService.class), intent).create().get();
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

    @Test
    public void opensWithItsTitleAndTrackList() {
        start();
        assertEquals(screenTitle, screen.getTitle().toString());
        assertEquals(trackTitles, rowTitles());
    }

    @Test
    public void playsATappedTrackAndDrivesItWithTheControls() {
        start();
        tapRow(fileTrack);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals(title(fileTrack), text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        run();
        assertEquals(1000, audioService.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.prev);
        assertEquals(title(fileTrack - 1), text(R.id.track_title));
        click(R.id.next);
        assertEquals(title(fileTrack), text(R.id.track_title));
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossRestarts() {
        start();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ColorFilter offTint = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(offTint, shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        selectOption(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        restart();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        selectOption(R.id.shuffle_mode_off);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        restart();
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void optionsMenuSharesStopsAndOffersNoRefreshForAFixedList() {
        start();
        assertEquals(expandable, optionsMenu().findItem(R.id.refresh) != null);
        selectOption(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        tapRow(fileTrack);
        selectOption(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + title(fileTrack) + " " + fileUri,
                share.getStringExtra(Intent.EXTRA_TEXT));
        selectOption(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
    }

    @Test
    public void contextMenuSharesATrackAndSetsItAsRingtoneAfterThePermissions() {
        start();
        assertEquals(title(0), contextMenu(0).getHeaderTitle().toString());
        selectContextItem(fileTrack, 4);
        assertEquals("Listening to " + title(fileTrack) + " " + fileUri,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        selectContextItem(fileTrack, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Setting a system sound needs permission to modify system settings.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(title(fileTrack), ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);

        selectContextItem(liveStreamTrack, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsItsStateAcrossRecreation() {
        start();
        tapRow(fileTrack);
        click(R.id.pause);
        recreate();
        assertEquals(trackTitles, rowTitles());
        assertEquals(title(fileTrack), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
    }
}
