/*
 * Runs playlist work on a background worker thread. Each incoming intent is dispatched by its
 * action to one of three jobs: load a playlist file, expand the current playlist with tracks from
 * string-array resources, or save the current playlist to a file. Progress and outcome are
 * recorded as a PlaylistStatus, both in the status field and in private shared preferences, so
 * static helpers such as readStatus can query it from any context. Results go out as local
 * broadcasts that carry the file name, playlist id or status name. The last loaded or expanded
 * playlist is kept in a static field that expand and save read, so those actions need an earlier
 * load or setCurrentPlaylist.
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

public class Audio396110_PlaylistManager extends IntentService {

    /**
     * An IntentService must always have a constructor that calls the super constructor.
     * The string supplied to the super constructor is used to give a name to the
     * IntentService's worker thread.
     */
    public Audio396110_PlaylistManager() {
        super("Audio396110_PlaylistManager");
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service. The max age extra is set to 0, and
     * loadPlaylist checks age only when maxAge is positive, so loads started this way never end as
     * STALE.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent newIntent = new Intent(ACTION_LOAD, null, context, Audio396110_PlaylistManager.class);
        newIntent.putExtra(PLAYLIST_FILENAME, fileName);
        newIntent.putExtra(PLAYLIST_MAX_AGE_MILLISECS, 0L);

        return newIntent;
    }

    /**
     * Reads fileName through a new PlaylistFileIo kept in loader, so onStartCommand and onDestroy
     * can cancel it mid-read. It returns the playlist only when the load neither failed nor was
     * cancelled and the file is fresh enough. Otherwise it returns null and leaves the reason in
     * status as STALE, ERROR_LOADING or NOT_FOUND; a cancelled load leaves status unchanged for
     * the caller to report.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        loader = new Playlist.PlaylistFileIo();
        Playlist result = null;

        if (loader != null) {
            try {
                // The time is taken before the load starts, so age is measured from the request
                // against the file's timestamp.
                long obtainedAt = System.currentTimeMillis();
                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = obtainedAt - loader.fileTimestamp;

                    // Example: with maxAge 86400000 and a file timestamp 90000000 ms before
                    // obtainedAt, age is 90000000, which exceeds maxAge, so the result is STALE. A
                    // negative age, from a timestamp later than obtainedAt, is also treated as
                    // stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends
                    // ACTION_PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch sits ahead of the one for its superclass IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status last written by setStatus from the same preferences file, and returns
     * UNKNOWN when the key was never written. valueOf throws IllegalArgumentException if the
     * stored string is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_KEY_PREFIX, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(STATUS)) {
            String statusStr = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusStr);
        }

        return result;
    }

    public static String getKeyPrefix() {
        return PREFS_KEY_PREFIX + ".";
    }

    /**
     * Sets the playlist that ACTION_EXPAND and ACTION_SAVE work on; the field is static, so every
     * instance of the service sees it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to fileName and broadcasts ACTION_PLAYLIST_SAVED on success, then returns
     * early. A null playlist, a null or empty file name, or an IOException all fall through to
     * ERROR_SAVING and an ACTION_ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in loader so a cancel can reach it, although onDestroy does not cancel it while
            // status is SAVING.
            loader = new Playlist.PlaylistFileIo(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(PLAYLIST_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the in-memory status and persists its name with commit, which writes synchronously,
     * so a readStatus call made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences.Editor editor;
        SharedPreferences settings = getSharedPreferences(PREFS_KEY_PREFIX, Context.MODE_PRIVATE);

        if (null != settings && null != (editor = settings.edit())) {
            editor.putString(STATUS, status.name());
            editor.commit();
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the error status first. The
     * file name and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PLAYLIST_STATUS, status.name());

        if (fileName != null) {
            broadcast.putExtra(PLAYLIST_FILENAME, fileName);
        }

        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers check the persisted status rather than the field, so they report the last
     * recorded state even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
               || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
               || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent runs only after onCreate, so broadcastManager is set before any broadcast
        // is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress read or write is cancelled through the loader's state unless a save is
        // under way, which lets saves finish. A pending or running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistFileIo.State.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread and handles one intent at a time, in the order they arrived.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(PLAYLIST_FILENAME);
                Playlist playlist = null;
                // When the extra is absent, maxAge defaults to MAX_AGE, which is 86400000 ms, or
                // 24 hours.
                long maxAge = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS, MAX_AGE);

                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Cancellation is checked after loadPlaylist returns, so a cancel that arrives
                // mid-load is reported as CANCELLED_LOADING instead of a loaded or not-loaded
                // result. Nothing here resets cancelled, so once it is set, later loads by this
                // instance also end in this branch.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only after a successful load, so a failed
                        // load keeps the previous playlist for expand and save.
                        currentPlaylist = playlist;
                        broadcast.putExtra(PLAYLIST_FILENAME, fileName);
                        broadcast.putExtra(PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // This carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
                    // receivers can tell why the load failed.
                    broadcast.putExtra(PLAYLIST_STATUS, status.name());
                    broadcast.putExtra(PLAYLIST_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion builds on the static currentPlaylist, so a load or
                // setCurrentPlaylist must come first.
                Playlist source = currentPlaylist;

                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = source.playlistId;
                Playlist result = null;
                // Missing resource ids default to 0, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                int filesResId = intent.getIntExtra(FILES_RESOURCE_ID, 0);
                int titlesResId = intent.getIntExtra(TITLES_RESOURCE_ID, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RESOURCE_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RESOURCE_ID, 0);
                String fileName = intent.getStringExtra(PLAYLIST_FILENAME);
                // A save is requested only when SAVE_AFTER_EXPANDING is true and the file name is
                // not empty. A null file name passes this test, and savePlaylist then ends with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.playlistId);
                    return;
                } else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in expander so onStartCommand and onDestroy can cancel the build
                        // while it runs. It starts from the source's id and name and takes its
                        // default artist, image, album and genre before the resource tracks are
                        // added.
                        expander = new Playlist.PlaylistExpander(this, source.playlistId, source.name);
                        if (expander != null) {
                            String[] filesList = resources.getStringArray(filesResId);
                            String[] titlesList = resources.getStringArray(titlesResId);
                            String[] descriptionsList = resources.getStringArray(descriptionsResId);
                            String[] trackTypesList = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander builder = expander;
                            builder.defaultArtist = source.defaultArtist;
                            builder.defaultImageUrl = source.defaultImageUrl;
                            builder.defaultAlbum = source.defaultAlbum;
                            builder.defaultGenre = source.defaultGenre;
                            result = builder.addTracks(filesList, titlesList, descriptionsList, trackTypesList).build();
                        }
                    }
                }

                // A cancel during the build takes precedence over any result it produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);

                    if (result != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist, so a later ACTION_SAVE
                        // writes it.
                        currentPlaylist = result;
                        broadcast.putExtra(PLAYLIST_ID, result.playlistId);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // savePlaylist moves status on to SAVING and then to SAVED or ERROR_SAVING, so
                    // status no longer shows EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(result, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist reports its own outcome. A null currentPlaylist or a missing or
                // empty file name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, which lets a cancel reach a worker still
     * busy with an earlier intent. For a cancel, it sets the flag, marks the loader cancelled,
     * cancels the expander and stops the service; the intent is still passed to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistFileIo.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public static final String ACTION_LOAD = "com.mivorio.dev608382.app846836.Audio396110.PlaylistManager.action.LOAD";
    public static final String ACTION_ERROR = "com.mivorio.dev608382.app846836.Audio396110.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_EXPAND = "com.mivorio.dev608382.app846836.Audio396110.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev608382.app846836.Audio396110.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev608382.app846836.Audio396110.PlaylistManager.action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev608382.app846836.Audio396110.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev608382.app846836.Audio396110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev608382.app846836.Audio396110.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev608382.app846836.Audio396110.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Static, so it outlives any one service instance. It is replaced only by setCurrentPlaylist,
     * a successful load or a successful expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Also used as the shared preferences file name by setStatus and readStatus.
     */
    private static final String PREFS_KEY_PREFIX = "com.mivorio.dev608382.app846836.Audio396110.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final long MAX_AGE = 86400000;

    private static final String EXTRA_KEY_PREFIX = "com.mivorio.dev608382.app846836.PlaylistManager.extra.";
    public static final String PLAYLIST_ID = EXTRA_KEY_PREFIX + "PLAYLIST_ID";
    public static final String PLAYLIST_FILENAME = EXTRA_KEY_PREFIX + "FILENAME";
    public static final String PLAYLIST_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS";
    public static final String FILES_RESOURCE_ID = EXTRA_KEY_PREFIX + "FILES_RES_ID";
    public static final String TITLES_RESOURCE_ID = EXTRA_KEY_PREFIX + "TITLES_RES_ID";
    public static final String DESCRIPTIONS_RESOURCE_ID = EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RESOURCE_ID = EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String PLAYLIST_STATUS = EXTRA_KEY_PREFIX + "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;

    // Used both for loading and for saving the playlist file.
    private volatile Playlist.PlaylistFileIo loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
}
