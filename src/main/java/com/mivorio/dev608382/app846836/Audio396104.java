/*
 * Runs a screen that lists the tracks of one playlist, plays them through a bound AudioService and
 * manages their offline copies through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or, when it has expandable tracks, loaded, expanded and saved by
 * Audio396104_PlaylistManager. That manager hands its result back through a static current
 * playlist and local broadcasts that PlaylistManagerReceiver catches. onStart binds both services
 * and registers three local receivers, and onStop undoes each of these, so the receivers exist
 * only between the two calls. Shuffle and repeat modes live in a named preferences file and are
 * pushed to both the local and the service playlist. A track-info dialog, ringtone requests and a
 * background cache sync task hang off the list's context menu and the service connections.
 */
package com.mivorio.dev608382.app846836;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Implements the playlist adapter's click and context-menu callbacks, so a row tap goes to
 * onItemClick and a long press goes to onCreateItemContextMenu, with the chosen action coming back
 * through onContextItemSelected. Most behaviour hinges on the shared fields playlist, audioService
 * and audioCacheService. The first can be replaced by a manager broadcast or by the service
 * connection, and the two services become non-null only once their bindings connect.
 */
public class Audio396104 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio396104_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle onCreateState) {
        // The superclass call comes first because the layout it installs, through the
        // setContentView override below, must exist before any findViewById call in this method.
        super.onCreate(onCreateState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio396104_activity_title);

        // The music controls come from a stub, so they are only inflated here. If inflation yields
        // nothing, the stub is hidden so it takes no space; the later lookups for play, pause and
        // the other buttons then return null and are skipped.
        final ViewStub musicStub = findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the ID from the inflated layout instead of assigning a new
            // one.
            musicStub.setInflatedId(View.NO_ID);
            final View musicView = musicStub.inflate();

            if (musicView == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields and looked up lazily, the same way
        // updatePlayPauseButtons does. Because of this, a layout without them leaves the fields
        // null, and every later user checks for that before touching them.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        final ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Unlike the buttons, the recycler is used without a null check, so the layout must
        // contain R.id.recycler. setHasFixedSize lets the list skip relayout of its own bounds
        // when the adapter's contents change.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks appNameId as not yet set.
        if (this.appNameId == -1) {
            this.appNameId = AppNameHelper.getNameId(this);
        }

        // doFreshLoad is true only on recreation, when the track-info dialog was showing or a
        // metadata fetch was still pending; it then shortens the playlist load's max age to 0
        // below.
        boolean doFreshLoad;

        // The keys read here match exactly those written by onSaveInstanceState. A missing key
        // yields null, false or the given default, so a bundle from an older save still restores
        // without failing.
        if (onCreateState != null) {
            doFreshLoad = onCreateState.getBoolean(
                    "ShowingTrackInfo");
            showingTrackInfo = doFreshLoad;
            lastBadHtml = onCreateState.getString("LastBad7Html");
            trackInfoItem = onCreateState.getParcelable("GettingTrackInfo");

            // A saved trackInfoItem means a fetch was started and not finished before the activity
            // went away, so the playlist is loaded fresh as if the dialog were open.
            if (trackInfoItem != null) {
                doFreshLoad = true;
            }

            this.trackInfoTitle = onCreateState
                    .getString("TrackInfoTitle");
            this.trackInfoAlbum = onCreateState
                    .getString("TrackInfoAlbum");
            this.trackInfoArtist = onCreateState
                    .getString("TrackInfoArtist");
            this.trackInfoYear = onCreateState
                    .getString("TrackInfoYear");
            this.trackInfoShoutcast = onCreateState
                    .getString("TrackInfoShoutcast");
            this.trackInfoDescription = onCreateState
                    .getString("TrackInfoDescription");
            this.trackInfoScrollY = onCreateState.getInt(
                    "TrackInfoScrollY", 0);
            this.statusText = onCreateState.getString("StatusText");

            // Restoring the status text rewrites the title view at once, so the last title shows
            // before the audio service reconnects and sends new broadcasts.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = onCreateState
                    .getBoolean("StartProgressWhenActionReady");
            this.needRefresh = onCreateState
                    .getBoolean("NeedRefreshAction");
            this.playlistExpandable = onCreateState
                    .getBoolean("PlaylistIsExpandable");
        } else {
            doFreshLoad = false;
        }

        final Intent intent = getIntent();

        if (intent != null) {
            // -1 means no track was asked for. A non-negative index is played once, either by
            // refreshAdapter or by the audio service connection, whichever finds both a playlist
            // and a service first, and is then reset to -1.
            this.autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1);
        }

        this.autoPlayPending = false;

        // This branch runs when the manager is neither loading nor expanding, so this activity
        // starts any load itself; the else branch below covers a manager that is already busy.
        if (!Audio396104_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio396104_track_types,
                    R.array.Audio396104_track_files);

