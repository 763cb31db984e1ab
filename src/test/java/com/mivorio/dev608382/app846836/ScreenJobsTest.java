/*
 * Shared screen tests, run for each concrete subclass that supplies the screen class, title, row
 * titles, a remote file track and its uri, a live stream track and whether the list can be
 * refreshed. Each test starts the screen through helpers inherited from ScreenTestBase (start,
 * tapRow, click, selectOption, run, restart, recreate). It then drives the screen the way a user
 * would and checks the AudioService state, the views, the toasts and the started intents. The
 * tests assume fileTrack is at least 1, since prev and the row checks look at fileTrack - 1.
 */
package com.mivorio.dev608382.app846836;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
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
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of an audio screen, from a launcher start: its list and title, playback and the
 * controls, shuffle and repeat, the options menu, the track's context menu with the ringtone
 * permissions, and recreation. Each screen's test gives its tracks.
 */
public abstract class ScreenJobsTest extends ScreenTestBase {
    /**
     * Returned from screenClass, so the inherited start helper launches this subclass's screen.
     */
    private final Class<? extends MivorioActivity> screenClass;
    private final String screenTitle;
    /** The rows the screen shows when it opens. */
    private final List<String> trackTitles;
    /** A remote file (after another track) and its uri, and a live stream. */
    private final int fileTrack;
    private final String fileUri;
    private final int liveStreamTrack;
    /**
     * Whether the options menu is expected to offer a refresh item.
     */
    private final boolean expandable;

    /**
     * Package-private, so only subclasses in this package supply the values.
     */
    ScreenJobsTest(Class<? extends MivorioActivity> screenClass, String screenTitle, List<String> trackTitles,
            int fileTrack, String fileUri, int liveStreamTrack, boolean expandable) {
        this.screenClass = screenClass;
        this.screenTitle = screenTitle;
        this.trackTitles = trackTitles;
        this.fileTrack = fileTrack;
        this.fileUri = fileUri;
        this.liveStreamTrack = liveStreamTrack;
        this.expandable = expandable;
    }

    /**
     * Rows are indexed by track position in the order the screen opens with, which gives the
     * expected title text.
     */
    String title(int track) {
        return trackTitles.get(track);
    }

    @Override
    Class<? extends MivorioActivity> screenClass() {
        return screenClass;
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
        // This is the expected total duration text of the test file track.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Only the playing row shows its state icon; the row before it stays invisible but keeps
        // its space.
        assertEquals(View.VISIBLE, rowState(fileTrack).getVisibility());
        assertEquals(View.INVISIBLE, rowState(fileTrack - 1).getVisibility());
        // Idling the main looper for 1100 ms lets the position updates tick past one second, so
        // 0:01 is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After a pause the playing row is expected to show the pause drawable.
        assertEquals(android.R.drawable.ic_media_pause,
                shadowOf(rowState(fileTrack).getDrawable()).getCreatedFromResId());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true to stand for a drag to 1000 ms; run
        // then processes the work this posts.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        run();
        assertEquals(1000, audioService.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        // Prev and next move one row back and forth, which is why the previous row must exist.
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
        assertEquals(trackTitles, rowTitles());
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ColorFilter offTint = shuffle.getColorFilter();
        // Toggling shuffle from the indicator shows a toast and changes the indicator tint.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(offTint, shuffle.getColorFilter());
        // The rows laid out follow the new order (shuffled again from the menu until it moves),
        // and a row that moved plays the track it shows.
        for (int i = 0; i < 20 && rowTitles().equals(trackTitles); i++) {
            // The menu item reshuffles, up to 20 tries, until the rows leave their original order.
            selectOption(R.id.shuffle_mode_on);
        }
        List<String> rows = rowTitles();
        assertNotEquals(trackTitles, rows);
        int moved = 0;
        // This finds the first row that moved; it ends because the rows differ from the original
        // titles.
        while (rows.get(moved).equals(title(moved))) {
            moved++;
        }
        tapRow(moved);
        // Tapping a moved row must play the track that row shows, not the one at that position in
        // the original order.
        assertEquals(rows.get(moved), text(R.id.track_title));
        // From repeat off, the indicator goes to repeating one track, and the menu then switches
        // to all tracks.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        selectOption(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // Restart checks that the shuffle and repeat choices are restored into the menu checks.
        restart();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        selectOption(R.id.shuffle_mode_off);
        // From repeating all tracks, the indicator turns repeat off.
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
        // The refresh item is present exactly when the subclass marks the list as expandable.
        assertEquals(expandable, optionsMenu().findItem(R.id.refresh) != null);
        selectOption(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        selectOption(R.id.share);
        // With nothing playing, sharing sends the generic text without a track title or uri.
        assertEquals("Listening to Audio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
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
    public void contextMenuSharesATrackAndSetsItsSoundsThroughThePermissionDialogs() {
        start();
        assertEquals(title(0), contextMenu(0).getHeaderTitle().toString());
        // Context item 4 is share, which sends the same text as the options menu share.
        selectContextItem(fileTrack, 4);
        assertEquals("Listening to " + title(fileTrack) + " " + fileUri,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED makes the write-settings check fail, so choosing a sound first shows the
        // explanation dialog.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        selectContextItem(fileTrack, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Setting a system sound needs permission to modify system settings.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button posts its work, so run is needed before the settings intent is
        // started.
        run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With the op now allowed, returning from settings moves on to requesting storage
        // permission.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        // A denied storage request must not start the ringtone service.
        assertNull(shadowOf(app).getNextStartedService());

        // After a denial the storage request first explains itself.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Context item 2 is expected to ask for the notification sound; the request below uses
        // code 2.
        selectContextItem(fileTrack, 2);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Saving the track for the system sounds needs permission to write to storage.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Storage must be mounted and the permission granted before the service intent is
        // expected.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // The extra keys carry the P prefix from the base class.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(title(fileTrack), ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);

        // Context item 3 on a live stream is refused with a toast instead of going through the
        // permission steps.
        selectContextItem(liveStreamTrack, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    /** The play-state icon of a track's row. */
    private ImageView rowState(int track) {
        // This needs the row's view holder to be laid out at that adapter position.
        return list().findViewHolderForAdapterPosition(track).itemView.findViewById(R.id.row_state);
    }

    /** The user's answer to the storage permission request, delivered as Android delivers it. */
    private void answerStoragePermission(int result) {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The permission answer comes back through the activity result of the pending request
        // intent, with the names and results as extras.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    @Test
    public void keepsItsStateAcrossRecreation() {
        start();
        tapRow(fileTrack);
        click(R.id.pause);
        // Recreating while paused checks that the list, the current track, the paused controls and
        // the row icon are all restored.
        recreate();
        assertEquals(trackTitles, rowTitles());
        assertEquals(title(fileTrack), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, rowState(fileTrack).getVisibility());
        selectOption(R.id.share);
        assertEquals("Listening to " + title(fileTrack) + " " + fileUri,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        click(R.id.prev);
        assertEquals(title(fileTrack - 1), text(R.id.track_title));
        click(R.id.next);
        assertEquals(title(fileTrack), text(R.id.track_title));
    }
}
