/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * a field and in shared preferences, so other components can poll the status through the static
 * helpers even when the service is not running. LOAD reads a file through PlaylistFileIo; EXPAND
 * builds a new playlist from the static current playlist plus four string-array resources; SAVE
 * writes the current playlist. EXPAND and SAVE therefore depend on an earlier successful LOAD or a
 * setCurrentPlaylist call. A CANCEL intent is handled in onStartCommand, on the main thread, by
 * flagging the running store and expander.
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

public class Audio396106_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives a single service instance and is shared with other callers; it is
   * replaced on a successful load or expansion and by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread; only a CANCEL intent sets it.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistFileIo playlistStore;
  /**
   * The in-memory copy of the status; broadcasts read this field, while static callers read the
   * persisted copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio396106_PlaylistManager()
  {
    super("Audio396106_PlaylistManager");
  }

  /**
   * The max age of 0 turns off the staleness check in loadPlaylist; the 24-hour default in
   * onHandleIntent applies only when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev608382.app846836.Audio396106.PlaylistManager.action.LOAD", null, context, Audio396106_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist with status FRESH, or null with status STALE, NOT_FOUND or ERROR_LOADING;
   * after a cancelled read it returns null and leaves the status at LOADING. Example: with
   * maxAgeMillis 86400000 and a file written 25 hours earlier, age is 90000000, which exceeds the
   * limit, so the result is STALE.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistStore = new Playlist.PlaylistFileIo();
    Playlist.PlaylistFileIo store = this.playlistStore;
    Playlist playlist = null;
    if (store != null)
    {
      PlaylistStatus failure;
      try
      {
        // The time is taken before the read starts, so a slow load does not add to the measured
        // age.
        long now = System.currentTimeMillis();
        this.playlistStore.load(this, fileName);
        // A cancelled read returns null without a new status; the caller reports the cancel.
        if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.hasFailed()))
        {
          // A negative age means the file timestamp is later than now; the check below treats that
          // as stale too.
          long age = now - this.playlistStore.fileTimestamp;
          // A non-positive max age disables the staleness check
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.playlistStore.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist before onHandleIntent checks for cancellation,
          // so it sees even a load whose broadcast is later replaced by an error.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        if (this.playlistStore.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failure);
    }
    return playlist;
  }

  /**
   * Reads the persisted status instead of the field, so it works from any ContextWrapper; a
   * missing key gives UNKNOWN. A stored string that is not an enum constant name makes valueOf
   * throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev608382.app846836.Audio396106.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  public static String getActionPrefix()
  {
    return "com.mivorio.dev608382.app846836.Audio396106.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  /**
   * commit() writes synchronously, so the new status is readable through getStatus before any
   * broadcast that follows it is sent.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev608382.app846836.Audio396106.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A read or write still in progress is flagged as cancelled, except while saving, so
    // destroying the service does not interrupt a save.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && ((this.playlistStore.isReading()) || (this.playlistStore.isWriting())))
      this.playlistStore.state = Playlist.PlaylistFileIo.State.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev608382.app846836.Audio396106.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME");
        // When the extra is absent, the default of 86400000 ms allows a file up to 24 hours old.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty file name fails at once with ERROR_LOADING, without touching the file
        // store.
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
          // A cancel from any of the three sources wins, even over a playlist that loaded
          // successfully, and the result becomes CANCELLED_LOADING.
          if ((!this.cancelled) && ((this.playlistStore == null) || (!this.playlistStore.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (loaded != null)
            {
              if (loaded != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev608382.app846836.Audio396106.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast, so receivers can read it
                // through getCurrentPlaylist.
                currentPlaylist = loaded;
                loadedIntent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.PLAYLIST_ID", loaded.playlistId);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.mivorio.dev608382.app846836.Audio396106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedIntent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.mivorio.dev608382.app846836.Audio396106.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.playlistId;
          boolean saveAfterExpanding = false;
          // Each resource id defaults to 0, which is not a valid resource id, so the sender has to
          // supply all four ids.
          int filesResId = intent.getIntExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME");
          // A null file name passes this test, because only "" is excluded; savePlaylist then
          // rejects null and reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expanded;
          // The cancel flag is checked only once, before the build starts; a cancel that arrives
          // during the build is detected later through the expander.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.playlistId);
            return;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(this, source.playlistId, source.name);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander expander = this.playlistExpander;
                // The source playlist's defaults are copied onto the expander before addTracks,
                // presumably so that tracks added without their own values take them from the
                // source.
                expander.defaultArtist = source.defaultArtist;
                expander.defaultGenre = source.defaultGenre;
                expander.defaultAlbum = source.defaultAlbum;
                expander.defaultImageUrl = source.defaultImageUrl;
                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // A cancel that arrives during the build discards the expanded playlist, even if it was
          // built completely.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            // The order is: status EXPANDED, AudioService notified, static playlist replaced,
            // broadcast sent, then an optional save that moves the status on to SAVING and then to
            // SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev608382.app846836.Audio396106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              savePlaylist(expanded, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev608382.app846836.Audio396106.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current at that moment; if none is set, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancelling is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL can reach a
    // store or expander that the worker thread is still using. The intent is still passed to
    // super, and onHandleIntent ignores its action.
    if ((intent != null) && ("com.mivorio.dev608382.app846836.Audio396106.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistStore != null)
        this.playlistStore.state = Playlist.PlaylistFileIo.State.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * A null playlist, a null or empty file name, or an IOException while writing all end in
   * ERROR_SAVING and an error broadcast. The status is set to SAVING again here because the expand
   * path calls this method directly.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing playlistStore here also makes onDestroy and CANCEL act on this write instead of
      // on any earlier read.
      this.playlistStore = new Playlist.PlaylistFileIo(playlist);
      if (this.playlistStore == null)
        return;
      try
      {
        this.playlistStore.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev608382.app846836.Audio396106.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * The broadcast carries the status currently held in the field, so callers must call setStatus
   * first. The file name and playlist id are added only when they are non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev608382.app846836.Audio396106.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(errorIntent);
  }
}