            // Keeping needRefresh true makes onCreateOptionsMenu keep the refresh item, which is
            // the only way the user can ask for a fresh expansion.
            if (this.playlistExpandable) {
                this.needRefresh = true;

                // Worked values: on a first launch both flags are false, so the max age sent is
                // 86,400,000 ms (24 hours). After recreation with the info dialog open, or with a
                // fetch pending, it is 0.
                final long expiresMilliseconds = !this.showingTrackInfo
                        && !doFreshLoad ? 86400000L : 0L;
                loadPlaylist(expiresMilliseconds);
            } else {
                // Tracks without expansion are built synchronously from the four resource arrays,
                // with the current preference modes. The name and the class-name playlistId match
                // those that expandPlaylist uses, so both paths tag their playlist alike.
                final Playlist.PlaylistExpander playListExpander = new Playlist.PlaylistExpander(this);
                playListExpander.name = "Audio396104/playlist_846836_608382_396104";
                final Playlist.PlaylistExpander tracksExpander = playListExpander.addTracks(
                        this,
                        R.array.Audio396104_track_files,
                        R.array.Audio396104_track_titles,
                        R.array.Audio396104_track_descriptions,
                        R.array.Audio396104_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.playlistId = getClass().getName();
                this.playlist = tracksExpander.build();
                // With the playlist ready, refreshAdapter creates the row adapter; it also tries
                // autoplay, which succeeds only if the audio service has already connected.
                refreshAdapter();
            }
        } else {
            // On a fresh start with the manager already initialized, both flags are recomputed and
            // an expandable list is loaded, queued behind the manager's job. On recreation they
            // were already read from the bundle above.
            if (onCreateState == null) {
                // Chained assignment: needRefresh gets the same value as playlistExpandable, so
                // the refresh menu item appears exactly when the list can be expanded.
                this.needRefresh = this.playlistExpandable = Playlist
                        .hasExpandableTracks(this,
                                R.array.Audio396104_track_types,
                                R.array.Audio396104_track_files);
                if (this.playlistExpandable) {
                    loadPlaylist(86400000L);
                }
            }

            // The spinner call records the request even though the menu does not exist yet;
            // onCreateOptionsMenu applies it once the refresh item is created.
            if (Audio396104_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front,
        // instead of the ringer volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // The current rotation is recorded in lastRotation; the display can be null, in which case
        // the field keeps -1.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to derive the control colours from the toolbar theme rather
        // than from a palette colour.
        applyThemeColor(-1);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // trackInfoItem is cleared as soon as a fetch finishes or is cancelled, so it is only
        // saved while a fetch is outstanding; onCreate then treats its presence as a reason to
        // load fresh.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",
                this.showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the field keeps its last value, which is 0 after showTrackInfo or
        // populateTrackInfo.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",
                this.trackInfoTitle);
        outState.putString("TrackInfoAlbum",
                this.trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                this.trackInfoArtist);
        outState.putString("TrackInfoYear",
                this.trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                this.trackInfoDescription);
        // refreshSpinning is true only when a spinner was asked for before the refresh item
        // existed, so saving it lets a recreated menu show the spinner again.
        outState.putBoolean("StartProgressWhenActionReady",
                this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction",
                this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable",
                this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(
            final Bundle restoreState) {
        super.onRestoreInstanceState(restoreState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving in onPause, rather than in onStop, writes the list position and playlist state
        // before the activity may be killed in the background.
        savePlaybackState();
        // Cleared here and set again in onRetainCustomNonConfigurationInstance, which runs after
        // onPause when the activity is torn down for a configuration change.
        this.retainInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancelling with interruption stops a still-running metadata fetch, so its result is not
        // delivered to an activity that is going away.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no override. A real colour paints the music control bar, and the palette colour is
     * forwarded to applyThemeColor, where -1 again means a colour derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryOverride, final int paletteColor) {
        if (primaryOverride != -1) {
            this.musicControlsColor = primaryOverride;
            final LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.musicControlsColor);
            }
        }
        applyThemeColor(paletteColor);
    }

    /**
     * Asks the manager service to read the playlist file, accepting it only within the given max
     * age. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.action.LOAD",
                null, this, Audio396104_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME", "Audio396104_playlist.json");

        intent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager takes the list to write from its static current playlist, so setCurrentPlaylist
     * must run before startService; otherwise it would save whatever list it held before.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.action.SAVE",
                null, this, Audio396104_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME", "Audio396104_playlist.json");

        Audio396104_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Expansion starts from a playlist shell that carries only the name, modes and id, with no
     * tracks added. The manager fills it from the four resource arrays named in the extras and
     * saves it afterwards, as the SAVE_AFTER_EXPANDING flag asks, before broadcasting
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio396104_PlaylistManager.class);

        final Playlist.PlaylistExpander playListExpander = new Playlist.PlaylistExpander(
                this);
        playListExpander.name = "Audio396104/playlist_846836_608382_396104";
        playListExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playListExpander.shuffleMode = getShuffleMode();
        playListExpander.repeatMode = getRepeatMode();
        playListExpander.playlistId = getClass().getName();

        // This static hand-off is read by the manager service when it handles the EXPAND intent,
        // so it has to be set before startService below.
        Audio396104_PlaylistManager.setCurrentPlaylist(playListExpander.build());

        intent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILES_RES_ID", R.array.Audio396104_track_files);

        intent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio396104_track_titles);

        intent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio396104_track_descriptions);

        intent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio396104_track_types);

        intent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME", "Audio396104_playlist.json");

        intent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status; onStop also hides it.
        showRefreshSpinner();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(
                R.menu.audio_list_options_menu, menu);

        // showShareAction is initialised to true and nothing in this class changes it, so as
        // written the share item is always kept and pinned to the toolbar with a share icon.
        if (this.showShareAction) {
            final MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Its reference is stored so that
        // showRefreshSpinner and hideRefreshSpinner can expand and collapse its action view later.
        if (this.needRefresh) {
            this.refreshMenuItem = menu
                    .findItem(R.id.refresh);

            // A spinner requested before the menu existed, for example from onCreate, is applied
            // now that the item is available.
            if (this.refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu,
                false);
    }

    /**
     * Runs before each display of the menu, so the radio checks always follow the stored
     * preference modes and not any earlier selection.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem = menu
                .findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                final Playlist.ShuffleMode mode = this.getShuffleMode();
                final int modeMenuItem;
                // Every shuffle mode other than SEQUENTIAL checks the "on" entry.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeMenuItem = R.id.shuffle_mode_off;
                } else {
                    modeMenuItem = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(modeMenuItem);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu
                .findItem(R.id.repeat_mode);

        if (menuItem != null) {
            final SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                final Playlist.RepeatMode mode = this.getRepeatMode();
                // Starts as the "off" item, so any mode not matched by the switch, including OFF,
                // checks "off".
                int modeMenuItem = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        modeMenuItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeMenuItem = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                menuItem = subMenu.findItem(modeMenuItem);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Stopping goes through a start-service intent with the service's own stop action. If
            // the service has not connected, nothing is sent but the item still counts as handled.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService
                            .getStopAction(), null, this,
                            this.audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;

            // The repeat items act only when a playlist exists. Otherwise handled stays false and
            // the item is offered to the superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The visible list position is saved first, because the expansion replaces the
                // playlist and refreshAdapter scrolls back to the saved index.
                this.savePlaybackState();
                expandPlaylist();
                handled = true;
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            // Always reports that there is no current track, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The share text is chosen in this order: the service's now-playing text plus the
            // current item's shareable URI, then the playlist's current item, then just the app
            // name. For example, a loaded track titled "Song" whose URI is not shareable gives the
            // listening_to string filled with "Song".
            case R.id.share: {
                String shareText = "";
                String title;

                if (this.audioService != null
                        && this.audioService.isTrackLoaded()) {
                    title = this.audioService.getNowPlayingText();
                    // A title equal to the no_track string is only the placeholder shown when
                    // nothing plays, so it is treated as empty and not shared.
                    if ((title != null)
                            && (title.length() > 0)
                            && (!title
                            .equals(getString(R.string.no_track)))) {
                        shareText = getString(
                                R.string.listening_to, title);
                    }

                    final AudioItem currentItem = this.audioService
                            .getCurrentItem();

                    if ((currentItem != null) && (currentItem.hasShareableUri())) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null
                        && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(this.playlist
                            .getCurrentItem());
                }

                // An empty text means neither source gave anything, so the app's name fills the
                // listening_to string instead.
                if (shareText.length() == 0) {
                    title = AppNameHelper.getName(this,
                            this.appNameId);

                    shareText = getString(
                            R.string.listening_to, title);
                }

                // A plain send intent with no chooser, so the system decides how to present the
                // list of targets.
                final Intent intent = new Intent(
                        "android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT",
                        shareText);
                startActivity(intent);

                handled = true;
            }
            break;

            default:
                break;
        }

        if (handled) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only expandable lists are reloaded on restart. An EXPANDED status expands again, a SAVED
     * status loads the file with a 24-hour max age, and any other status leaves the playlist as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            final PlaylistStatus status = Audio396104_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long twentyFourHours = 86400000L;
                loadPlaylist(twentyFourHours);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stream type preference is read again on every start, so a change made on another
        // screen takes effect when the user returns.
        this.streamType = PodcastPreferences.getStreamType(this);

        // audioServiceBindRequested blocks a second bind before the first connection arrives,
        // since playTrack may also bind; the connection callback then sets audioServiceBound.
        if (!this.audioServiceBound && !this.audioServiceBindRequested) {
            this.audioServiceBindRequested = true;
            final Intent intent = new Intent(
                    "com.mivorio.dev608382.app846836.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(
                    "com.mivorio.dev608382.app846836.extra.PLAYER_TYPE",
                    0);
            bindService(intent, this.audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // cacheServiceBound only becomes true once the connection arrives, and onStop resets it
        // and unbinds, so each start issues one bind.
        if (!this.cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev608382.app846836.AudioCache.action.START", null,
                    this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null. onStop unregisters it and nulls
        // the field, so each start registers exactly one instance of each and registration never
        // doubles.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentfilter = new IntentFilter(
                    "com.mivorio.dev608382.app846836.broadcast.STATE_CHANGED");
            intentfilter
                    .addAction("com.mivorio.dev608382.app846836.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter
                    .addAction("com.mivorio.dev608382.app846836.broadcast.POSITION_CHANGED");
            intentfilter
                    .addAction("com.mivorio.dev608382.app846836.broadcast.TRACK_CHANGED");
            intentfilter
                    .addAction("com.mivorio.dev608382.app846836.broadcast.ERROR");
            intentfilter
                    .addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new Audio396104.AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.audioServiceReceiver,
                        intentfilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentfilter = new IntentFilter(
                    "com.mivorio.dev608382.app846836.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.mivorio.dev608382.app846836.SetRingtoneService.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new Audio396104.SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.setRingtoneReceiver,
                        intentfilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentfilter = new IntentFilter(
                    "com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter
                    .addAction("com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter
                    .addAction("com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter
                    .addAction("com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter
                    .addAction("com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new Audio396104.PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(
                        this.playlistManagerReceiver,
                        intentfilter);
            }
        }

        // The UI is brought up to date at once. If the audio service has not connected yet, this
        // shows the no-track state until the connection callback refreshes it again.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // which would either duplicate the write or race with the list being rebuilt.
        if (this.playlistExpandable
                && !Audio396104_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync task reads the activity's fields from a background thread, so it is
        // cancelled before the services and views it uses are released.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A binding is undone once requested, connected or not yet. The request flag is reset with
        // it so the next onStart binds again.
        if (this.audioServiceBound || this.audioServiceBindRequested) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBindRequested = false;
        }

        // onStart bound the cache, so its binding is undone, connected or not yet.
        unbindService(this.cacheServiceConnection);
        this.cacheServiceBound = false;

        // The receivers are local-broadcast ones, so unregistering from the same
        // LocalBroadcastManager is required before the fields are nulled for the next onStart.
        if (this.audioServiceReceiver != null) {
            this.broadcastManager
                    .unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager
                    .unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager
                    .unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Nulling titleView makes refreshPlaybackUi reset the title from the service next time.
        // Nulling seekBar ends progressRunnable, which stops rescheduling itself once it finds no
        // seek bar.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // Dialog 2 shows track details. Its view is kept in trackInfoView so that
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
            case 2: {
                final LayoutInflater layoutInflater = LayoutInflater
                        .from(this);
                this.trackInfoView = layoutInflater.inflate(
                        R.layout.audio_track_info,
                        null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int which) {
                                        // Clearing showingTrackInfo when the dialog closes, by OK
                                        // or by cancel, keeps a recreated activity from showing it
                                        // again.
                                        Audio396104.this.showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    final DialogInterface dialog) {
                                Audio396104.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            // Dialog 3 is an indeterminate wait shown while onPrepareDialog runs a metadata fetch;
            // cancelling it aborts the fetch.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(
                        this);
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    final DialogInterface dialog) {
                                // The dialog is removed rather than dismissed, so the next
                                // showDialog(3) builds a fresh one and runs onPrepareDialog, and
                                // with it a new fetch, again.
                                if (Audio396104.this.trackInfoTask != null) {
                                    Audio396104.this.trackInfoTask
                                            .cancel(true);
                                    Audio396104.this.trackInfoTask = null;
                                    Audio396104.this.trackInfoItem = null;
                                    Audio396104.this
                                            .removeDialog(3);
                                }
                            }
                        });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog call. For id 2 it fills the views from the trackInfo fields, and
     * for id 3 it starts the fetch that will later fill those fields.
     */
    @Override
    protected void onPrepareDialog(final int id,
                                   final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        String title;

        if (id == 2) {
            // Filling happens only while showingTrackInfo is set; showTrackInfo sets it just
            // before showing dialog 2.
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    final TextView titleTextview = this.trackInfoView
                            .findViewById(R.id.title_text);

                    if (titleTextview != null) {
                        // A missing or empty title falls back to the track_has_no_title text, so
                        // the title row is never blank.
                        title = this.trackInfoTitle;

                        if ((title != null)
                                && (title.length() > 0)) {
                            titleTextview
                                    .setText(title);
                        } else {
                            titleTextview
                                    .setText(R.string.track_has_no_title);
                        }
                    }

                    View artistHeaderView = this.trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLineView = this.trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistTextview = this.trackInfoView
                            .findViewById(R.id.artist_text);

                    // Each optional field follows one rule: a non-empty value shows its heading,
                    // divider line and text, while a null or empty value hides all three.
                    // showTrackInfo sets artist, album and year to "", so those sections are
                    // hidden for tracks shown through it.
                    if ((this.trackInfoArtist != null)
                            && (this.trackInfoArtist.length() > 0)) {
                        if (artistHeaderView != null) {
                            artistHeaderView
                                    .setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {
                            artistLineView
                                    .setVisibility(View.VISIBLE);
                        }

                        if (artistTextview != null) {
                            artistTextview
                                    .setText(this.trackInfoArtist);
                            artistTextview
                                    .setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistTextview != null) {
                            artistTextview.setVisibility(View.GONE);
                        }
                    }

                    View albumHeaderView = this.trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLineView = this.trackInfoView
                            .findViewById(R.id.album_line);
                    TextView albumTextview = this.trackInfoView
                            .findViewById(R.id.album_text);

                    if ((this.trackInfoAlbum != null)
                            && (this.trackInfoAlbum.length() > 0)) {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumTextview != null) {
                            albumTextview
                                    .setText(this.trackInfoAlbum);
                            albumTextview
                                    .setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumTextview != null) {
                            albumTextview.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeaderView = this.trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLineView = this.trackInfoView
                            .findViewById(R.id.year_line);
                    TextView yearTextview = this.trackInfoView
                            .findViewById(R.id.year_text);

                    if ((this.trackInfoYear != null)
                            && (this.trackInfoYear.length() > 0)) {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearTextview != null) {
                            yearTextview
                                    .setText(this.trackInfoYear);
                            yearTextview
                                    .setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearTextview != null) {
                            yearTextview.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeaderView = this.trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = this.trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextview = this.trackInfoView
                            .findViewById(R.id.shoutcast_text);

                    if ((this.trackInfoShoutcast != null)
                            && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView
                                    .setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView
                                    .setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextview != null) {
                            shoutcastTextview
                                    .setText(this.trackInfoShoutcast);
                            shoutcastTextview
                                    .setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastTextview != null) {
                            shoutcastTextview.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeaderView = this.trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLineView = this.trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionTextview = this.trackInfoView
                            .findViewById(R.id.description_text);

                    if ((this.trackInfoDescription != null)
                            && (this.trackInfoDescription.length() > 0)) {
                        if (descriptionHeaderView != null) {
                            descriptionHeaderView
                                    .setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView
                                    .setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextview != null) {
                            descriptionTextview
                                    .setText(this.trackInfoDescription);
                            descriptionTextview
                                    .setVisibility(View.VISIBLE);

                            // The saved offset is restored only when a description exists, since
                            // that is the section that makes the scroll view scroll. Posting waits
                            // until the new text has been laid out, so the scroll does not run
                            // against the old height.
                            final ScrollView scrollView = this.trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView
                                                .scrollTo(
                                                        0,
                                                        Audio396104.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeaderView != null) {
                            descriptionHeaderView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionTextview != null) {
                            descriptionTextview.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 picks a fetch by track type: live streams go through MetadataFetchTask,
            // asset tracks through AssetMetadataTask with an opened file descriptor, and other
            // tracks through StreamMetadataTask with the URI. Each stores itself in trackInfoTask
            // so onDestroy or the cancel listener can stop it.
            final AudioItem item = this.trackInfoItem;

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A live stream is fetched only when its URL differs from lastBadHtml. A
                    // match, or a null URL, skips the network call and shows the dialog with
                    // TrackMetadata.none().
                    if (isNewTrackHtml(item.uri)) {
                        // Keeping the item in the field lets onSaveInstanceState record that a
                        // fetch is pending until the listener finishes.
                        this.trackInfoItem = item;
                        final MetadataFetchTask.ResultListener completionListener =
                                new TrackInfoResultListener(this, item);
                        final MetadataFetchTask metadataTask = new MetadataFetchTask(
                                completionListener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item,
                                TrackMetadata.none());
                    }
                } else {
                    this.trackInfoItem = item;
                    final TrackInfoCallback trackInfoCallback = new TrackInfoLoadedCallback(this,
                            item);

                    if (item.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(
                                trackInfoCallback);
                        this.trackInfoTask = assetTask;

                        try {
                            String filename = item.uri;

                            // Null while an expandable list is still loading after recreation.
                            final String dirName = playlist != null ? playlist.folder : null;

                            // Example: with folder "sounds" and URI "a.mp3", the asset opened is
                            // "sounds/a.mp3". An empty or null folder opens "a.mp3" directly from
                            // the assets root.
                            if ((dirName != null) && (!"".equals(dirName))) {
                                filename = dirName + "/"
                                        + filename;
                            }

                            final AssetFileDescriptor fd = getAssets()
                                    .openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (final IOException exception) {
                            exception.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;

                            if (this.handler != null) {
                                this.handler.post(new TrackInfoEmptyRunnable(this, item));
                            }
                        }
                    } else {
                        final StreamMetadataTask streamTask = new StreamMetadataTask(
                                trackInfoCallback);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Completion point for the fetches. The fetch state is cleared at once on the calling thread,
     * while the text is built and the dialogs are switched in a runnable on the main-thread
     * handler, since the caller may run elsewhere.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastInfo = "";
                    // The progress dialog is removed, not dismissed, so a later info request
                    // builds and prepares a new one.
                    Audio396104.this.removeDialog(3);

                    final String lineSeparator = System
                            .getProperty("line.separator");

                    // none() is compared by identity, so only that instance, or null, means "no
                    // metadata"; the title is then just the track title and the shoutcast section
                    // stays empty, which hides it.
                    if ((metadata == null)
                            || (metadata == TrackMetadata.none())) {
                        Audio396104.this.trackInfoTitle = audioItem.title;
                    } else {
                        String text = metadata.getSongTitle();

                        if (text.length() > 0) {
                            // Example: track title "Radio One" with song title "Hit" gives "Radio
                            // One", two line separators, then "Hit". An empty song title leaves
                            // just "Radio One".
                            Audio396104.this.trackInfoTitle = audioItem.title + lineSeparator
                                    + lineSeparator + metadata.getSongTitle();
                        } else {
                            Audio396104.this.trackInfoTitle = audioItem.title;
                        }

                        final StringBuilder sb = new StringBuilder();

                        // Any non-zero streamStatus counts as online; only 0 shows the offline
                        // text.
                        if (metadata.streamStatus != 0) {
                            text = getString(R.string.metadata_status_online);
                            sb.append(text).append(lineSeparator);
                        } else {
                            text = getString(R.string.metadata_status_offline);
                            sb.append(text).append(lineSeparator);
                        }

                        // The statistics block is built in order: status, current and unique
                        // listeners, peak, maximum, then bitrate. Each line except the last ends
                        // with the platform line separator.
                        shoutcastInfo = getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        sb.append(shoutcastInfo).append(lineSeparator);

                        shoutcastInfo = getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        sb.append(shoutcastInfo).append(lineSeparator);

                        shoutcastInfo = getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        sb.append(shoutcastInfo).append(lineSeparator);

                        shoutcastInfo = getString(
                                R.string.metadata_bitrate,
                                metadata.bitrate);
                        sb.append(shoutcastInfo);

                        shoutcastInfo = sb.toString();
                    }

                    Audio396104.this.trackInfoShoutcast = shoutcastInfo;

                    // Empty strings hide the artist, album and year sections in onPrepareDialog,
                    // since this path fills only title, stream details and description.
                    Audio396104.this.trackInfoArtist = "";
                    Audio396104.this.trackInfoAlbum = "";
                    Audio396104.this.trackInfoYear = "";

                    Audio396104.this.trackInfoDescription = audioItem.description;

                    // A new dialog always opens scrolled to the top; only a recreated activity
                    // restores a saved offset.
                    Audio396104.this.trackInfoScrollY = 0;
                    Audio396104.this.showingTrackInfo = true;
                    Audio396104.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Drops the finished fetch, so that a state save neither keeps nor restarts it.
     */
    void dismissFetchState() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * The track-info fields are filled: dialog 2 shows them from the top, as for showTrackInfo; a
     * saved offset applies only after recreation.
     */
    void populateTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    private boolean isNewTrackHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * A delayed ad load fills the same content ad layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Produces "audio_event" from the activity type, lower-cased.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase()
                + "_event";
    }

    private static boolean defaultEnabled = true;
    /**
     * Shared across all instances, because it is static; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent intent) {
        // Request 50 is the system write-settings screen opened by requestWriteSettings. If the
        // permission was granted and a request is pending, the flow continues to the storage
        // permission step for the same action and track; a denial clears the pending pair.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingRequestCode != -1)
                        && (this.pendingPosition != -1)) {
                    requestPermissionsFor(this.pendingRequestCode, this.pendingPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode,
                intent);
    }

    /**
     * Codes 1, 2 and 3 are the ones the context menu uses for ringtone, notification and alarm, so
     * each maps to its RingtoneManager type. Only one permission is ever requested, so only the
     * first result is checked, and an empty result array, as from an interrupted request, counts
     * as a denial.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        boolean allGranted = true;
        switch (requestCode) {
            case 1: {
                allGranted &= (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (allGranted) {
                    setAsRingtone(this.pendingPosition,
                            RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                allGranted &= (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (allGranted) {
                    setAsRingtone(this.pendingPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                allGranted &= (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (allGranted) {
                    setAsRingtone(this.pendingPosition,
                            RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, even for codes handled by the
        // superclass, so a stale position is never reused.
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being torn down for a configuration change rather than
        // finishing; onPause clears the mark again.
        this.retainInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();

            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or at 0 without a playlist. If the service has not connected, the
            // click falls through and nothing happens.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    // startPosition 0 makes the service start the track from its beginning rather
                    // than from any remembered offset.
                    this.audioService.startPosition = 0;

                    final int playerType = 0;
                    final Intent streamIntent = new Intent(
                            this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    streamIntent
                            .putExtra(
                                    "com.mivorio.dev608382.app846836.extra.TRACK_INDEX",
                                    this.playlist != null ? this.playlist
                                            .getCurrentIndex() : 0);
                    streamIntent
                            .putExtra(
                                    "com.mivorio.dev608382.app846836.extra.PLAYER_TYPE",
                                    playerType);
                    startService(streamIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(
                            this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService
                            .getStopAction(), null, this,
                            this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves the track. Otherwise
                // only the local cursor moves and the rows are redrawn to show the new selection,
                // without any playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(
                            this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass()));
                    return;
                } else {
                    if (this.playlist != null) {
                        this.playlist.moveToPrevious();
                        final RecyclerView.Adapter tracksAdapter = this.recyclerView
                                .getAdapter();

                        if (tracksAdapter != null) {
                            tracksAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    return;
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(
                            this.audioService.getNextAction(), null,
                            this, this.audioService.getClass()));
                    return;
                } else {
                    if (this.playlist != null) {
                        this.playlist
                                .moveToNext(Playlist.AdvanceType.MANUAL);
                        final RecyclerView.Adapter tracksAdapter = this.recyclerView
                                .getAdapter();

                        if (tracksAdapter != null) {
                            tracksAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between the two shuffle modes and shows a toast naming the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

                return;
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF, with a toast for each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        return;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        return;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        return;

                    default:
                        return;
                }
            }
        }
    }

    /**
     * statusText is recorded even when the view is missing, because the receivers and
     * onSaveInstanceState compare against it to tell a real title from the no_track text.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;

        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Both time labels are looked up once and cached; unlike titleView, they are never cleared, so
     * the cache lasts for the activity's lifetime.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * True means the service is connected and holds the same playlist as this screen, as judged by
     * isSamePlaylist; audio need not actually be playing. Callers that reach audioService after
     * this check rely on it being non-null.
     */
    private boolean isPlaylistPlaying() {
        return (this.audioService != null)
                && (this.playlist != null)
                && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id for the action and its item id for the row position;
     * onContextItemSelected decodes both. The ringtone entry also needs a phone radio, and the
     * allow flags gate the others.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu,
                                               final int position) {
        if (this.playlist != null) {
            if (playlist.isValidIndex(position)) {
                final AudioItem item = this.playlist.getItem(position);

                // The info entry is offered only when the row has an item; otherwise the header
                // falls back to a generic title.
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    contextMenu
                            .setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.allowRingtone && hasCellularPhone()) {
                    contextMenu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }

                if (this.allowNotificationSound) {
                    contextMenu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (this.allowAlarmSound) {
                    contextMenu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (this.allowShare) {
                    contextMenu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }

                // The cache entries depend on whether the service is connected and whether this
                // row is the service's current track of this playlist.
                TrackCacheMenu.addItems(contextMenu, position, item, this.audioService != null,
                        isPlaylistPlaying() && this.playlist.isCurrentIndex(position), this.audioCacheService);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // An id of -1 is not a row position, so such items go straight to the superclass.
        if (id != -1) {
            final int groupId = item.getGroupId();

            switch (groupId) {
                // Group 6 stores the item and shows dialog 3, whose onPrepareDialog starts the
                // metadata fetch for it.
                case 6:
                    if (this.playlist != null) {
                        final AudioItem trackInfoItem = this.playlist
                                .getItem(id);
                        if (trackInfoItem != null) {
                            this.trackInfoItem = trackInfoItem;
                            showDialog(3);
                        }
                    }

                    return true;

                // Group 12 queues a download without playing. Only downloadable, non-live tracks
                // qualify; anything else is still consumed silently.
                case 12:
                    if (this.playlist != null) {
                        final AudioItem trackDownloadItem = this.playlist
                                .getItem(id);
                        if (trackDownloadItem != null) {
                            if (trackDownloadItem.isDownloadable()
                                    && !trackDownloadItem.trackType.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    // Download it without playing it.
                                    this.audioCacheService
                                            .enqueueDownload(trackDownloadItem.uri);
                                } else {
                                    // Cache service not bound; send the request as an intent.
                                    final Intent intent = new Intent(
                                            "com.mivorio.dev608382.app846836.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev608382.app846836.extra.FROM_URI",
                                            trackDownloadItem.uri);

                                    final boolean autoPlay = false;
                                    intent.putExtra(
                                            "com.mivorio.dev608382.app846836.extra.AUTOPLAY",
                                            autoPlay);
                                    startService(intent);
                                }

                                return true;
                            }
                        }
                    }

                    return true;

                // Group 11 downloads and then plays. The play intent is wrapped in a PendingIntent
                // that the cache service fires once the file is ready, and it carries the track
                // index, playlist id, manager prefix, optional title and a PendingIntent to reload
                // the playlist.
                case 11:
                    if (this.playlist != null) {
                        final AudioItem autoPlayItem = this.playlist
                                .getItem(id);

                        if (autoPlayItem != null) {
                            if (autoPlayItem.isDownloadable()
                                    && !autoPlayItem.trackType.isLiveStream()) {
                                // Extras are not compared when Android matches PendingIntents, so
                                // a separate request code is needed to keep this one from reusing
                                // an earlier PendingIntent with the same action and component.
                                final int requestCode = IdGenerator
                                        .nextId();
                                final Playlist autoPlayPlaylist = this.playlist;
                                final String autoPlayText = autoPlayItem.title;

                                final int playerType = 0;
                                final Intent playIntent = new Intent(
                                        "com.mivorio.dev608382.app846836.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playIntent
                                        .putExtra(
                                                "com.mivorio.dev608382.app846836.extra.TRACK_INDEX",
                                                id);
                                playIntent
                                        .putExtra(
                                                "com.mivorio.dev608382.app846836.extra.PLAYER_TYPE",
                                                playerType);

                                if (autoPlayPlaylist != null) {
                                    final String playlistId = autoPlayPlaylist.playlistId;
                                    playIntent
                                            .putExtra(
                                                    "com.mivorio.dev608382.app846836.extra.PLAYLIST_ID",
                                                    playlistId);
                                }

                                playIntent
                                        .putExtra(
                                                "com.mivorio.dev608382.app846836.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio396104_PlaylistManager.getPrefix());

                                if ((autoPlayText != null)
                                        && !autoPlayText.isEmpty()) {
                                    playIntent
                                            .putExtra(
                                                    "com.mivorio.dev608382.app846836.extra.TITLE",
                                                    autoPlayText);
                                }

                                // The file that the load intent names is written first.
                                savePlaylist();
                                // The load intent lets whoever fires it reload the saved playlist
                                // by file name, so a service started later can rebuild the list
                                // that savePlaylist just wrote.
                                final Intent pmIntent = Audio396104_PlaylistManager
                                        .createLoadIntent(this,
                                                "Audio396104_playlist.json");

                                final int pmRequestCode = IdGenerator
                                        .nextId();
                                final PendingIntent pmPendingIntent = PendingIntent
                                        .getService(this,
                                                pmRequestCode, pmIntent,
                                                0);
                                playIntent
                                        .putExtra(
                                                "com.mivorio.dev608382.app846836.extra.PLAYLIST_LOAD_INTENT",
                                                pmPendingIntent);

                                final PendingIntent pendingIntent = PendingIntent
                                        .getService(this, requestCode,
                                                playIntent,
                                                0);

                                // A null PendingIntent means the play request cannot be carried,
                                // so the user is told the audio service could not be started and
                                // no download is queued.
                                if (pendingIntent != null) {
                                    if (this.audioCacheService != null) {
                                        // Download and play.
                                        final boolean fileExtensionRequired = false;
                                        this.audioCacheService
                                                .download(
                                                        autoPlayItem.uri,
                                                        fileExtensionRequired,
                                                        true,
                                                        pendingIntent);
                                    } else {
                                        // Cache service not bound; send the request as an intent.
                                        final Intent intent = new Intent(
                                                "com.mivorio.dev608382.app846836.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra(
                                                "com.mivorio.dev608382.app846836.extra.FROM_URI",
                                                autoPlayItem.uri);

                                        final boolean autoPlay = true;
                                        intent.putExtra(
                                                "com.mivorio.dev608382.app846836.extra.AUTOPLAY",
                                                autoPlay);
                                        intent.putExtra(
                                                "com.mivorio.dev608382.app846836.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }

                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }

                    return true;

                // Group 13 cancels a download only through a connected cache service; there is no
                // intent fallback, unlike download and delete.
                case 13:
                    if (this.playlist != null) {
                        if (this.audioCacheService != null) {
                            final AudioItem cancelItem = this.playlist
                                    .getItem(id);
                            if (cancelItem != null) {
                                this.audioCacheService
                                        .cancelDownload(cancelItem.uri);
                            }
                        }
                    }

                    return true;

                // Group 19 deletes the downloaded copy, falling back to a DELETE intent when the
                // cache service is not connected.
                case 19:
                    if (this.playlist != null) {
                        final AudioItem deleteItem = this.playlist
                                .getItem(id);

                        if (deleteItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService
                                        .deleteDownload(deleteItem.uri);
                            } else {
                                // Cache service not bound; send the request as an intent.
                                final Intent intent = new Intent(
                                        "com.mivorio.dev608382.app846836.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev608382.app846836.extra.FROM_URI",
                                        deleteItem.uri);
                                startService(intent);
                            }

                        }
                    }

                    return true;

                // Group 17 stops playback only if the chosen row is the service's current track in
                // this same playlist. setContinuePlayback(false) keeps the service from moving on
                // to another track afterwards.
                case 17:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean appliesToCurrentlyPlayingList = this.playlist
                                .isSamePlaylist(this.audioService
                                        .getPlaylist());
                        appliesToCurrentlyPlayingList = appliesToCurrentlyPlayingList
                                && (this.playlist.isCurrentIndex(id));

                        if (appliesToCurrentlyPlayingList) {
                            this.audioService.startPosition = 0;
                            this.audioService.setContinuePlayback(false);

                            final Intent intent = new Intent(
                                    this.audioService.getStopAction(), null,
                                    this, this.audioService.getClass());
                            startService(intent);
                        }
                    }

                    return true;

                // Group 16 pauses under the same condition as the stop entry above: the row must
                // be the service's current track in this playlist.
                case 16:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean appliesToCurrentlyPlayingList = this.playlist
                                .isSamePlaylist(this.audioService
                                        .getPlaylist());
                        appliesToCurrentlyPlayingList = appliesToCurrentlyPlayingList
                                && (this.playlist.isCurrentIndex(id));

                        if (appliesToCurrentlyPlayingList) {
                            this.audioService.startPosition = 0;
                            this.audioService.setContinuePlayback(false);

                            final Intent intent = new Intent(
                                    this.audioService.getPauseAction(), null,
                                    this, this.audioService.getClass());
                            startService(intent);
                        }
                    }

                    return true;

                // Group 18 rewinds saved progress. For the playing track it also seeks the player
                // to 0, and in both cases it sets the cache's stored progress for the track's URI
                // to 0 and redraws the rows.
                case 18: {
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean appliesToCurrentlyPlayingList;
                        appliesToCurrentlyPlayingList = this.playlist
                                .isSamePlaylist(this.audioService
                                        .getPlaylist());
                        appliesToCurrentlyPlayingList = appliesToCurrentlyPlayingList
                                && (this.playlist.isCurrentIndex(id));
                        boolean refresh = false;

                        if (appliesToCurrentlyPlayingList) {
                            this.audioService.startPosition = 0;
                            this.audioService.setContinuePlayback(false);

                            this.audioService.seekTo(0);
                            refresh = true;

                            if (this.audioCacheService != null) {
                                final String audioFile = this.playlist
                                        .getUri(id);
                                this.audioCacheService
                                        .setProgress(audioFile, 0);
                            }
                        } else if (this.audioCacheService != null) {
                            final String audioFile = this.playlist
                                    .getUri(id);
                            this.audioCacheService.setProgress(
                                    audioFile, 0);
                            refresh = true;
                        }

                        if (refresh) {
                            final RecyclerView.Adapter tracksAdapter = this.recyclerView
                                    .getAdapter();
                            if (tracksAdapter != null) {
                                tracksAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;
                }

                // Groups 14 and 15 both play the chosen row, exactly as a tap would.
                case 14:
                case 15:
                    playTrack(id);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    return true;

                // Group 4 shares the chosen row's text through a plain send intent, or toasts when
                // the playlist or the item is missing.
                case 4:
                    if (this.allowShare) {
                        String text = "";
                        int stringId = 0;
                        Intent intentShare = null;

                        if (this.playlist != null) {
                            final AudioItem shareItem = this.playlist
                                    .getItem(id);

                            if (shareItem != null) {
                                text = buildNowPlayingText(shareItem);

                                if (text.length() == 0) {
                                    final String appName = AppNameHelper
                                            .getName(this,
                                                    this.appNameId);
                                    stringId = R.string.listening_to;
                                    text = getString(stringId,
                                            appName);
                                }

                                intentShare = new Intent(
                                        "android.intent.action.SEND");
                                intentShare.setType("text/plain");
                                intentShare.putExtra(
                                        "android.intent.extra.TEXT",
                                        text);
                            } else {
                                stringId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, stringId,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            stringId = R.string.error_no_playlist;
                            Toast.makeText(this, stringId,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intentShare != null) {
                            startActivity(intentShare);
                            return true;
                        }
                    }

                    // Leaving the switch here still reaches the return true below, so a share that
                    // was blocked by allowShare is consumed all the same.
                    break;

                // Groups 1 to 3 ask for ringtone, notification or alarm use. With write-settings
                // access the flow goes straight to the storage permission; without it, the user is
                // first sent to grant that access. The group id becomes the request code that
                // onRequestPermissionsResult maps back to a ringtone type.
                case 1:
                    if ((this.allowRingtone)) {
                        if (canWriteSettings()) {
                            final int requestCode = 1;
                            requestPermissionsFor(requestCode, id);
                        } else {
                            final int requestCode = 1;
                            requestWriteSettings(requestCode, id);
                        }

                        return true;
                    }

                    break;

                case 2:
                    if ((this.allowNotificationSound)) {
                        if (canWriteSettings()) {
                            final int requestCode = 2;
                            requestPermissionsFor(requestCode, id);
                        } else {
                            final int requestCode = 2;
                            requestWriteSettings(requestCode, id);
                        }

                        return true;
                    }

                    break;

                case 3:
                    if ((this.allowAlarmSound)) {
                        if (canWriteSettings()) {
                            final int requestCode = 3;
                            requestPermissionsFor(requestCode, id);
                        } else {
                            final int requestCode = 3;
                            requestWriteSettings(requestCode, id);
                        }

                        return true;
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Worked example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     * Without a title only the URI is used. The result, even "", is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            final String itemTitle = item.title;

            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String itemArtist;
                String itemAlbum;
                String itemYear;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;

                itemArtist = item.artist;
                itemAlbum = item.album;
                itemYear = item.year;

                hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
                hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                hasYear = (itemYear != null) && (itemYear.length() > 0);

                nowPlayingText = itemTitle;

                // The parenthesised part lists whichever of artist, album and year exist, in that
                // order, separated by ", ", and is left out when all three are empty.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = nowPlayingText + " (";

                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + itemArtist;

                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", "
                                    + itemAlbum;
                        }

                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", "
                                    + itemYear;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText = nowPlayingText + itemAlbum;

                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", "
                                    + itemYear;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + itemYear;
                    }

                    nowPlayingText = nowPlayingText + ")";
                }

                // A shareable URI is appended after a space, so the shared text carries a link to
                // the track itself.
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }

                    nowPlayingText = nowPlayingText + item.uri;
                }
            } else {
                final String itemUri = item.uri;

                if ((itemUri != null) && (itemUri.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to,
                nowPlayingText);

        return nowPlayingText;
    }

    private void applyThemeColor(final int primaryColor) {
        // -1 asks for a colour derived from the toolbar theme: its background colour is taken and
        // a matching foreground colour is computed from it. If the theme attribute is missing,
        // primaryColor keeps its previous value, initially the field initializer.
        if (primaryColor == -1) {
            final int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeBackgroundColor(this, themeId));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // The indicator tint starts equal to primaryColor and becomes a secondary colour, derived
        // from the toolbar background and the primary colour, when the theme is known.
        this.iconTintColor = this.primaryColor;

        final int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            final int toolbarColor = ThemeUtils.getThemeBackgroundColor(this, themeId);
            this.iconTintColor = ThemeUtils.getSecondaryColor(toolbarColor, this.primaryColor);
        }

        // Play, pause, prev, next, the title and both time labels get the primary colour, while
        // the shuffle and repeat indicators get the tint. updateShuffleIcon and updateRepeatIcon
        // later switch a single indicator between these two colours to show its mode.
        ImageView iconButton = findViewById(R.id.play);

        if (iconButton != null) {
            iconButton.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        iconButton = findViewById(R.id.pause);
        if (iconButton != null) {
            iconButton.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        iconButton = findViewById(R.id.prev);
        if (iconButton != null) {
            iconButton.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        iconButton = findViewById(R.id.next);
        if (iconButton != null) {
            iconButton.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        iconButton = findViewById(R.id.indicator_shuffle);
        if (iconButton != null) {
            iconButton.setColorFilter(this.iconTintColor,
                    PorterDuff.Mode.SRC_IN);
        }

        iconButton = findViewById(R.id.indicator_repeat);
        if (iconButton != null) {
            iconButton.setColorFilter(this.iconTintColor,
                    PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Stores the action and track as pending, then asks the user for permission. OK opens the
     * system write-settings page for this package with request code 50, and onActivityResult
     * resumes the flow; any other outcome clears the pending pair.
     */
    private void requestWriteSettings(final int requestCode,
                                      final int position) {
        final DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog,
                                final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio396104.this.pendingRequestCode = -1;
                        Audio396104.this.pendingPosition = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri
                                .parse("package:com.mivorio.dev608382.app846836"));
                        Audio396104.this.startActivityForResult(intent, 50);
                    }

                    break;

                    default:
                        Audio396104.this.pendingRequestCode = -1;
                        Audio396104.this.pendingPosition = -1;
                        break;
                }
            }
        };

        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;

        final String message = getString(R.string.write_settings_permission_request);

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                Audio396104.this.pendingRequestCode = -1;
                Audio396104.this.pendingPosition = -1;
            }
        };

        showConfirmDialog(message, dialogOnClickListener,
                cancelListener);
    }

    /**
     * The pending pair is set first because an asynchronous request, whether via the rationale
     * dialog or the system prompt, finishes in onRequestPermissionsResult, which reads
     * pendingPosition.
     */
    private void requestPermissionsFor(final int requestCode,
                                       final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio396104.this.pendingRequestCode = -1;
                                Audio396104.this.pendingPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE: {
                                // The positive button requests with the pending code stored above,
                                // which is the same value as requestCode.
                                ActivityCompat.requestPermissions(
                                        Audio396104.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio396104.this.pendingRequestCode);
                                break;
                            }

                            default:
                                Audio396104.this.pendingRequestCode = -1;
                                Audio396104.this.pendingPosition = -1;
                                break;
                        }
                    }
                };

                final String message = getString(R.string.file_save_permission_request);

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Audio396104.this.pendingRequestCode = -1;
                        Audio396104.this.pendingPosition = -1;
                    }
                };

                // Show an explanation to the user asynchronously; after the
                // user sees it, the permission is requested again.
                showConfirmDialog(message, dialogOnClickListener,
                        cancelListener);

                return;
            }

            // Request the permission.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);

            // The callback method gets the result of the request.
            return;
        }

        // Permission already granted.
        switch (requestCode) {
            // Permission is already held, so the ringtone is set right away and the pending pair
            // is cleared below, since no callback will arrive.
            case 1: // Ringtone
            {
                final int ringtoneType = RingtoneManager.TYPE_RINGTONE;
                setAsRingtone(position, ringtoneType);
                break;
            }

            case 2: // Notification Sound
            {
                final int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setAsRingtone(position, ringtoneType);
                break;
            }

            case 3: // Alarm Sound
            {
                final int ringtoneType = RingtoneManager.TYPE_ALARM;
                setAsRingtone(position, ringtoneType);
                break;
            }

            default:
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * Moves the playlist cursor and plays the row through the service. The item is taken from the
     * adapter, so position must be an adapter position, and a null item or an unconnected service
     * means nothing plays.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        // The cast assumes the only adapter ever set is the PlaylistAdapter created in
        // refreshAdapter.
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                // setContinuePlayback(false) is applied before every explicit track start, so the
                // chosen track starts cleanly from position 0.
                this.audioService.startPosition = 0;
                this.audioService.setContinuePlayback(false);

                final Intent streamIntent = new Intent(
                        this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                streamIntent
                        .putExtra(
                                "com.mivorio.dev608382.app846836.extra.TRACK_INDEX",
                                position);
                startService(streamIntent);

                // Clearing the cached title view makes refreshPlaybackUi take the new track's
                // title from the service.
                this.titleView = null;

                // If the service is not yet bound, the same intent is used to bind. The connection
                // callback then refreshes the UI, so refreshPlaybackUi is called here only when
                // already bound.
                if (!this.audioServiceBound) {
                    this.audioServiceBindRequested = true;
                    bindService(streamIntent, this.audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The stored name comes from setRepeatMode and defaults to OFF. Enum.valueOf throws
     * IllegalArgumentException for a name that matches no constant. The playlist, service and OFF
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            final String modeName = preferences.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads the same preferences file under PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same
     * fallback order as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            final String modeName = preferences.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to both copies of the playlist. Turning shuffle on reshuffles the local
     * list and redraws it; the service's list is reshuffled only when there is no local list or
     * its order differs from the local one, so a list the service shares with this screen is not
     * shuffled twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
                                final String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                final RecyclerView.Adapter tracksAdapter = this.recyclerView.getAdapter();

                if (tracksAdapter != null) {
                    tracksAdapter.notifyDataSetChanged();
                }
            }
        }

        Playlist audioServicePlaylist = null;

        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null) {
                    audioServicePlaylist.shuffle();
                } else if (!audioServicePlaylist.hasSameOrder(this.playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears or
                // the activity can be stopped.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * This named file holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev608382.app846836.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The service is updated first so the mode affects its next track change, then the local list,
     * the icon and the stored preference follow.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Creates the adapter once, and on later calls only swaps its playlist. It then scrolls to the
     * saved list index and tries any pending autoplay.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            final int audioListRowLayoutId = R.layout.audio_list_row_audio396104;

            final RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                    this, this, this.playlist, audioListRowLayoutId);
            this.recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // getPreferences is this activity's own private file, separate from the named file that
        // holds the shuffle and repeat modes.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is the first fully visible row saved by savePlaybackState; 0 scrolls to
            // the top.
            final int layoutIndex = preferences.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(layoutIndex);
            }
        }

        // Autoplay needs both a playlist and a connected service. Otherwise the request waits, and
        // the service connection callback retries it.
        if ((this.playlist == null) || (this.audioService == null)) {
            return;
        }

        // An explicit track plays only when the service is stopped, or paused on a different
        // playlist, so a paused session of this same list is not restarted. Either way the index
        // is consumed. Example: autoPlayTrack 3, service paused on this list: nothing plays and
        // autoPlayTrack becomes -1.
        if (this.autoPlayTrack >= 0) {
            boolean isAutoplayPlaylist = this.playlist.isSamePlaylist(this.audioService
                    .getPlaylist());
            if (this.audioService.isStopped()
                    || (this.audioService.isPaused() && !isAutoplayPlaylist)) {
                playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
        } else if (this.autoPlayPending) {
            boolean isAutoplayPlaylist = this.playlist.isSamePlaylist(this.audioService
                    .getPlaylist());
            if (this.audioService.isStopped()
                    || (this.audioService.isPaused() && !isAutoplayPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }

        this.autoPlayPending = false;
    }

    /**
     * Stores the list scroll position, the playlist's player state name and its current index in
     * the activity's own preferences. Only listIndex is read back in this class, by
     * refreshAdapter.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisible = this.layoutManager
                    .findFirstCompletelyVisibleItemPosition();

            // NO_POSITION means no row is fully visible. 0 is stored instead, so refreshAdapter scrolls
            // to the top.
            if (firstCompletelyVisible == RecyclerView.NO_POSITION) {
                firstCompletelyVisible = 0;
            }

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex",
                            firstCompletelyVisible);

                    if (this.playlist != null) {
                        editor.putString("playerState",
                                this.playlist.playerState.name());
                        editor.putInt("currentTrack",
                                this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    private View trackInfoView;

    /**
     * Pause shows only when audio plays and the service holds this playlist; otherwise play shows.
     * Example: the service is playing another screen's list, so this screen still offers play.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean hidePlay = isPlaying && isPlaylistPlaying();

        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (hidePlay) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (hidePlay) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queuing several
     * toasts.
     */
    private void showToast(final String message) {
        if ((message == null) || (message.length() <= 0)) {
            return;
        }

        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    private Toast toast = null;

    /**
     * OFF shows the repeat icon in the tint colour. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in the primary colour set after the switch.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView iconView = findViewById(R.id.indicator_repeat);

        if (iconView == null) {
            return;
        }

        int iconColor;

        switch (repeatMode) {
            case OFF:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconColor = this.iconTintColor;
                break;
            case ONE_TRACK:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iconColor = this.primaryColor;
                break;
            case ALL_TRACKS:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                iconColor = this.primaryColor;
                break;
            default:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iconView.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * SEQUENTIAL resets the icon and uses the tint colour; SHUFFLE keeps the current drawable and
     * only switches to the primary colour.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageView iconView = findViewById(R.id.indicator_shuffle);

        if (iconView == null) {
            return;
        }

        int iconColor;

        switch (shuffleMode) {
            case SEQUENTIAL:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iconColor = this.iconTintColor;
                break;
            case SHUFFLE:
                iconColor = this.primaryColor;
                break;
            default:
                iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iconView.setColorFilter(this.iconTintColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Both colours start from the same literal and are replaced by applyThemeColor in onCreate and
     * onToolbarSwatchReady.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int iconTintColor = 0xDFFFFFFF;

    /**
     * Set only by the connection callbacks; onStop resets it together with the request flag
     * whenever it unbinds.
     */
    private boolean audioServiceBound = false;

    private boolean audioServiceBindRequested = false;

    /**
     * Every broadcast is ignored unless the service holds this screen's playlist, so another
     * list's playback cannot change this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean isPlaylistPlaying;
            final String action = intent.getAction();

            isPlaylistPlaying = isPlaylistPlaying();

            if (isPlaylistPlaying == false) {
                return;
            }

            if ("com.mivorio.dev608382.app846836.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent
                        .getStringExtra("com.mivorio.dev608382.app846836.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev608382.app846836.extra.PLAYER_TYPE",
                        0);

                // Enum.valueOf on the state text throws IllegalArgumentException if the name
                // matches no PlaybackState constant.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // While preparing, the title is taken from the service, pause is shown and the
                    // position resets to 0:00 before any progress arrives.
                    case Preparing:
                        if (Audio396104.this.audioService != null) {
                            setTrackTitle(Audio396104.this.audioService
                                    .getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (Audio396104.this.seekBar != null) {
                            Audio396104.this.seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped: {
                        // The seek bar is looked up again here because onStop and earlier flows
                        // may have nulled the cached field.
                        if (Audio396104.this.seekBar == null) {
                            Audio396104.this.seekBar = findViewById(R.id.seekbar);
                        }

                        if (Audio396104.this.seekBar != null) {
                            Audio396104.this.seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // After a stop, a real title is blanked, while the no_track placeholder is
                        // kept.
                        if ((Audio396104.this.statusText != null)
                                && (!Audio396104.this.statusText
                                .equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing:
                        // refreshPlaybackUi also sets the maximum and schedules progressRunnable,
                        // which keeps the seek bar moving while playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // While paused, the blink timer flashes the current time label; every
                        // other state calls stopBlinking, which shows the label steadily.
                        if (Audio396104.this.blinkTimer != null) {
                            Audio396104.this.blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change, so each row's playback indicator
                // follows the service.
                final RecyclerView.Adapter adapter = Audio396104.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev608382.app846836.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached, for example after
                // onStop until refreshPlaybackUi looks it up again.
                if (Audio396104.this.seekBar != null) {
                    final int currentProgress = intent
                            .getIntExtra(
                                    "com.mivorio.dev608382.app846836.extra.SEEK_POSITION",
                                    0);
                    Audio396104.this.seekBar.setProgress(currentProgress);
                    setCurrentTimeText(TimeFormatter.format(currentProgress));
                }
            } else if ("com.mivorio.dev608382.app846836.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent
                        .getStringExtra("com.mivorio.dev608382.app846836.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder. A real text that arrives while
                // the service is stopped and a real title is already shown is blanked, matching
                // the Stopped handling above.
                if ((track == null) || (track.length() == 0)) {
                    track = getString(R.string.no_track);
                } else {
                    if (Audio396104.this.audioService != null) {
                        final AudioService.PlaybackState state = Audio396104.this.audioService
                                .getState();

                        if ((state == AudioService.PlaybackState.Stopped)
                                && (Audio396104.this.statusText != null)
                                && (!Audio396104.this.statusText
                                .equals(getString(R.string.no_track)))) {
                            track = "";
                        }
                    }
                }

                setTrackTitle(track);
            } else if (!"com.mivorio.dev608382.app846836.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev608382.app846836.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.mivorio.dev608382.app846836.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev608382.app846836.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev608382.app846836.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // isActive is computed before the local playlist is replaced: it holds when the
                // service is connected and either has no playlist or holds the same playlist as
                // the old local one, so only then is the service switched to the loaded list.
                boolean isActive = (Audio396104.this.audioService == null) ? false
                        : ((Audio396104.this.audioService.getPlaylist() == null) ? true
                        : Audio396104.this.audioService.getPlaylist().isSamePlaylist(
                        Audio396104.this.playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio396104_PlaylistManager
                        .getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded list takes the stored modes, because preference values win over
                    // whatever modes were saved in the file.
                    Audio396104.this.playlist = loadedPlaylist;
                    Audio396104.this.playlist.repeatMode = repeatMode;
                    Audio396104.this.playlist.shuffleMode = shuffleMode;
                    // Syncing before the adapter refresh keeps the service's current track
                    // selected in the new list, so the row highlighting is correct on the first
                    // draw.
                    syncServicePlaylist(Audio396104.this.playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The list is saved straight back, so the file now carries the current shuffle
                    // and repeat modes.
                    savePlaylist();

                    if (isActive) {
                        Audio396104.this.audioService.setPlaylist(Audio396104.this.playlist);
                        Audio396104.this.audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if ((Audio396104.this.audioService != null)
                            && (isPlaylistPlaying())) {
                        final AudioService.PlaybackState playbackState = Audio396104.this.audioService.getState();

                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (Audio396104.this.blinkTimer != null) {
                                Audio396104.this.blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file exists, whether missing or too old, so the list is rebuilt
                // from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like a load, except that no save is issued because the expansion request
                // already asked the manager to save. The spinner is hidden even if the manager
                // supplied no playlist.
                boolean isActive = (Audio396104.this.audioService == null) ? false
                        : ((Audio396104.this.audioService.getPlaylist() == null) ? true
                        : Audio396104.this.audioService.getPlaylist().isSamePlaylist(
                        Audio396104.this.playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio396104_PlaylistManager
                        .getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Audio396104.this.playlist = loadedPlaylist;
                    Audio396104.this.playlist.repeatMode = repeatMode;
                    Audio396104.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio396104.this.playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isActive) {
                        Audio396104.this.audioService.setPlaylist(Audio396104.this.playlist);
                        Audio396104.this.audioService.startPosition = 0;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status string must name a PlaylistStatus constant, or valueOf throws. Only
                // an expansion error needs the spinner taken down; load and save errors leave the
                // screen as it is.
                final String status = intent
                        .getStringExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.STATUS");

                if (status != null) {
                    final PlaylistStatus statusCode = PlaylistStatus
                            .valueOf(status);

                    switch (statusCode) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist savedPlaylist) {
        // Both the service and the given list must exist. An empty service list simply receives
        // the given list, while a service list of another identity returns early and is left
        // alone.
        if ((this.audioService != null) && (savedPlaylist != null)) {
            final Playlist serviceList = this.audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.checkConsistency();

                // When the service's list differs from this screen's, the service's current index
                // is reused only if it still points at the service's current item. Otherwise the
                // item is looked up in the new list, first by item and then by URI. Example: the
                // current item moved from index 2 to 5, so 5 becomes current.
                if (!serviceList.isEqualTo(this.playlist)) {
                    if (!serviceList.isSamePlaylist(savedPlaylist)) {
                        return;
                    }

                    int currentIndex = serviceList.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex),
                            this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = savedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = savedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is still -1, or out of range, leaves the new list's own
                    // current index unchanged.
                    if (savedPlaylist.isValidIndex(currentIndex)) {
                        savedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's live player state, so rows show the right
                // playing or paused mark.
                savedPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(savedPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Needs a connected cache service, a non-empty name and an existing file at the path the
     * service maps that name to. CacheSyncTask calls this from its background thread.
     */
    private boolean isCacheFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    private String statusText;

    private TextView titleView;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private MenuItem refreshMenuItem;

    /**
     * True means a spinner was requested before the refresh item existed; showRefreshSpinner sets
     * it and onCreateOptionsMenu applies it.
     */
    private boolean refreshSpinning;

    /**
     * pendingPosition holds the track position passed to requestWriteSettings or
     * requestPermissionsFor. A value of -1 in either pending field means no request is waiting.
     */
    private int pendingRequestCode = -1;

    private int pendingPosition = -1;

    /**
     * With the refresh item present its action view is expanded right away and nothing stays
     * pending. Without it the request is only recorded in refreshSpinning.
     */
    private void showRefreshSpinner() {
        boolean spinning;

        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            spinning = false;
        } else {
            spinning = true;
        }

        this.refreshSpinning = spinning;
    }

    /**
     * Clears the pending flag as well, so a menu created later does not start a spinner.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
     * the instance state.
     */
    private boolean needRefresh;

    private Playlist playlist;

    private AudioService audioService;

    /**
     * Set to false in onCreate and cleared after each autoplay attempt; when true, refreshAdapter
     * and the service connection play track 0.
     */
    private boolean autoPlayPending;

    private int autoPlayTrack = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, so it marks a
     * configuration-change teardown.
     */
    private boolean retainInstance;

    private StreamType streamType = StreamType.STREAM;

    private boolean playlistExpandable;

    private Audio396104.SetRingtoneReceiver setRingtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private int musicControlsColor;

    /**
     * Connection to AudioService. The binder is this app's LocalBinder, whose serviceRef gives the
     * service object. On connect the UI is refreshed, this screen's playlist is reconciled with
     * the service's, and any pending autoplay runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                final ComponentName name,
                final IBinder service) {

            Audio396104.this.audioService = (AudioService) ((LocalBinder) service)
                    .serviceRef.get();
            Audio396104.this.audioServiceBound = true;
            Audio396104.this.refreshPlaybackUi();

            if (Audio396104.this.audioService != null) {
                // A service already paused on this playlist when the screen binds starts the
                // blinking time label at once, since no Paused broadcast will come.
                if (isPlaylistPlaying()) {
                    final AudioService.PlaybackState playbackState = Audio396104.this.audioService.getState();

                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (Audio396104.this.blinkTimer != null) {
                            Audio396104.this.blinkTimer.start();
                        }
                    }
                }
            }

            if ((Audio396104.this.playlist != null)
                    && (Audio396104.this.audioService != null)) {
                final Playlist serviceList = Audio396104.this.audioService
                        .getPlaylist();
                // A non-empty service list that is the same playlist replaces the local one, so
                // both then use one object. An empty or missing service list receives the local
                // list. A different non-empty list is left untouched, as another screen owns it.
                if ((serviceList != null) && (serviceList.getTrackCount() != 0)) {
                    if (Audio396104.this.playlist.isSamePlaylist(serviceList)) {
                        Audio396104.this.playlist = serviceList;
                        Audio396104.this.audioService.startPosition = 0;
                        Audio396104.this.audioService.setContinuePlayback(false);

                        final PlaylistAdapter trackAdapter = (PlaylistAdapter) Audio396104.this.recyclerView
                                .getAdapter();

                        if (trackAdapter != null) {
                            trackAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    Audio396104.this.audioService.setPlaylist(Audio396104.this.playlist);
                    Audio396104.this.audioService.startPosition = 0;
                    Audio396104.this.audioService.setContinuePlayback(false);
                }

                // Autoplay may run here because both a playlist and the service now exist. Its
                // flags are cleared so refreshAdapter does not play the same request again.
                if (Audio396104.this.autoPlayTrack >= 0) {
                    playTrack(Audio396104.this.autoPlayTrack);
                    Audio396104.this.autoPlayTrack = -1;
                    Audio396104.this.autoPlayPending = false;
                } else if (Audio396104.this.autoPlayPending) {
                    playTrack(0);
                    Audio396104.this.autoPlayPending = false;
                }
            }

            // The icons are redrawn from the stored modes, since a playlist adopted from the
            // service may carry other modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(
                final ComponentName name) {

            // Only the bound flag is cleared; the audioService field keeps its last value until
            // onDestroy.
            Audio396104.this.audioServiceBound = false;
        }
    };

    private int lastRotation = -1;

    /**
     * The seek bar is looked up again on every call because onStop nulls it. Controls are enabled
     * only while the service holds this playlist; otherwise everything resets to the no-track
     * state.
     */
    private void refreshPlaybackUi() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.isTrackLoaded()) {
                    // The duration becomes the seek bar's maximum, so positions from the service
                    // and from progressRunnable map straight onto it in the same units.
                    int maxTrackPos = this.audioService.getDuration();
                    this.seekBar.setMax(maxTrackPos);

                    // The title is taken from the service only when no view is cached, no text is
                    // set, or the no_track placeholder shows, so a title from a receiver is not
                    // overwritten.
                    if (this.titleView == null
                            || this.statusText == null
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();

                    String timeText;
                    // -1 means the service has no position, shown as 0:00; likewise a duration of
                    // -1 shows a total of 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    maxTrackPos = this.audioService.getDuration();

                    if (maxTrackPos != -1) {
                        timeText = TimeFormatter.format(maxTrackPos);
                    } else {
                        timeText = "0:00";
                    }

                    setTotalTimeText(timeText);

                    // Progress polling starts only while audio plays; progressRunnable then
                    // reschedules itself every 1000 ms until playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener seekBarChangeListener;
                seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar,
                                                  final int progress, final boolean fromUser) {
                        // Only user drags are acted on, so the progress updates set by code do not
                        // seek. Seeking also requires the service to hold this playlist, while the
                        // time label follows the drag regardless.
                        if (fromUser && Audio396104.this.audioService != null) {
                            if (isPlaylistPlaying()) {
                                Audio396104.this.audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter
                                    .format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                };

                this.seekBar
                        .setOnSeekBarChangeListener(seekBarChangeListener);

                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ticks once a second while the service reports playing. It stops as soon as the service or
     * the seek bar is gone, or playback stops, because it reschedules itself only at the end of a
     * successful tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio396104.this.audioService == null) {
                return;
            }

            if (Audio396104.this.seekBar == null) {
                return;
            }

            final int position = Audio396104.this.audioService
                    .getCurrentPosition();

            if (position != -1) {
                Audio396104.this.seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                Audio396104.this.seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (Audio396104.this.audioService.isPlaying()) {
                Audio396104.this.seekBar.postDelayed(
                        Audio396104.this.progressRunnable, 1000L);
            }
        }
    };

    /**
     * Alternates the current time label between visible and invisible each time the blink runnable
     * runs; stopBlinking restores it to visible.
     */
    private boolean blinkState = false;

    private BlinkController blinkTimer = new BlinkController(
            new Runnable() {
                @Override
                public final void run() {
                    if (Audio396104.this.currentTimeView != null) {

                        if (Audio396104.this.blinkState) {
                            Audio396104.this.currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            Audio396104.this.currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        Audio396104.this.blinkState = !Audio396104.this.blinkState;
                    }
                }
            });

    private void stopBlinking() {
        if ((this.blinkTimer == null) || (this.currentTimeView == null)) {
            return;
        }

        this.blinkTimer.stop();
        this.currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * The same listener serves OK and Cancel, which tell themselves apart by the which argument,
     * while the cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so access is
        // assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasCellularPhone() {
        // Without a TelephonyManager the device is treated as a phone. Otherwise only
        // PHONE_TYPE_NONE counts as no phone, which blocks the ringtone choice.
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Ringtone setting is handed to SetRingtoneService with the item, the playlist folder and the
     * type. Each refusal (no external storage, no playlist, invalid row, live stream, or a
     * ringtone on a device without a phone) ends with a toast instead.
     */
    private void setAsRingtone(final int trackIndex,
                               final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                boolean validItemIndex = this.playlist.isValidIndex(trackIndex);
                AudioItem selectedAudioItem = null;

                if (validItemIndex) {
                    selectedAudioItem = this.playlist
                            .getItem(trackIndex);
                }

                int messageId;

                if (selectedAudioItem != null) {
                    // A live stream has no file to copy, so every ringtone type is refused for it,
                    // with the type named in the message.
                    if (selectedAudioItem.trackType.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        messageId = R.string.unable_to_set_live_stream;
                        CharSequence message = getString(messageId, typeName);
                        final int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, message, duration).show();
                        return;
                    }

                    if ((!hasCellularPhone())
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        messageId = R.string.unable_to_set_ringtone_on_wifi;
                        CharSequence message = getString(messageId);
                        final int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, message, duration)
                                .show();

                        return;
                    }

                    final Intent setRingtoneIntent = new Intent(
                            this, SetRingtoneService.class);
                    setRingtoneIntent
                            .putExtra(
                                    "com.mivorio.dev608382.app846836.SetRingtoneService.AUDIO_ITEM",
                                    selectedAudioItem);
                    setRingtoneIntent
                            .putExtra(
                                    "com.mivorio.dev608382.app846836.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                    setRingtoneIntent
                            .putExtra(
                                    "com.mivorio.dev608382.app846836.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                    startService(setRingtoneIntent);
                } else {
                    messageId = R.string.error_could_not_get_selected_item;
                    CharSequence message = getString(messageId);
                    final int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, message, duration)
                            .show();

                    return;
                }
            } else {
                // Can't set ringtone, playlist not loaded
                int messageId = R.string.error_no_playlist;
                CharSequence message = getString(messageId);
                final int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, message, duration).show();
                return;
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            int messageId = R.string.unable_to_set_no_external_storage;
            CharSequence message = getString(messageId,
                    typeName);
            final int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, message, duration).show();

            return;
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts. Any other value
     * throws IllegalArgumentException, and setAsRingtone is only called with those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int messageId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return getString(messageId);
    }

    /**
     * The info dialog's contents live in these fields rather than in its views, so they survive
     * recreation through the saved bundle and refill dialog 2 in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only between the request for a fetch and its end; onSaveInstanceState uses this to
     * record a pending fetch.
     */
    AudioItem trackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * Compared with a live stream's URL to skip a repeat fetch. It is volatile, so a write made on
     * any thread is visible to the main-thread read in isNewTrackHtml.
     */
    volatile String lastBadHtml;

    private boolean showShareAction = true;

    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    private AudioCacheControl cacheBinding;

    /**
     * Each flag both adds a context menu entry and allows its handler; all four start true.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;

    /**
     * Connection to AudioCacheService. On connect the service switches to the shared cache file
     * and merges this screen's own file into it, then a sync task runs to reconcile cache entries
     * with files on disk and with playback.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                final ComponentName name,
                final IBinder service) {

            Audio396104.this.audioCacheService = (AudioCacheService) ((LocalBinder) service)
                    .serviceRef.get();
            Audio396104.this.cacheServiceBound = true;
            Audio396104.this.audioCacheService
                    .setCurrentFile("audio_cache.dat");
            Audio396104.this.audioCacheService
                    .mergeAndDelete("Audio396104_cache.dat");
            Audio396104.this.cacheTask = new CacheSyncTask();
            Audio396104.this.cacheTask.activity = Audio396104.this;
            Audio396104.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(
                final ComponentName name) {

            // Only the flag and cacheBinding are cleared; audioCacheService keeps its last value.
            Audio396104.this.cacheServiceBound = false;
            Audio396104.this.cacheBinding = null;
        }
    };

    /**
     * Created on each cache connection and cancelled in onStop, so at most one is tracked at a
     * time.
     */
    private CacheSyncTask cacheTask;

    /**
     * Resolved once in onCreate and reused by the share paths to name the app.
     */
    int appNameId = -1;

    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;

    boolean showingTrackInfo;

    /**
     * Created when the activity is constructed on the main thread, so its posted runnables run on
     * the main thread and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Runs in the background after the cache service connects and reads the activity's playlist
     * and services directly. It brings each track's cache entry in line with the files on disk,
     * the network state and current playback, and returns whether any row needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio396104 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] args) {
            final Playlist playlist = this.activity.playlist;
            boolean needUi = false;

            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean isConnected = NetworkState.isAvailable();
                final boolean isCacheAllowed = NetworkState.isDownloadAllowed();

                // With the audio service connected, playback status is reconciled as well; without
                // it only the downloaded flags are checked, in the else branch below.
                if (this.activity.audioService != null) {
                    final boolean isServicePlaylist = this.activity.playlist
                            .isSamePlaylist(this.activity.audioService
                                    .getPlaylist());
                    // When the service holds another playlist, currentItem is AudioItem.empty(),
                    // and isCurrentTrack only matters together with isServicePlaylist, which is
                    // then false.
                    final AudioItem currentItem = isServicePlaylist ? this.activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    final int trackCount = this.activity.playlist.getTrackCount();

                    // Checking isCancelled on each pass lets onStop end a long scan early.
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        final AudioItem track = this.activity.playlist
                                .getItem(i);

                        if (track == null) {
                            continue;
                        }

                        final String audioFile = track.uri;
                        final boolean isCurrentTrack = track
                                .isSameTrack(currentItem);

                        if (this.activity.audioCacheService
                                .hasEntry(audioFile)) {
                            final CacheItem cacheItem = this.activity.audioCacheService
                                    .getItem(audioFile);

                            // A downloaded entry stays so only while online and with its file
                            // present; otherwise it is marked not downloaded. Example: offline
                            // with the file on disk, the flag is cleared all the same.
                            if (cacheItem.downloaded) {
                                if (!(isConnected && this.activity.isCacheFileAvailable(cacheItem.fileName))) {
                                    this.activity.audioCacheService
                                            .setDownloaded(audioFile, false);
                                    needUi = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (isConnected && this.activity.isCacheFileAvailable(cacheItem.fileName)) {
                                    this.activity.audioCacheService
                                            .setDownloaded(audioFile, true);
                                } else {
                                    this.activity.audioCacheService
                                            .setStatus(audioFile,
                                                    CacheItem.CacheStatus.NONE);
                                }

                                needUi = true;
                            }

                            final CacheItem.CacheStatus cacheStatus = cacheItem.status;

                            // Queued entries are resubmitted only when downloads are allowed and
                            // the track is a downloadable, non-live file.
                            if (isCacheAllowed
                                    && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                    this.activity.audioCacheService
                                            .enqueueDownload(track.uri);
                                }
                            } else if (((cacheStatus == CacheItem.CacheStatus.PLAYING)
                                    || (cacheStatus == CacheItem.CacheStatus.STREAMING))
                                    && (!isServicePlaylist || !isCurrentTrack)) {
                                this.activity.audioCacheService
                                        .setStatus(audioFile,
                                                CacheItem.CacheStatus.STOPPED);
                                needUi = true;
                            }
                        }

                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. When stopped it is left unchanged
                        // and the loop moves on.
                        if (isServicePlaylist && isCurrentTrack) {
                            CacheItem.CacheStatus playbackStatus;

                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    playbackStatus = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    playbackStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            } else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }

                                playbackStatus = CacheItem.CacheStatus.PAUSED;
                            }

                            this.activity.audioCacheService
                                    .setStatus(audioFile, playbackStatus);
                            needUi = true;
                        }
                    }
                } else {
                    // Audio service not connected.
                    final int trackCount = this.activity.playlist.getTrackCount();

                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        final AudioItem track = this.activity.playlist
                                .getItem(i);

                        if (track == null) {
                            continue;
                        }

                        final String audioFile = track.uri;
                        if (!this.activity.audioCacheService
                                .hasEntry(audioFile)) {
                            continue;
                        }

                        final CacheItem cacheItem = this.activity.audioCacheService
                                .getItem(audioFile);

                        // Without the service only file presence matters: a downloaded entry stays
                        // so if online with its file. Otherwise the same two corrections as above
                        // apply, and any other entry is skipped.
                        if (cacheItem.downloaded) {
                            if (isConnected && this.activity.isCacheFileAvailable(cacheItem.fileName)) {
                                continue;
                            }

                            this.activity.audioCacheService
                                    .setDownloaded(audioFile, false);
                        } else {
                            if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                continue;
                            }

                            if (isConnected && this.activity.isCacheFileAvailable(cacheItem.fileName)) {
                                this.activity.audioCacheService
                                        .setDownloaded(audioFile, true);
                            } else {
                                this.activity.audioCacheService
                                        .setStatus(audioFile,
                                                CacheItem.CacheStatus.NONE);
                            }
                        }

                        needUi = true;
                    }
                }
            }

            // The flag is boxed because the task is a raw AsyncTask whose result type is Object.
            return new Boolean(needUi);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Runs on the main thread after the scan, and redraws the rows only if the task was
            // not cancelled, something changed and the list still exists.
            final Boolean needUi = (Boolean) result;

            if (!isCancelled() && needUi && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
