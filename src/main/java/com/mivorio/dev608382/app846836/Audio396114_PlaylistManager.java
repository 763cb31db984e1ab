/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistFileIo and rejects it if it is older than a maximum age. An expand adds tracks
 * from string-array resources through Playlist.PlaylistExpander and can save the result
 * afterwards. Expand and save both act on the static currentPlaylist, so a successful load, expand
 * or setCurrentPlaylist must come first. Every status change is kept in a field and also written
 * to SharedPreferences, where the static helpers read it back. A cancel request is caught in
 * onStartCommand on the main thread, so it can stop work the worker thread is already running.
 */
package com.mivorio.dev608382.app846836;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio396114_PlaylistManager extends IntentService {

    //Methods/actions we can call
    private static final String ACTION_LOAD = "com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.action.CANCEL";

    //Broadcasts/intents that can be received
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.broadcast.ERROR";

    //Extras passed in intents
    public static final String EXTRA_FILENAME = "com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev608382.app846836.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev608382.app846836.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev608382.app846836.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev608382.app846836.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev608382.app846836.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev608382.app846836.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev608382.app846836.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev608382.app846836.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms is 24 hours, used only when a load intent lacks EXTRA_MAX_AGE_MILLISECS;
     * createLoadIntent always sets 0 instead, which turns the age check off.
     */
    public static final long DEFAULT_MAX_PLAYLIST_AGE = 86400000;

    /**
     * Both fields are volatile because onStartCommand and onDestroy read them and cancel them on
     * the main thread while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistFileIo loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Name of the preferences file that holds the last status, under the key in prefsPNameStatus,
     * so other components can read it without binding to the service.
     */
    private static final String prefsPName = "com.mivorio.dev608382.app846836.Audio396114.PlaylistManager";
    private static final String prefsPNameStatus = "STATUS";

    private LocalBroadcastManager broadcastManager;

    //Status Vars
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //The most recently loaded or expanded playlist
    private static Playlist currentPlaylist;

    /**
     * Set only by a cancel request and never cleared, so once true it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;

    // ------------------------------------------------------------------
    // ---------------- Construction and Service Setup ------------------
    // ------------------------------------------------------------------
    public Audio396114_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio396114_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //Create broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    //onStartCommand() used only for stopping the service here
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //Check if we've been asked to "QUIT" the service
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs here rather than in onHandleIntent because queued intents wait behind the one
            // in progress, so a cancel there would arrive only after the work ended.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistFileIo.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            //Quit
            stopSelf();
        }

        // The cancel intent is still handed to super and queued, but onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A write in progress during SAVING is left to finish; otherwise a reading or writing
        // loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.state = Playlist.PlaylistFileIo.State.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning()|| expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    // ------------------------------------------------------------------
    // ------------ IntentService Methods and Main Behaviour ------------
    // ------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        //Check the action, decide which service methods to trigger
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra the limit is 24 hours; 0 or a negative value skips the age check in
            // loadPlaylist.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_PLAYLIST_AGE);

            // A null or empty filename never reaches the loader; it becomes ERROR_LOADING plus an
            // error broadcast.
            if ((filename != null) && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked before the result because a cancelled load can still
                // return null or a playlist, and either should be reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled())
                              || (expander != null && expander.isCancelled()))  {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

                //If no playlist was loaded, broadcast that
                else if (playlist == null) {
                    // loadPlaylist has already set status to why nothing came back, and that
                    // status is sent as EXTRA_STATUS.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored statically so a later EXPAND or SAVE, or any caller of
                        // getCurrentPlaylist, works on this playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expanding needs a playlist already in currentPlaylist; when there is none it ends in
            // ERROR_EXPANDING with neither filename nor id in the broadcast.
            Playlist playlist = currentPlaylist;

            if (playlist != null) {
                final String plId = playlist.playlistId;
                Playlist expandedPl = null;

                // Each id falls back to 0 when the extra is missing, so callers must supply all
                // four string-array ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving, but a null one does not, since
                // "".equals(null) is false; savePlaylist then rejects the null and reports
                // ERROR_SAVING after the EXPANDED broadcast.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resources are read so that a cancel request which is already
                // pending skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();

                    if (res != null) {
                        // Kept in the field so onStartCommand and onDestroy can cancel it during
                        // addTracks or build.
                        expander = new Playlist.PlaylistExpander(this, playlist.playlistId, playlist.name);
                        if (expander != null) {
                            final String[] urls = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] types = res.getStringArray(trackTypesResId);

                            // Copies the playlist's defaults into the expander before tracks are
                            // added.
                            expander.defaultArtist = playlist.defaultArtist;
                            expander.defaultImageUrl = playlist.defaultImageUrl;
                            expander.defaultAlbum = playlist.defaultAlbum;
                            expander.defaultGenre = playlist.defaultGenre;

                            expandedPl = expander.addTracks(urls, titles, descriptions, types).build();
                        }
                    }
                }

                // Cancellation wins over a non-null result, because build can return a playlist
                // even though the expansion was cancelled.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plId);
                } else if (expandedPl != null) {
                    // Status is set to EXPANDED before AudioService is told and before the
                    // broadcast, so receivers that call readStatus already see EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);

                    //Update the current version
                    AudioService.onPlaylistExpanded(expandedPl);

                    //Broadcast the intent
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replacing currentPlaylist makes a later SAVE write the expanded version.
                    currentPlaylist = expandedPl;

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.playlistId);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    //Save the expanded playlist if requested
                    if (saveAfterExpanding) {
                        // savePlaylist sends its own SAVED or error broadcast after the EXPANDED
                        // one.
                        savePlaylist(expandedPl, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            //Cancelling is handled in onStartCommand
        }
    }

    // ------------------------------------------------------------------
    // ---------------------- Load/Save Operations ----------------------
    // ------------------------------------------------------------------
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null for a stale, missing, failed or cancelled file, and status records which of
        // these happened.
        Playlist playlist = null;
        loader = new Playlist.PlaylistFileIo();

        //Use load method to populate local properties and objects from file
        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured from when the request
                // started.
                final long currentMillis = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a limit of 86400000 and a file stamped 25 hours earlier,
                    // elapsed is 90000000, which exceeds the limit and gives STALE. A timestamp in
                    // the future gives a negative elapsed value and is treated as stale too.
                    final long elapsedMillis = currentMillis - loader.fileTimestamp;

                    //Make sure we haven't exceeded the maximum acceptable file age (if this is set)
                    if (maxAgeMillis > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the loaded playlist only when the file is
                        // fresh or the age check is off.
                        AudioService.onPlaylistLoaded(playlist);

                        return playlist;
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught first because it is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The writer replaces the shared loader field, so onDestroy sees it but leaves it
            // running while status is SAVING.
            loader = new Playlist.PlaylistFileIo(playlist);

            // Works through a local copy because the volatile field can be reassigned.
            Playlist.PlaylistFileIo writeLoader = loader;
            if (writeLoader == null) {
                return;
            }

            try {
                writeLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returns here so that a successful save does not fall through to the error path
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached after invalid input or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // ------------------------------------------------------------------
    // -------------------------- Event Changers ------------------------
    // ------------------------------------------------------------------
    private void setStatus(PlaylistStatus stat) {
        // commit writes synchronously, so readStatus in any component sees the new value as soon
        // as this returns.
        status = stat;

        SharedPreferences prefs = getSharedPreferences(prefsPName, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsPNameStatus, stat.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever status is current, so callers must call setStatus first; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // ------------------------------------------------------------------
    // ------------------------ External Interfaces ---------------------
    // ------------------------------------------------------------------
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when no status has been written yet, for example before any
        // request has run.
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(prefsPName, MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(prefsPNameStatus)) {
            stat = PlaylistStatus.valueOf(prefs.getString(prefsPNameStatus, PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }

    /**
     * Matches the start of the action and broadcast strings, but not of the EXTRA_ keys, which use
     * a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check, so any existing readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio396114_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status rather than the running service, so this stays true after SAVING
     * or EXPANDING until a later status replaces it.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus stat = readStatus(context);
        return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }

    /**
     * Same persisted check as isSavingOrExpanding, but for LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus stat = readStatus(context);
        return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
    }

    /**
     * True only when the last status written was EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus stat = readStatus(context);
        return (stat == PlaylistStatus.EXPANDING);
    }
}
