package com.mivorio.dev608382.app846836;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control bar buttons and as the item-click and context-menu
 * listener for the playlist adapter, so taps on buttons, taps on rows and long presses on rows all
 * end in methods of this activity.
 */
public class Audio396106 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    /**
     * Connection to the download-cache service. On connect it points the service at its shared
     * data file, hands this screen's own cache file name to mergeAndDelete, and starts a
     * CacheSyncTask that reconciles each playlist row with its cache entry; the task reads
     * audioCacheService through the activity, so it is only started after that field has been set
     * here.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    // The binder carries the service in serviceRef; the cast assumes the cache
                    // service returns a LocalBinder from its bind.
                    LocalBinder binder = (LocalBinder) service;
                    audioCacheService = (AudioCacheService) binder.serviceRef.get();
                    cacheBound = true;
                    // The shared data file is selected before the merge so that the entries of
                    // this screen's file land in it.
                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.mergeAndDelete(cacheFileName());
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Audio396106.this;
                    // execute runs doInBackground on a worker thread and onPostExecute back on the
                    // main thread, where the row redraw happens.
                    cacheSyncTask.execute();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Clearing the flag lets the next onStart bind the cache service again.
                    cacheBound = false;
                    cacheControl = null;
                }
            };
    /**
     * Resource id of the app name used in share texts, looked up once in onCreate; -1 means it has
     * not been looked up yet.
     */
    private int appNameId = -1;
    /**
     * Type of a sound request waiting on a permission: 1 ringtone, 2 notification, 3 alarm. It
     * doubles as the storage-permission request code, and -1 means nothing is waiting.
     */
    private int pendingType = -1;
    /**
     * Track position of the waiting sound request, or -1 when none waits; read back by
     * onRequestPermissionsResult and onActivityResult.
     */
    private int pendingIndex = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * One toast reused by showToast, so each new shuffle or repeat message replaces the text of
     * the same object instead of creating another.
     */
    private Toast toast = null;
    /**
     * Tint for enabled controls and for the active shuffle and repeat states; inactiveColor below
     * is the dimmer tint for their off states. Both are recomputed by applyThemeColor from the
     * toolbar theme or accent colour.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart skips binding while either is set and onStop unbinds while either is set,
     * so at most one player binding is outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Connection to the playback service. On connect it refreshes the control bar, starts the
     * pause blink when this screen's list is the service's and paused, then reconciles the two
     * lists and starts any track the launching intent asked for.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    LocalBinder binder = (LocalBinder) service;
                    audioService = (AudioService) binder.serviceRef.get();
                    serviceBound = true;
                    refreshPlayerUi();
                    if (audioService != null) {
                        // The elapsed-time label blinks only when the service is paused on this
                        // screen's own list; a pause on another screen's list leaves it steady.
                        if (isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                        if (playlist != null) {
                            Playlist newPlaylist = audioService.getPlaylist();
                            // A service with no list or an empty one adopts this screen's list,
                            // starting from position 0 and without resuming earlier playback.
                            if (newPlaylist == null || newPlaylist.getTrackCount() == 0) {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                                audioService.setContinuePlayback(false);
                            } else if (playlist.isSamePlaylist(newPlaylist)) {
                                // When the service already holds the same playlist, the screen and
                                // the adapter switch to the service's instance, so both work on
                                // one object from here on.
                                playlist = newPlaylist;
                                audioService.startPosition = 0;
                                audioService.setContinuePlayback(false);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(newPlaylist);
                                }
                            }
                            // autoPlayTrack comes from the launching intent's AutoPlayTrack extra;
                            // it is consumed by whichever of this callback or refreshList first
                            // finds both the list and the service present, and is reset to -1 so
                            // it plays only once.
                            if (autoPlayTrack >= 0) {
                                playTrack(autoPlayTrack);
                                autoPlayTrack = -1;
                                playFirstPending = false;
                            } else if (playFirstPending) {
                                playTrack(0);
                                playFirstPending = false;
                            }
                        }
                    }
                    // The icons are drawn from the saved preferences rather than from the service,
                    // so they agree with the checked items in the options menu.
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Only the flag is reset here; audioService keeps its reference until
                    // onDestroy clears it.
                    serviceBound = false;
                }
            };
    /**
     * The five menu flags start true and this class only reads them, so the ringtone,
     * notification, alarm and share entries and the share action are offered, subject to their
     * other checks.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blink runnable applies next; flipped on every run, so successive runs show,
     * hide, show the label.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views safely.
     */
    private final Handler handler = new Handler();
    /**
     * Each run of this runnable toggles the elapsed-time label; BlinkController decides when runs
     * happen, and stopBlink stops it and leaves the label visible.
     */
    private BlinkController blinker = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                        blinkOn = !blinkOn;
                    }
                }
            });
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index to start once both the list and the service are ready; -1 means no request.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once the list and service are ready; onCreate clears it, and the
     * two places that consume autoPlayTrack clear it too.
     */
    private boolean playFirstPending;
    /**
     * Set when the framework asks for a retained instance during a configuration change and
     * cleared on every onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track resources contain expandable entries; such lists are loaded, expanded
     * and saved through the manager service, and onStop saves them back to this screen's file.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, present only while refreshNeeded holds; startRefresh and stopRefresh
     * expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu starts it once the item is created, and the flag is saved across
     * recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and restored from
     * the saved state.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog should show its content; onPrepareDialog fills dialog 2
     * only when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Last text shown in the track title, kept even when the view is missing so it can be saved,
     * restored and compared against the no_track string.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheControl cacheControl;
    private SeekBar seekBar;
    /**
     * The running metadata fetch, cancelled when progress dialog 3 is cancelled or the activity is
     * destroyed.
     */
    MetadataTask metadataTask;
    /**
     * Track whose details are being fetched; it is saved in the instance state, so a fetch
     * interrupted by recreation can be started again from the restored track when dialog 3 is
     * prepared.
     */
    AudioItem pendingTrack;
    private View infoView;
    String trackInfoTitle;
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Live-stream URI compared by isNewHtml; a track whose URI equals it is not fetched again and
     * its dialog shows without stream metadata. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    private AudioService audioService;
    /**
     * Stream type read from the podcast preferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static MivorioActivity.ParentChecker checker = new MivorioActivity.ParentChecker();
    /**
     * Moves the seek bar and elapsed-time label to the service's current position and, while the
     * service is playing, posts itself again one second later; once playback pauses or stops the
     * next run does not repost, so the ticking ends by itself.
     */
    private Runnable progressTicker =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int position = audioService.getCurrentPosition();
                            // A position of -1 from the service is passed to the bar unchanged and
                            // the label shows 0:00.
                            if (position != -1) {
                                seekBar.setProgress(position);
                                setCurrentTime(TimeFormatter.format(position));
                            } else {
                                seekBar.setProgress(position);
                                setCurrentTime("0:00");
                            }
                            if (audioService.isPlaying())
                                seekBar.postDelayed(progressTicker, 1000);
                        }
                    }
                }
            };

    /**
     * Lower-cases the literal and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one track. A non-empty title gets the non-empty parts of artist,
     * album and year in brackets joined by ", ", and a shareable URI is appended after a space; an
     * empty title falls back to the URI alone. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". The text then fills the listening_to format, so a null item
     * still yields that format with an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when at least one of the three parts is present; a bare
                // title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String descriptor = title + " (";
                    if (hasArtist) {
                        descriptor += artist;
                        if (hasAlbum) {
                            descriptor += ", " + album;
                        }
                        if (hasYear) {
                            descriptor += ", " + year;
                        }
                    } else if (hasAlbum) {
                        descriptor += album;
                        if (hasYear) {
                            descriptor += ", " + year;
                        }
                    } else if (hasYear) {
                        descriptor += year;
                    }
                    title = descriptor + ")";
                }
                // The URI goes after the bracketed part, separated by a space only when there is
                // text before it.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // With no title, the URI alone is used, and an empty or null URI leaves the text
                // empty.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Applies a ringtone, notification or alarm sound to one track once storage-write permission
     * is held. The request is parked first, so the permission callback can finish it; pendingType
     * is also used as the request code, letting onRequestPermissionsResult tell the three sound
     * types apart.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;
        // Without the permission, either an explanation dialog is shown first or the system prompt
        // is raised directly, and the sound is set later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The explanation dialog routes OK to the system permission prompt and Cancel,
                // other buttons or dismissal to clearing the parked request.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener handler =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The parked type, 1 to 3, is the request code, matching
                                        // the cases handled in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio396106.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Refusing the explanation drops the parked request so a
                                        // later grant cannot apply a stale one.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        return;
                                }
                            }
                        };
                OnCancelListener cancelListener =
                        new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        };

                // Both buttons share one click listener, which tells them apart by the which
                // argument.
                showPermissionDialog(message, handler, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types 1, 2 and 3 map to the three RingtoneManager types; any other value sets
            // nothing but still clears the parked request below.
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Permission already granted; the request is done.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the manager service to load this screen's saved playlist file, passing along the age
     * limit in milliseconds; the manager's answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver. Callers pass one day or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(managerPrefix() + "action.LOAD");
        intent.setComponent(new ComponentName(this, managerClass()));
        intent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME", playlistFileName());
        intent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Control-bar click handler. Play, pause and stop are sent to the service as start intents;
     * previous and next drive the service when it plays this screen's list and otherwise only move
     * the local selection; shuffle toggles and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // A null service makes play, pause and stop do nothing, which happens before the player
        // connection arrives or after onDestroy.
        if (id == R.id.play) {
            if (audioService != null) {
                // This screen's list is handed to the service before every play, so play targets
                // the list shown here, at its current index or at 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev608382.app846836.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev608382.app846836.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, the service moves the track; otherwise only
            // the local index moves and the list redraws to show the new selection, without
            // starting playback.
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes; any saved mode other than SEQUENTIAL turns
            // shuffle off.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step
            // toasting its message.
            Playlist.RepeatMode reptMode = getSavedRepeatMode();
            switch (reptMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Records the text even when the title view is missing, so it can be saved and compared later.
     * The view is looked up lazily and cached; onStop and playTrack clear the cache so the next
     * call finds it again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Lazily finds and caches the elapsed-time label; the blink runnable and stopBlink also rely
     * on this cached field and do nothing while it is null.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Shows the shuffle state: SHUFFLE keeps the current drawable with the active tint, SEQUENTIAL
     * resets the drawable with the inactive tint, and any other value resets and tints inactive
     * before returning early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Starts inactive; only the SHUFFLE case raises it to the active tint applied after
            // the switch.
            int color = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the repeat state: OFF uses the plain repeat drawable with the inactive tint, ONE_TRACK
     * the repeat-one drawable and ALL_TRACKS the plain drawable, both with the active tint; any
     * other value resets and tints inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // Starts active; the OFF case lowers it, and each handled case ends with this colour
            // applied as an SRC_IN filter after the switch.
            int color = activeColor;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accent = ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(accent);
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * From Android 6.0 on, changing a system sound needs the user-granted write-settings right;
     * older versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Parks the sound request, explains why the right is needed and, on OK, opens the system
     * screen that grants this package the write-settings right; the result comes back through
     * onActivityResult with request code 50.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingType = type;
        pendingIndex = position;

        // Cancel, other buttons or dismissing the dialog clear the parked request, so nothing is
        // applied later.
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener handler =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev608382.app846836"));
                                // Request code 50 is the one onActivityResult checks to resume the
                                // parked request.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                return;
                        }
                    }
                };
        OnCancelListener cancelListener =
                new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

        showPermissionDialog(message, handler, cancelListener);
    }

    /**
     * Handles the return from the write-settings screen; other request codes go straight to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The right is checked again rather than taken from resultCode, since the settings
            // screen reports only whether the user came back.
            if (canWriteSettings()) {
                // Writing settings is allowed now; continue the pending request.
                if (pendingType != -1 && pendingIndex != -1)
                    setSoundWithPermission(pendingType, pendingIndex);
            } else {
                // Writing settings is still not allowed.
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a two-button dialog; OK and Cancel both go to handler, which receives BUTTON_POSITIVE
     * or BUTTON_NEGATIVE, while back or touching outside goes to cancelListener.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener handler,
            OnCancelListener cancelListener) {

        // Every call builds and shows a new dialog.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Checks in order that external storage is mounted, that there is a list, that the position is
     * valid, that the track is not a live stream and, for the ringtone type only, that the device
     * has a phone; the first failing check shows a toast. When all pass, SetRingtoneService is
     * started with the item, the playlist folder and the type, and does the work itself.
     */
    private void setRingtone(int position, int type) {
        String status = Environment.getExternalStorageState();
        // The storage state is checked first, so without mounted storage none of the other checks
        // run.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // Live streams have no file that could be applied as a sound.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on devices without a phone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The service receives the whole item and the folder, which it needs to
                        // locate the file; its result comes back as a broadcast to
                        // SetRingtoneReceiver.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev608382.app846836.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev608382.app846836.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev608382.app846836.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // SD card is not mounted.  Inform the user that the ringtone cannot be set.
            Toast.makeText(
                    this, getString(R.string.unable_to_set_no_external_storage, getRingtoneName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws, and
     * setRingtone only passes the three handled types.
     */
    private String getRingtoneName(int type) {
        int nameResource = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameResource);
    }

    /**
     * Selects and plays one row. The local index moves first; the item is then taken from the
     * adapter, so without an adapter or a row at that position nothing plays. The service gets
     * this list from position 0 without resuming, and a play intent carries the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The adapter is read without a null check on recyclerView, which onCreate assigns before
        // any row can be tapped.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev608382.app846836.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes refreshPlayerUi treat the title as unset and
            // take the service's now-playing text.
            titleView = null;
            // If the service is not yet bound, the same play intent is used to bind, and the
            // connection callback refreshes the control bar; otherwise the refresh happens at
            // once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Ignores null or empty messages; otherwise reuses the single toast, creating it on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list, the service's list, the shuffle icon and the saved
     * preferences, then toasts. Choosing SHUFFLE reshuffles the local list and redraws it; the
     * service's list is reshuffled only when its order differs from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist = null;

        // Without a local list only the service's list, the icon and the saved preference change.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service list is taken from the running service on each call, so a list the service
        // picked up elsewhere is also updated.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both references name one object or two lists in the same order, no second
                // shuffle is done, which keeps the service's order equal to what the screen shows.
                boolean same = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!same)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        // Saved under PLAYLIST_MODE and read back by getSavedShuffleMode; commit writes
        // synchronously, so the value is in place before the next read.
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a repeat mode to the service, the local list, the repeat icon and the preference
     * REPEAT_MODE, then toasts when a message is given; callers from the options menu pass null
     * and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows either play or pause. Pause appears only when the given flag is true and the service
     * is playing this screen's list; for example, the service playing another screen's list leaves
     * play visible here.
     */
    private void updatePlayButtons(boolean playing) {
        // Combining the flag with the active-list check keeps another screen's playback from
        // showing a pause button here.
        boolean activePlaying = playing && isCurrentPlaylistActive();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (activePlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (activePlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a full expansion of the playlist through the manager service. A playlist built from
     * an expander carrying this screen's name, saved modes and class-name id goes into the
     * manager's static slot, and the intent names the four track resource arrays and the file to
     * save to afterwards. The answer comes as PLAYLIST_EXPANDED, or as ERROR with an expanding
     * status, both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(managerPrefix() + "action.EXPAND");
        Context context = getApplicationContext();
        expandIntent.setComponent(new ComponentName(context, managerClass()));

        // The playlist id is this class's name, which other code compares to tell this screen's
        // list apart.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = playlistKey();
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.playlistId = this.getClass().getName();
        // The manager works on the list in its static slot, so it is set before the service is
        // started.
        setManagerPlaylist(expander.build());
        // The resource ids, not their contents, are passed; the manager reads the arrays itself.
        expandIntent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILES_RES_ID", trackFilesRes());
        expandIntent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.TITLES_RES_ID", trackTitlesRes());
        expandIntent.putExtra(
                "com.mivorio.dev608382.app846836.PlaylistManager.extra.DESCRIPTIONS_RES_ID", trackDescriptionsRes());
        expandIntent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesRes());
        expandIntent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME", playlistFileName());
        expandIntent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // startService queues the job on the manager; startRefresh then shows the spinner, or
        // defers it when the menu item does not exist yet.
        startService(expandIntent);
        startRefresh();
    }

    /**
     * Builds the managed dialogs: 2 is the track-info dialog over an inflated layout, 3 is the
     * indeterminate progress shown while details are fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // The info view is inflated once per creation and kept in infoView, which onPrepareDialog
        // fills and onSaveInstanceState reads the scroll offset from.
        switch (id) {
            case 2:
                // Dialogs created here are kept by the activity and reused on the next showDialog,
                // so the view persists until removeDialog is called.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView);

                builder.setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        });

                builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case 3:
                // Cancelling the progress dialog stops the running fetch and forgets the track, so
                // no result arrives for a dialog no longer shown.
                ProgressDialog pdlg = new ProgressDialog(this);
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(
                        new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // With no fetch running the cancel does nothing extra and the
                                // dialog is left as the framework closes it.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingTrack = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return pdlg;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Called before each show of a managed dialog. For 2 it copies the saved track-info strings
     * into the view; for 3 it starts the fetch for pendingTrack, chosen by the kind of track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section of dialog 2 (artist, album, year, stream status, description) shows its
        // heading, underline and text only when its string is non-empty, and hides all three
        // otherwise.
        switch (id) {
            case 2:
                // When showingTrackInfo is false the dialog keeps the content it had, so the flag
                // must be set before showDialog(2).
                if (showingTrackInfo && infoView != null) {
                    TextView text;
                    View heading;
                    View underline;

                    text = infoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    heading = infoView.findViewById(R.id.artist_heading);
                    underline = infoView.findViewById(R.id.artist_line);
                    text = infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (underline != null)
                            underline.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    underline = infoView.findViewById(R.id.album_line);
                    text = infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (underline != null)
                            underline.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    underline = infoView.findViewById(R.id.year_line);
                    text = infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (underline != null)
                            underline.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    underline = infoView.findViewById(R.id.shoutcast_line);
                    text = infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (underline != null)
                            underline.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    underline = infoView.findViewById(R.id.description_line);
                    text = infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (underline != null)
                            underline.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Only the description section restores a scroll offset, because it is
                            // the only one long enough to be scrolled.
                            final ScrollView scroll =
                                    infoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // content; trackInfoScrollY is 0 except when restored after
                                // recreation.
                                scroll.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scroll.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the detail fetch. Live streams use MetadataFetchTask unless their URI matches
            // lastBadHtml, assets use AssetMetadataTask on an opened asset descriptor, and other
            // tracks use StreamMetadataTask by URI. The result handlers are built by the
            // overridable factory methods.
            case 3:
                // Copied into a local so that the handlers and fallbacks keep the same track even
                // if the field changes while the fetch runs.
                final AudioItem pending = pendingTrack;
                if (pending != null) {
                    if (pending.trackType.isLiveStream()) { // live stream
                        // A live-stream URI already recorded as bad is not fetched again; its
                        // dialog shows at once with no stream metadata.
                        if (isNewHtml(pending.uri)) {
                            pendingTrack = pending;
                            MetadataFetchTask task =
                                    new MetadataFetchTask(
                                            newMetadataListener(pending));
                            metadataTask = task;
                            task.execute(pending.uri);
                        } else {
                            // TrackMetadata.none() makes showTrackInfo show only the title and
                            // description.
                            showTrackInfo(pending, TrackMetadata.none());
                        }
                    } else {
                        pendingTrack = pending;
                        TrackInfoCallback callback =
                                newTrackInfoCallback(pending);
                        // Assets are read from the APK through the asset manager; other non-stream
                        // tracks are read remotely by URI.
                        if (pending.isAsset()) { // asset
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            metadataTask = task;
                            try {
                                String dataSource = pending.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "a" and uri "b.mp3" open "a/b.mp3". The
                                // list is null while it still loads after recreation.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                    dataSource = playlist.folder + "/" + dataSource;
                                // openFd throws IOException when the path does not exist in the
                                // assets.
                                AssetFileDescriptor fd = this.getAssets().openFd(dataSource);
                                task.execute(fd);
                            } catch (IOException e) {
                                // On a missing asset the fetch state is cleared and the fallback
                                // runnable is posted, so the progress dialog is not left showing.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null)
                                    handler.post(
                                            newTrackInfoFallback(pending));
                            }
                        } else { // remote file
                            // The task keeps a reference in metadataTask, which the cancel
                            // listener and onDestroy use to stop it.
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            metadataTask = task;

                            task.execute(pending.uri);
                        }
                    }
                } else {
                    // With no track to fetch, which can happen when dialog 3 is prepared without a
                    // pending track, the failure runnable is posted instead.
                    if (handler != null)
                        handler.post(
                                newTrackInfoFailure());
                }
                break;
        }
    }

    /**
     * A URI counts as new when it is non-null and differs from lastBadHtml. Example: with
     * lastBadHtml "x", "x" is not new and "y" is; a null URI is never new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Shows fetched track details. The fetch state is cleared at once, and on the handler dialog 3
     * is removed and dialog 2 shown. With real metadata the title gets two line breaks and the
     * stream's song title appended, and the stream section lists status, listeners, peak, maximum
     * and bitrate; with none, only the item's title and description appear. Artist, album and year
     * are always emptied.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clearing first keeps onSaveInstanceState from saving a finished fetch for restart.
        metadataTask = null;
        pendingTrack = null;
        // Posting to the main-thread handler lets result handlers call this from any thread; the
        // dialog work inside runs on the main thread.
        if (handler != null)
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // removeDialog discards the progress dialog so the next fetch creates
                            // a fresh one.
                            removeDialog(3);
                            String title;
                            String content = "";

                            // Compared by identity with the shared none() value; a null metadata
                            // is treated the same way.
                            if (metadata != null && metadata != TrackMetadata.none()) {
                                String separator = "" + System.getProperty("line.separator");
                                title = item.title;
                                // Two separators put the stream's current song on its own
                                // paragraph under the item title; an empty song title adds
                                // nothing.
                                if (metadata.getSongTitle().length() > 0) {
                                    title += "" + separator + separator + metadata.getSongTitle();
                                }
                                // A stream status of 0 shows offline and any other value online.
                                String status =
                                        getString(
                                                metadata.streamStatus != 0
                                                        ? R.string.metadata_status_online
                                                        : R.string.metadata_status_offline);
                                content =
                                        "" + status
                                                + separator
                                                + getString(
                                                R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners)
                                                + separator
                                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                                + separator
                                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                                + separator
                                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                            } else {
                                title = item.title;
                            }
                            // These fields are what onPrepareDialog reads and onSaveInstanceState
                            // stores, so they are set before showDialog(2).
                            trackInfoTitle = title;
                            trackInfoShoutcast = content;
                            // Stream tracks carry no artist, album or year here, so those sections
                            // are hidden.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            // The flag must be true before showDialog so that onPrepareDialog
                            // fills the view; the offset is reset so the description opens at the
                            // top.
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
    }

    /**
     * Drops the finished fetch, so that a state save neither keeps nor restarts it.
     */
    void dismissFetchState() {
        // Both fields are cleared together, since onSaveInstanceState saves pendingTrack whenever
        // it is non-null.
        metadataTask = null;
        pendingTrack = null;
    }

    /**
     * The track-info fields are filled: dialog 2 shows them from the top, as for showTrackInfo; a
     * saved offset applies only after recreation.
     */
    void populateTrackInfo() {
        // A restored offset is kept only after recreation; new content always starts at the top.
        trackInfoScrollY = 0;
    }

    /**
     * Handles the row context menu. The item id is the track position and the group id selects the
     * action, as added by onCreateItemContextMenu and TrackCacheMenu.addItems; a position of -1
     * and any unknown group fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position travels as the menu item id, so it is the row index at the time the menu
        // was opened.
        int position = item.getItemId();
        if (position != -1) {
            Intent intent;
            int group = item.getGroupId();
            boolean consumed = true;
            // Groups 1 to 3 set a sound, 4 shares, 6 shows track info, 11 downloads and plays, 12
            // downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 restarts
            // progress and 19 deletes a download.
            switch (group) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // The write-settings right is checked first; when it is missing the
                        // request waits for the settings screen, and onActivityResult later
                        // continues through setSoundWithPermission, which may then ask for storage
                        // permission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // Share builds the describeTrack text for the row, or the app-name text
                        // when that comes out empty, and offers it through the system share sheet;
                        // a missing list or row only shows a toast.
                        String message = "";
                        AudioItem selected = null;
                        intent = null;
                        if (playlist != null) {
                            selected = playlist.getItem(position);
                            if (selected != null) {
                                message = describeTrack(selected);
                                // Falls back to the listening_to text with the app name.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppNameHelper.getName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Setting pendingTrack before showDialog(3) is required, because onPrepareDialog
                // reads it to start the fetch.
                case 6:
                    if (playlist != null) {
                        final AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            // A row that cannot be read opens no dialog.
                            pendingTrack = selected;
                            // show progress dialog
                            showDialog(3);
                        }
                    }
                    break;
                // Queues a download of the row and gives the cache service a pending play intent
                // to fire with autoplay requested. Only downloadable, non-stream rows qualify;
                // analytics run only when the request was queued.
                case 11:
                {
                    boolean queued = false;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            if (selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // IdGenerator.nextId(). With flags 0, a matching existing
                                // PendingIntent would otherwise be returned and reused along with
                                // its old extras.
                                int requestCode = IdGenerator.nextId();
                                Playlist currentPlaylist = playlist;
                                String title = selected.title;
                                // The play intent carries the row index, playlist id, manager
                                // prefix and optional title, along with a pending load intent for
                                // this screen's saved playlist file.
                                Intent playIntent = new Intent("com.mivorio.dev608382.app846836.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev608382.app846836.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev608382.app846836.extra.PLAYER_TYPE", 0);
                                // A null title or an empty one is left out of the intent rather
                                // than sent as an empty string.
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev608382.app846836.extra.PLAYLIST_ID",
                                            currentPlaylist.playlistId);
                                }
                                playIntent.putExtra("com.mivorio.dev608382.app846836.extra.PLAYLIST_MANAGER_PREFIX",
                                        managerPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev608382.app846836.extra.TITLE", title);
                                }
                                // The file that the load intent names is written first.
                                savePlaylist();
                                Intent loadIntent = createLoadIntent(
                                        playlistFileName());
                                playIntent.putExtra("com.mivorio.dev608382.app846836.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pending != null) {
                                    // A bound cache service takes the request directly; otherwise
                                    // the same request goes as a DOWNLOAD intent, which starts the
                                    // cache service if needed.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selected.uri, false, true, pending);
                                        queued = true;
                                    } else {
                                        // The unbound path carries the same URI, autoplay flag and
                                        // pending play intent as extras instead of method
                                        // arguments.
                                        intent = new Intent("com.mivorio.dev608382.app846836.AudioCache.action.DOWNLOAD");
                                        ComponentName cacheService = new ComponentName(getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.setComponent(cacheService);
                                        intent.putExtra("com.mivorio.dev608382.app846836.extra.FROM_URI", selected.uri);
                                        intent.putExtra("com.mivorio.dev608382.app846836.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev608382.app846836.extra.AUTOPLAY_INTENT", pending);
                                        startService(intent);
                                        queued = true;
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    // Both analytics calls are made only after a download was queued; their
                    // results are not used here.
                    if (queued) {
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                // Queues a download without autoplay; like group 11 it accepts only downloadable,
                // non-stream rows and uses the direct call or the DOWNLOAD intent depending on the
                // binding.
                case 12:
                {
                    if (playlist != null) {
                        AudioItem pending = playlist.getItem(position);
                        if (pending != null) {
                            if (pending.isDownloadable() && !pending.trackType.isLiveStream()) {
                                // The unbound path sets AUTOPLAY to false and passes no play
                                // intent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(pending.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev608382.app846836.AudioCache.action.DOWNLOAD");
                                    ComponentName cacheService = new ComponentName(getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.setComponent(cacheService);
                                    intent.putExtra("com.mivorio.dev608382.app846836.extra.FROM_URI", pending.uri);
                                    intent.putExtra("com.mivorio.dev608382.app846836.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; while it is unbound this entry does
                // nothing.
                case 13:
                {
                    // The row's URI identifies the download to cancel.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem pending = playlist.getItem(position);
                        if (pending != null) {
                            audioCacheService.cancelDownload(pending.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row the same way as tapping it, then make the
                // analytics calls.
                case 14:
                {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when this screen's list is the service's and the row is its current
                // track; any other row leaves playback alone.
                case 16:
                    if (audioService != null && playlist != null) {
                        // The service list is compared as a playlist, not by object, so an equal
                        // list loaded again still matches.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setContinuePlayback(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                // Stops under the same conditions as pause: the active list and the current row
                // only.
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setContinuePlayback(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                // Restarts the row's progress at 0. For the current row of the active list the
                // player also seeks to 0 and the cache progress is reset when the cache is bound;
                // for other rows only the cache progress is reset, which needs the bound cache.
                // The rows redraw when either happened.
                case 18:
                {
                    boolean queued = false;
                    if (audioService != null && playlist != null) {
                        // Both conditions are needed for the seek; a row of this list that is not
                        // playing only loses its stored progress.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            queued = true;
                        } else {
                            // Without a bound cache service nothing changes for a row that is not
                            // playing and no redraw happens.
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                queued = true;
                            }
                        }
                        if (queued) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's downloaded file through the bound cache service, or through a
                // DELETE intent that starts it when unbound.
                case 19:
                {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(selected.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev608382.app846836.AudioCache.action.DELETE");
                                ComponentName cacheService = new ComponentName(getApplicationContext(),
                                        AudioCacheService.class);
                                intent.setComponent(cacheService);
                                intent.putExtra("com.mivorio.dev608382.app846836.extra.FROM_URI", selected.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // An unknown group leaves consumed false, so the superclass sees the item.
                default:
                    consumed = false;
                    break;
            }

            // Every handled group returns true, even when its own checks made it do nothing.
            if (consumed)
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules one out,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the shared static checker, with the key "material", whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return checker.isReachable(this, "material");
    }

    /**
     * Inflates the options menu. The share action is pinned to the toolbar with its icon, or
     * removed when sharing is off; the refresh item is kept only when refreshNeeded holds, and a
     * spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // setShowAsAction is applied twice with the same value, which leaves the item pinned once.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is stored so startRefresh and stopRefresh can reach the item later; without
        // refresh it is set to null.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefresh();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and the menu with false as its third
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles options menu items. Refresh saves the list position and expands the playlist again;
     * the shuffle items change the mode and still fall through to the superclass; the repeat items
     * count as handled only when a list exists; share builds a now-playing text; stop sends a stop
     * to the service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled is true when the item was dealt with here. When it is false, the item falls
        // through to super.
        boolean handled;

        int id = item.getItemId();
        // The scroll position is saved before the expansion, which replaces the list and scrolls
        // back to the saved row in refreshList.
        if (id == R.id.refresh) {
            handled = true;
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.goto_current_track) {
            // This item only toasts; it does not scroll the list.
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_mode_off) {
            // handled stays false after changing the shuffle mode, so the superclass also receives
            // the item.
            handled = false;
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            handled = false;
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // Without a list the repeat items are left for the superclass and change nothing here.
            handled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            handled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            handled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.share) {
            // The share text comes from the service when it has a track loaded, using its
            // now-playing text unless that equals no_track and appending a shareable URI;
            // otherwise from the current row through describeTrack; otherwise from the app name.
            String message = "";

            // The service's text is preferred, so sharing reflects what is playing even when it is
            // another screen's list.
            if (audioService != null && audioService.isTrackLoaded()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null
                        && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (message.length() > 0)
                        message += " ";
                    message += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Used only when the service has no loaded track and the local list has a current
                // index.
                message = describeTrack(playlist.getCurrentItem());
            }
            // An empty result falls back to the listening_to text with the app name.
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppNameHelper.getName(this, appNameId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            handled = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else {
            handled = false;
        }

        // true tells the framework the item was consumed; false passes it to the superclass.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first completely visible row under listIndex, using 0 when no row is completely
     * visible, plus the list's player state name and current index when a list exists. The values
     * go to this activity's own preferences, separate from the shared settings file, and
     * refreshList scrolls back to listIndex.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION is returned while the list is empty or no row fits completely, hence the
            // fallback to 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            // getPreferences is private to this activity, so each screen keeps its own scroll
            // position.
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Player state and current index are written only with a list, leaving earlier
                    // values in place otherwise.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the scroll position on every pause and clears the retained-instance flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Called by the framework before a configuration change destroys the activity; the flag
     * records that this happened.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When coming back to a stopped screen with an expandable list, the manager's status decides
     * what happens: EXPANDED expands again and SAVED reloads the file with a one-day limit; any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable lists are built from resources in onCreate and need no reload.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            // The status is read from the manager's static state, not from a broadcast.
            PlaylistStatus status = managerStatus();
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000; // 1 day
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True only when the service is connected, this screen has a list and the service holds the
     * same playlist; controls, broadcasts and the seek bar act on playback only in that case.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reads REPEAT_MODE from the shared settings, defaulting to OFF. A stored name must match a
     * RepeatMode constant, since valueOf throws otherwise. The fallback to the list's, then the
     * service's, mode applies only when the settings object itself is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSettings();
        if (settings != null) {
            // The default is the name of OFF, so a settings object without the key yields OFF
            // rather than null.
            String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        // mode is null here only when getSettings returned null.
        if (mode == null) {
            mode =
                    playlist != null
                            ? playlist.repeatMode
                            : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same pattern for PLAYLIST_MODE with SEQUENTIAL as the default; the list's or service's mode
     * is consulted only without a settings object.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSettings();
        if (settings != null) {
            String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            mode =
                    playlist != null
                            ? playlist.shuffleMode
                            : audioService != null
                            ? audioService.getShuffleMode()
                            : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu is about to show,
     * so they follow changes made from the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int itemId =
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = subMenu.findItem(itemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // An unexpected repeat mode checks the "off" entry.
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatMenuItem = subMenu.findItem(itemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleRes());
    }

    /**
     * Sets up the control bar and list, restores the track-info and menu state, reads the autoplay
     * request and then decides how the playlist arrives: from the manager, from the resource
     * arrays, or from a broadcast of a job already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is needed by onStart to register the three receivers.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(titleRes());
        // The control bar is inflated from a stub; if inflation yields no view the stub is hidden.
        ViewStub embeddedAudio = findViewById(R.id.music_controls);
        if (embeddedAudio != null) {
            embeddedAudio.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of replacing
            // it.
            embeddedAudio.setInflatedId(View.NO_ID);
            View controlsView = embeddedAudio.inflate();
            // Buttons are looked up after inflation, so they exist only when the stub was
            // inflated.
            if (controlsView == null) {
                embeddedAudio.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // setHasFixedSize lets the list skip relayout of its own size when rows change, which the
        // many notifyDataSetChanged calls trigger.
        recyclerView = findViewById(R.id.recycler);

        // use a LinearLayout layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The name id survives within the instance; it is looked up only when still -1.
        if (appNameId == -1)
            appNameId = AppNameHelper.getNameId(this);

        boolean isRestoringState = false;

        // Restores the track-info fields, the pending fetch, the last bad URI, the title text and
        // the three menu flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null restored track means a fetch was running when the activity was destroyed.
            isRestoringState = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved title is shown again at once; it may later be replaced by the service's text
            // in refreshPlayerUi.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The restored playlistExpandable may be overwritten just below when the manager is
            // idle.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayTrack is -1 unless the launching intent named a track with AutoPlayTrack.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Starting track 0 is never requested from onCreate; only an explicit autoplay index plays
        // on start.
        playFirstPending = false;
        // When the manager is idle, an expandable list is loaded, and any other list is built
        // right away from the resource arrays. When the manager is busy, the running job's
        // broadcast delivers the list, or on a fresh start the load queued behind it.
        if (!isManagerLoading()) {
            // Recomputed from the resources whenever the manager is idle, so the saved flag
            // matters only while the manager is busy.
            playlistExpandable =
                    Playlist.hasExpandableTracks(
                            this, trackTypesRes(), trackFilesRes());
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 86400000; // 1 day
                // An age limit of 0 is passed when the track-info dialog or a fetch is being
                // restored; otherwise one day.
                if (showingTrackInfo || isRestoringState)
                    maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built from the four resource arrays right here, with
                // the saved modes and this class's name as its id, and the adapter is filled at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = playlistKey();
                Playlist.PlaylistExpander tracks = expander.addTracks(this, trackFilesRes(),
                        trackTitlesRes(), trackDescriptionsRes(),
                        trackTypesRes());
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getSavedShuffleMode();
                tracks.repeatMode = getSavedRepeatMode();
                tracks.playlistId = this.getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags come from the track resources, and an expandable list is
            // loaded, queued behind the manager's job. After recreation the saved values are kept.
            if (savedInstanceState == null) {
                // Both flags get the same value: an expandable list also needs the refresh action.
                refreshNeeded =
                        playlistExpandable =
                                Playlist.hasExpandableTracks(
                                        this,
                                        trackTypesRes(),
                                        trackFilesRes());
                if (playlistExpandable)
                    loadPlaylist(86400000);
            }
            // While the manager is expanding, the spinner is shown, or deferred until the menu
            // exists.
            if (isManagerExpanding()) {
                startRefresh();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ads load into their layout now and again from onDelayedAdLoad.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // The cast assumes the window service is present, which it is for an activity.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor derive the colours from the toolbar theme, until
        // onToolbarSwatchReady supplies an accent.
        applyThemeColor(-1);
    }

    /**
     * Cancels any running fetch and drops the pending track and the service reference before the
     * superclass tears down the activity.
     */
    @Override
    protected void onDestroy() {
        // cancel(true) also interrupts the worker thread if the task is mid-run.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Cleared here so that no saved or later state refers to a fetch that no longer runs.
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds the playback and cache services, registers the three local receivers and refreshes the
     * control bar; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start so preference changes made elsewhere take effect when returning.
        streamType = PodcastPreferences.getStreamType(this);

        // The binding flags prevent a second bind while one is pending or connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 0 is only used for binding; bindService does not
            // deliver the intent as a command.
            Intent intent =
                    new Intent("com.mivorio.dev608382.app846836.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev608382.app846836.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache is bound whenever it is not connected; onStop unbinds it unconditionally.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev608382.app846836.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when their field is null; onStop unregisters them and nulls
        // the fields, so each start registers a fresh set.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev608382.app846836.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev608382.app846836.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev608382.app846836.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev608382.app846836.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev608382.app846836.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev608382.app846836.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev608382.app846836.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix() + "broadcast.PLAYLIST_SAVED");
            filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(managerPrefix() + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // The service may not be connected yet; in that case the bar is reset now and refreshed
        // again when the connection arrives.
        refreshPlayerUi();
    }

    /**
     * Brings the control bar in line with the service. For this screen's active list the seek bar
     * is enabled with the track's duration, position, elapsed and total time, title and play or
     * pause buttons, and ticking starts while playing. Otherwise the bar is disabled and reset to
     * 0:00 with the no_track title, the blink is stopped and the rows redraw.
     */
    private void refreshPlayerUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // isCurrentPlaylistActive already requires a connected service, so both tests hold
            // together.
            if (audioService != null && isCurrentPlaylistActive()) {
                this.seekBar.setEnabled(true);
                // Without a loaded track only the position is reset; the bar stays enabled for the
                // active list.
                if (audioService.isTrackLoaded()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // title was set, or the title still says no_track, so a message such as an
                    // error title is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 from the service shows as 0 and 0:00.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int max = audioService.getDuration();
                    setTotalTime(max != -1 ? TimeFormatter.format(max) : "0:00");

                    // Each refresh while playing posts another ticker run.
                    if (audioService.isPlaying())
                        this.seekBar.postDelayed(progressTicker, 1000);
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is attached on every refresh; it seeks only for user drags and
                // only when this list is active, while the elapsed label follows any user drag.
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Programmatic progress changes from the ticker and broadcasts are
                                // ignored, so they do not seek back.
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistActive())
                                        audioService.seekTo(progress);
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // Buttons follow the service's playing flag, combined with the active-list check
                // inside updatePlayButtons.
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Covers a missing service as well as playback of another screen's list.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves an expandable list, cancels the cache sync, unbinds both services, unregisters the
     * receivers, drops the cached views and collapses the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding, in which
        // case its own job writes the file.
        if (playlistExpandable && !isManagerSaving())
            savePlaylist();
        // Cancelling keeps the sync task from touching the cache service after the binding is
        // gone.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding still pending is undone too.
        if (serviceBound || serviceBinding) {
            // Both flags are cleared after unbinding, so onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart bound the cache, so its binding is undone, connected or not yet.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again after the next start, since the cached references may belong
        // to a recreated layout.
        titleView = null;
        seekBar = null;

        // Collapses the refresh item and clears progressPending.
        stopRefresh();
    }

    /**
     * Shows the current playlist in the list: a new adapter on first call, otherwise the adapter's
     * list is replaced. It then scrolls to the saved listIndex and consumes a pending autoplay
     * request when the service is connected.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        // This activity is passed as context, item-click listener and context-menu listener, with
        // the row layout from rowLayoutRes.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, rowLayoutRes());
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by saveListPosition, or 0 when none was saved.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Without a list or a connected service any autoplay request stays pending for the player
        // connection callback.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // The requested track plays only when the service is stopped, or paused on a
                // different list. Example: the service playing any list, or paused on this one,
                // drops the request without playing.
                boolean differentList = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && differentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean differentList = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && differentList)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Asks the manager to write the current list to this screen's file. The intent carries only
     * the file name; the list itself is placed in the manager's static slot first, and the manager
     * answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(managerPrefix() + "action.SAVE");
        saveIntent.setComponent(new ComponentName(this, managerClass()));
        saveIntent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME", playlistFileName());
        // Setting the slot before startService means the manager sees this list when its job runs.
        setManagerPlaylist(playlist);
        startService(saveIntent);
    }

    /*
     * This screen's own manager, resources and files. Audio396107 and Audio396110 are this screen
     * with their own: they override these.
     */
    protected Class<?> managerClass() {
        // Each hook below returns this screen's manager class, manager prefix, status checks, file
        // names, resources and helper factories; the rest of the class reaches them only through
        // these methods.
        return Audio396106_PlaylistManager.class;
    }

    /** The prefix of the manager's actions and broadcasts. */
    protected String managerPrefix() {
        // Used both to build action names sent to the manager and to match its broadcasts in
        // PlaylistManagerReceiver and onStart.
        return Audio396106_PlaylistManager.getActionPrefix();
    }

    protected PlaylistStatus managerStatus() {
        // Returns the manager's saved, expanded or error status, used by onRestart.
        return Audio396106_PlaylistManager.getStatus(this);
    }

    /**
     * True only while an expansion runs; onCreate then shows the spinner.
     */
    protected boolean isManagerExpanding() {
        return Audio396106_PlaylistManager.isExpanding(this);
    }

    protected boolean isManagerLoading() {
        // Counts both loading and expanding as busy, which makes onCreate wait for the manager's
        // broadcast instead of building or loading again.
        return Audio396106_PlaylistManager.isLoadingOrExpanding(this);
    }

    protected boolean isManagerSaving() {
        // Counts saving and expanding, since both end with the file written; onStop skips its own
        // save then.
        return Audio396106_PlaylistManager.isSavingOrExpanding(this);
    }

    /**
     * The list the manager finished last, read by PlaylistManagerReceiver after a LOADED or
     * EXPANDED broadcast.
     */
    protected Playlist getManagerPlaylist() {
        return Audio396106_PlaylistManager.getCurrentPlaylist();
    }

    /**
     * The slot through which lists are handed to the manager before SAVE and EXPAND.
     */
    protected void setManagerPlaylist(Playlist playlist) {
        Audio396106_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Load intent used as the pending intent that a download-and-play request hands to the player.
     */
    protected Intent createLoadIntent(String fileName) {
        return Audio396106_PlaylistManager.createLoadIntent(this, fileName);
    }

    /**
     * File the manager loads from and saves to for this screen.
     */
    protected String playlistFileName() {
        return "Audio396106_playlist.json";
    }

    protected String cacheFileName() {
        return "Audio396106_cache.dat";
    }

    /**
     * Name given to playlists built on this screen.
     */
    protected String playlistKey() {
        return "Audio396106/playlist_846836_608382_396106";
    }

    /**
     * The four arrays are read together by position: files, titles, descriptions and track types.
     */
    protected int trackFilesRes() {
        return R.array.Audio396106_track_files;
    }

    protected int trackTitlesRes() {
        return R.array.Audio396106_track_titles;
    }

    protected int trackDescriptionsRes() {
        return R.array.Audio396106_track_descriptions;
    }

    protected int trackTypesRes() {
        return R.array.Audio396106_track_types;
    }

    protected int titleRes() {
        return R.string.Audio396106_activity_title;
    }

    protected int rowLayoutRes() {
        return R.layout.audio_list_row_audio396106;
    }

    /**
     * Each factory returns a helper bound to this activity and, where given, the track; the
     * helpers report back to this activity when the fetch finishes or fails.
     */
    protected MetadataFetchTask.ResultListener newMetadataListener(AudioItem item) {
        return new Audio396106TrackInfoResultListener(this, item);
    }

    /**
     * Callback used by both asset and remote metadata tasks.
     */
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio396106TrackInfoLoadedCallback(this, item);
    }

    /**
     * Posted when the asset for a track cannot be opened.
     */
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Audio396106TrackInfoEmptyRunnable(this, item);
    }

    /**
     * Posted when dialog 3 is prepared with no pending track.
     */
    protected Runnable newTrackInfoFailure() {
        return new Audio396106TrackInfoErrorRunnable(this);
    }

    /**
     * Stops the blink and leaves the elapsed label visible, so a blink cut off mid-phase does not
     * leave it hidden; while the label has not been looked up nothing happens.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the playing track selected.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Without a connected service or a new list nothing changes. When the service has no list,
        // the new list is handed over directly.
        if (audioService != null && newPlaylist != null) {
            // Callers assign playlist to the new list before calling, so the comparisons below
            // check the service's list against that new list.
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkConsistency();
                // A service list equal to the new one only gets the player state copied and the
                // new object handed over.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    // A service list for a different playlist is left alone; the service keeps
                    // playing it and nothing is handed over.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The index is kept when the service list's current row is the service's
                    // current item; otherwise the item is searched in the new list, first by item
                    // and then by URI. Example: service at index 3 on an item the new list holds
                    // at 5 gives 5.
                    int pos = currentPlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when it points at the item
                    // actually playing.
                    if (!(pos != -1 && AudioItem.areSame(currentPlaylist.getItem(pos), audioService.getCurrentItem()))) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            pos = newPlaylist.indexOf(currentTrack);
                            if (pos == -1)
                                pos = newPlaylist.indexOfUri(currentTrack.uri);
                        } else {
                            pos = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // Copying the service's state keeps the paused or playing marks of the new list
                // right after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            // The service then plays from the new list, starting at position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Row tap handler: plays the row as playTrack does and makes the analytics calls; negative
     * positions, which adapters report for rows no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * in progressPending so onCreateOptionsMenu starts it later.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }

    }

    /**
     * Clears the deferred request as well, so a spinner asked for before the menu existed does not
     * start after the job has finished.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Receives toolbar colours; -1 means no colour. A title colour paints the control bar's
     * background, and the accent recolours the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int accentColor) {
        // The control bar is looked up as a LinearLayout by the id of the stub, which the inflated
        // layout keeps.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout music_controls = findViewById(R.id.music_controls);
            if (music_controls != null) {
                music_controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    }

    /**
     * Computes the active and inactive tints and paints the controls. An accent of -1 takes the
     * foreground colour for the toolbar theme's background; any other accent is used as it is. The
     * inactive tint is a secondary colour derived from the theme background and the active tint,
     * or equals the active tint without a toolbar theme.
     */
    private void applyThemeColor(int accentColor) {
        // Without a toolbar theme and with no accent, activeColor keeps its previous value.
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor =
                        ThemeUtils.getForegroundColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme));
                activeColor = accentColor;
            }
        } else
            activeColor = accentColor;
        // Starts equal to the active tint, so without a toolbar theme the on and off states look
        // the same.
        inactiveColor = activeColor;
        // The toolbar theme is looked up again because the earlier lookup happens only in the -1
        // branch.
        int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme), activeColor);
        }

        ImageView imgView;
        imgView = findViewById(R.id.play);
        if (imgView != null)
            imgView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imgView = findViewById(R.id.pause);
        if (imgView != null)
            imgView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        imgView = findViewById(R.id.prev);
        if (imgView != null)
            imgView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imgView = findViewById(R.id.next);
        if (imgView != null)
            imgView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start inactive here; updateShuffleIcon and updateRepeatIcon set their
        // real state when the service connects or the modes change.
        imgView = findViewById(R.id.indicator_shuffle);
        if (imgView != null)
            imgView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imgView = findViewById(R.id.indicator_repeat);
        if (imgView != null)
            imgView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Builds the long-press menu for one row: a header, track info when the row can be read, the
     * sound and share entries allowed by their flags, and the cache entries from TrackCacheMenu.
     * Each entry's item id is the row position and its group id the action that
     * onContextItemSelected runs.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // An invalid position or missing list yields an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only with a readable item, since it needs the item for the
                // fetch.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, matching the check in setRingtone.
            if (ringtoneMenuEnabled && hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache helper learns whether the player is connected and whether this row is the
            // one playing, which decides its play, pause and stop entries.
            TrackCacheMenu.addItems(contextMenu, position, item, audioService != null,
                    isCurrentPlaylistActive() && playlist.isCurrentIndex(position), audioCacheService);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shared settings file holding the shuffle and repeat modes; unlike getPreferences it is
     * named, so every screen using this name reads the same modes.
     */
    private SharedPreferences getSettings() {
        return getSharedPreferences("com.mivorio.dev608382.app846836.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Finishes a parked sound request after the storage-permission prompt. The request code is the
     * parked type; a grant applies that type to pendingIndex, while a denial or an empty result
     * does nothing. Unknown codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cases 1 to 3 match the type numbers used in setSoundWithPermission and the context-menu
        // groups.
        switch (requestCode) {
            case 1:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The parked request is cleared after every result, granted or not.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Saves the pending fetch, the last bad URI, the track-info fields with the dialog's scroll
     * offset, the menu flags and the title text, under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a running fetch is saved; after showTrackInfo or dismissFetchState the track is
        // null and nothing is restored.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // earlier value stays in the field but is not written.
        if (showingTrackInfo && infoView != null) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Stored so a spinner request made before the menu existed survives recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Loads the content ad again when the superclass signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // no handling for these broadcasts
            if ("com.mivorio.dev608382.app846836.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev608382.app846836.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the manager's broadcasts. LOADED and EXPANDED adopt the manager's list with the
     * saved modes, hand it to the service and redraw; NOT_LOADED starts an expansion; an ERROR
     * with an expanding status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Action names are built with managerPrefix, so only this screen's manager broadcasts
            // match.
            if ((managerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // Decided before the local list is replaced: the service counts as following this
                // screen when it has no list or holds the same playlist as the old local list.
                boolean ensurePlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The new list is read from the manager's static slot; a null slot leaves
                // everything unchanged.
                Playlist newPlaylist = getManagerPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new list goes to the service with the playing track kept selected,
                    // before the adapter redraws.
                    attachPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The loaded list, now carrying the saved modes, is written back through the
                    // manager.
                    savePlaylist();

                    // A service that followed the old list is switched to the new one even when
                    // attachPlaylistToService left it on its own list.
                    if (ensurePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null) {
                        if (isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }

                    }
                }
            } else if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // A load that found no usable file falls back to building the list from scratch.
                expandPlaylist();
            } else if ((managerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // EXPANDED repeats the LOADED steps except saving, since the expansion was asked
                // to save afterwards, and refreshing the control bar.
                boolean ensurePlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = getManagerPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (ensurePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager's slot was empty.
                stopRefresh();
            } else if ((managerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {

            } else if ((managerPrefix() + "broadcast.ERROR").equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise; a missing extra is ignored.
                String statusValue = intent.getStringExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // Only an expanding error stops the spinner; loading and saving errors leave
                    // the screen as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the playback service's broadcasts, but acts only when the service plays this
     * screen's list, so another screen's playback never changes this control bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Returning early also skips the row redraw that state changes trigger.
            if (!isCurrentPlaylistActive())
                return;
            if ("com.mivorio.dev608382.app846836.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev608382.app846836.extra.STATE");
                // The STATE extra must name a PlaybackState constant; valueOf throws on an unknown
                // name and on a missing extra.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    // Playing refreshes the whole bar, which picks up the new duration and
                    // restarts the ticker, then shows pause and stops the blink.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    // Preparing shows the new track's text and the pause button and resets the
                    // position to 0:00 before the duration is known.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and shows play; a title other than no_track is
                    // blanked, so a stopped track leaves no stale name.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // A title that already reads no_track is left as it is.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows redraw after every state change so they can mark the playing, paused or
                // stopped row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev608382.app846836.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra defaults to 0, so a broadcast without it moves the bar to the start.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev608382.app846836.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev608382.app846836.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. While the service is stopped and the
                // title shows anything other than no_track, the new text is replaced by an empty
                // one. Example: stopped with title "Song" and new text "Other" gives an empty
                // title.
                String extraValue =
                        intent.getStringExtra("com.mivorio.dev608382.app846836.extra.NOW_PLAYING_TEXT");
                if (extraValue != null && extraValue.length() != 0) {
                    // The stopped check runs only for non-empty text.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            extraValue = "";
                        }
                    }
                } else {
                    // no_track is also what the Stopped and inactive branches compare against.
                    extraValue = getString(R.string.no_track);
                }
                setTrackTitle(extraValue);
            } else if ("com.mivorio.dev608382.app846836.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev608382.app846836.broadcast.ERROR".equals(action)) {
                // The service's error text replaces the title; refreshPlayerUi keeps it because it
                // is neither empty nor no_track.
                String errorMessage = intent.getStringExtra("com.mivorio.dev608382.app846836.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each playlist row's cache entry with the files on disk and with what the player
     * is doing, off the main thread. It returns TRUE when any entry changed, and onPostExecute
     * then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * The activity whose list and services are read; set before execute by the cache
         * connection.
         */
        Audio396106 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns FALSE when the activity has no list or the cache service is not connected.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            AudioItem item;
            String uri;
            // Becomes true as soon as one entry's flag or status is changed.
            Boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network flags are read once for the whole pass.
                boolean isOnline = NetworkState.isAvailable();
                boolean isDownloading = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the player runs another list, the empty item stands in for the playing
                    // track, so no row counts as active.
                    boolean audioPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isSameTrack against this item decides which row is active.
                    AudioItem nowPlaying =
                            audioPlaylist
                                    ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty();
                    int playlistSize = activity.playlist.getTrackCount();

                    // The loop checks for cancellation before each row, so onStop's cancel ends it
                    // at the next row.
                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled())
                            break;
                        item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        uri = item.uri;
                        // Computed once per row and used by both the status clean-up and the
                        // status update below.
                        boolean isActive = item.isSameTrack(nowPlaying);
                        // Rows without a cache entry skip the file checks but can still get a
                        // playback status below.
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A downloaded flag whose file is gone is cleared; a DOWNLOADED status
                            // without the flag gets the flag when the file exists and is reset to
                            // NONE otherwise.
                            if (cacheItem.downloaded) {
                                boolean fileExists = isOnline
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // This branch always reports a change, whichever way it goes.
                                boolean fileExists = isOnline
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }
                            // The status is read from the entry fetched before the updates above,
                            // so it is the value at the start of this row.
                            CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            // A row left QUEUED is queued again when downloads are allowed, but
                            // only if it is downloadable and not a live stream.
                            if (isDownloading && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if (cacheStatus == CacheItem.CacheStatus.PLAYING
                                    || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                // A row marked PLAYING or STREAMING that is not the one playing on
                                // this list is marked STOPPED.
                                if (!audioPlaylist || !isActive) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The active row gets STREAMING or PLAYING while the player plays, or
                        // PAUSED while it is paused; a stopped player leaves its status alone.
                        if (audioPlaylist && isActive) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a connected player only the downloaded-file checks run; playback
                    // statuses are left as they are.
                    int playlistSize = activity.playlist.getTrackCount();

                    for (int i = 0; i < playlistSize; i++) {
                        if (isCancelled())
                            break;
                        item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        uri = item.uri;
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.downloaded) {
                                boolean fileExists = isOnline
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean fileExists = isOnline
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed for the Object-typed AsyncTask result that onPostExecute
            // unboxes.
            return new Boolean(result);
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged cache skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object cacheChanged) {
            if (!isCancelled() && (Boolean) cacheChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
