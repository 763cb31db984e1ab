/*
 * Keeps an in-memory cache of downloaded audio entries for the file currently selected, and
 * coordinates the worker services that download files and that load, save or update cache files.
 * Requests arrive through onStartCommand or the bound AudioCacheControl methods. Workers report
 * back through local broadcasts, which the four inner receivers turn into map updates and this
 * service's own AudioCache broadcasts. A static registry hands maps to workers by file name. The
 * activeDownloads counter keeps the service in the foreground while downloads run; when it drops
 * to zero, unsaved changes are written and the notification is removed.
 */
package com.mivorio.dev608382.app846836;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev608382.app846836.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs on the main thread: the receivers are registered with LocalBroadcastManager, whose
 * callbacks arrive there, so the plain fields below are read and written without locks.
 */
public class AudioCacheService extends Service
    implements AudioCacheControl
{
  /**
   * Static registry from cache file name to map, shared with the worker services; intents carry
   * only the name, so a map must be registered before a worker that needs it is started.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  LocalBroadcastManager localBroadcast;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Name of the cache file the map in audioCache belongs to; empty until setCurrentFile or
   * switchCache sets it.
   */
  private String currentFile = "";
  /**
   * When non-empty, a load that waits for the save in flight to end; each saver outcome starts it,
   * and startLoader clears it once it is started.
   */
  private String queuedFile = "";
  /**
   * Wall-clock start time of the last save confirmed by SAVED, compared with lastChangeTime by
   * hasUnsavedChanges.
   */
  private long lastSaveTime;
  /**
   * Set on every status change and after a load or merge, so the next conditional save writes the
   * map.
   */
  private long lastChangeTime;
  /** When the save in flight was started; its SAVED makes this the last save time. */
  private long saveStartTime;
  /**
   * Name of the file being saved, or empty; startSaver refuses a second save of the same name
   * until a saver outcome clears it.
   */
  private String savingFile;
  /**
   * Name of the file being loaded, or empty; startLoader uses it the same way to skip a repeated
   * load of that file.
   */
  private String loadingFile;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * Downloads that hold the service in the foreground. Example: two starts raise it to 2; the
   * first finish drops it to 1 and nothing else happens; the second drops it to 0, which saves if
   * changed and calls stopForeground(true). Values below zero are reset to zero.
   */
  private int activeDownloads;
  /**
   * URIs of downloads started here or reported as DOWNLOADING; set back to null whenever the last
   * one is removed, so isPending must allow for null.
   */
  private Set<String> pendingDownloads;
  private AudioCacheControl.StatusListener listener;

  /**
   * Must stay declared above audioCache: field initializers run in order, so a later declaration
   * would hand the map a null listener.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
      @Override
      public final void onDeleted(String uri, String path, boolean success)
      {
        // A successful delete is announced with DELETED; a failure becomes an ERROR broadcast
        // carrying the path in its message.
        if ( success )
        {
          broadcastDeleted( uri, path );
        }
        else
        {
          broadcastFileError( uri, getString( R.string.unable_to_delete_file, path ) );
        }
      }
    };

  /**
   * Gets its status listener in onCreate, because statusListener is declared further down and is
   * still null when this initializer runs.
   */
  AudioCacheMap audioCache = new AudioCacheMap( deleteListener );

  /**
   * Each status change stamps lastChangeTime, which makes hasUnsavedChanges true, then broadcasts
   * STATUS_CHANGE with the status name and URI before notifying the optional outside listener.
   */
  private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener()
    {
      @Override
      public final void onStatusChanged(String uri, CacheItem.CacheStatus status)
      {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction( "com.mivorio.dev608382.app846836.AudioCache.broadcast.STATUS_CHANGE" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.mivorio.dev608382.app846836.extra.STATUS", status.name( ) );
        intent.putExtra( "com.mivorio.dev608382.app846836.extra.FILE", uri );
        localBroadcast.sendBroadcast( intent );
        if ( listener != null )
        {
          listener.onStatusChanged( uri, status );
        }
      }
    };


  /**
   * An empty or null name is ignored; a null cache removes the entry for that name instead of
   * storing null. The map is created on first use.
   */
  public static void registerCache(String filename, AudioCacheMap cache)
  {
    if ( filename != null && filename.length( ) > 0 )
    {
      if ( cacheMaps == null )
      {
        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>( );
      }
      if ( cacheMaps != null )
      {
        if ( cache != null )
        {
          cacheMaps.put( filename, cache );
        }
        else
        {
          cacheMaps.remove( filename );
        }
      }
    }
  }


  /**
   * Returns null for an empty name, before any map was registered, or when the name has no entry.
   */
  public static AudioCacheMap getCache(String filename)
  {
    AudioCacheMap result = null;
    if ( filename != null && filename.length( ) > 0 )
    {
      if ( cacheMaps != null )
      {
        result = cacheMaps.get( filename );
      }
    }
    return result;
  }


  /**
   * Saves the map in use under currentFile, and only if something changed after the start of the
   * last confirmed save.
   */
  private void saveCurrentIfChanged()
  {
    if ( hasUnsavedChanges( ) )
    {
      startSaver( currentFile, audioCache );
    }
  }


  /**
   * Records in private preferences that a file turned out missing or was merged away, so
   * mergeAndDelete skips it later; apply writes asynchronously.
   */
  private static void markNotFound(Context context, String filename)
  {
    if ( filename != null && filename.length( ) > 0 )
    {
      SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
      if ( prefs != null )
      {
        SharedPreferences.Editor editor = prefs.edit( );
        if ( editor != null )
        {
          editor.putBoolean( "notfound_" + filename, true );
          editor.apply( );
        }
      }
    }
  }


  /**
   * Starts at most one save per file name at a time. Example: two SAVE_CACHE requests for the same
   * name before a saver outcome arrives start only one saver.
   */
  private void startSaver(String filename, AudioCacheMap cache)
  {
    if ( filename != null && filename.length( ) > 0 &&
        cache != null && !filename.equals( savingFile ) )
    {
      Intent intent = new Intent( this, AudioCacheSaver.class );
      // The saver intent carries only the name, so the map is put into the registry under that
      // name first.
      registerCache( filename, cache );
      intent.putExtra( "com.mivorio.dev608382.app846836.extra.FILENAME", filename );
      savingFile = filename;
      // The start time, not the finish time, becomes lastSaveTime on success, so changes made
      // while writing still count as unsaved.
      saveStartTime = System.currentTimeMillis( );
      ContextCompat.startForegroundService( this, intent );
    }
  }


  /**
   * Makes the map registered under filename the one in use, or creates and registers an empty one
   * and starts loading it. With merge set, entries of the previous map are merged into the
   * registered one.
   */
  private void switchCache(String filename, boolean merge)
  {
    AudioCacheMap map = getCache( filename );
    if ( map == null )
    {
      // The fresh map stays empty until the loader reports LOADED for this name; the name is
      // registered at once, so that later switchCache call finds it.
      audioCache = new AudioCacheMap( deleteListener );
      audioCache.statusListener = statusListener;
      registerCache( filename, audioCache );
      startLoader( filename );
    }
    else
    {
      map.deleteListener = deleteListener;
      map.statusListener = statusListener;
      // Merging is skipped when the registered map is already the one in use, as merging a map
      // into itself is never attempted.
      if ( merge && audioCache != null && map != audioCache )
      {
        map.merge( audioCache );
      }
      audioCache = map;
    }
    currentFile = filename;
  }


  /**
   * Both values are wall-clock milliseconds, and a save counts from the time it was started. For
   * example, a change at 1000 and a confirmed save started at 1500 count as saved, while a change at
   * 1600 counts as unsaved, even when it was made before that save was confirmed. Equal times count
   * as saved.
   */
  private boolean hasUnsavedChanges()
  {
    return ( lastChangeTime > lastSaveTime );
  }


  /**
   * Built once and reused, so text and progress set by one caller stay on it until the next caller
   * overwrites them; the channel id matches the channel created in onCreate.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if ( notificationBuilder == null )
    {
      notificationBuilder = new NotificationCompat.Builder( getApplicationContext( ), "audio_cache" )
          .setContentTitle( getString( R.string.status_downloading ) )
          .setCategory( NotificationCompat.CATEGORY_SERVICE )
          .setSmallIcon( android.R.drawable.stat_sys_download )
          .setTicker( "" )
          .setOnlyAlertOnce( true )
          .setOngoing( true )
          .setShowWhen( false );
    }
    return notificationBuilder;
  }


  private void saveCache(String filename)
  {
    startSaver( filename, audioCache );
  }


  /**
   * A set, so reporting the same URI twice keeps one entry.
   */
  private void addPendingDownload(String uri)
  {
    if ( pendingDownloads == null )
    {
      pendingDownloads = new android.support.v4.util.ArraySet<String>( );
    }
    pendingDownloads.add( uri );
  }


  /**
   * Sends an empty FILE extra, so listeners cannot tie this error to an item.
   */
  final void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction( "com.mivorio.dev608382.app846836.AudioCache.broadcast.ERROR" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.mivorio.dev608382.app846836.extra.FILE", "" );
    localBroadcast.sendBroadcast( intent );
  }


  /**
   * Repeated requests for the file already loading are dropped until a loader outcome clears
   * loadingFile. A queued load for the same name is cleared once it is started.
   */
  final void startLoader(String filename)
  {
    if ( filename != null && filename.length( ) > 0 && !filename.equals( loadingFile ) )
    {
      Intent intent = new Intent( this, AudioCacheLoader.class );
      intent.putExtra( "com.mivorio.dev608382.app846836.extra.FILENAME", filename );
      loadingFile = filename;
      startService( intent );
      if ( filename.equals( queuedFile ) )
      {
        queuedFile = "";
      }
    }
  }


  /**
   * These setters do nothing after onDestroy has cleared audioCache.
   */
  public final void setProgress(String uri, int percent)
  {
    if ( audioCache != null )
    {
      audioCache.setProgress( uri, percent );
    }
  }


  public final void setStatus(String uri, CacheItem.CacheStatus status)
  {
    if ( audioCache != null )
    {
      audioCache.setStatus( uri, status );
    }
  }


  final void broadcastDownloaded(String uri, String path)
  {
    Intent intent = new Intent();
    intent.setAction( "com.mivorio.dev608382.app846836.AudioCache.broadcast.DOWNLOADED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.mivorio.dev608382.app846836.extra.FROM_URI", uri );
    intent.putExtra( "com.mivorio.dev608382.app846836.extra.TO_PATH", path );
    localBroadcast.sendBroadcast( intent );
  }


  public final void setDownloaded(String uri, boolean downloaded)
  {
    if ( audioCache != null )
    {
      audioCache.setDownloaded( uri, downloaded );
    }
  }


  /**
   * Returns true when the URI is already pending, already cached on disk, or a download was
   * started; false for an empty URI, no map, or no network with no usable cached copy. The
   * overwrite flag only decides whether a cached copy may be reused.
   */
  public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
  {
    boolean result = false;

    // A pending URI is not started again, so one download never raises the counter twice.
    if ( isPending( uri ) )
    {
      result = true;
    }
    else
    {
      if ( audioCache != null && uri != null && uri.length( ) > 0 )
      {
        // A cached entry counts only if its file still exists; otherwise the code falls through
        // and downloads it again.
        if ( !overwrite && audioCache.isDownloaded( uri ) )
        {
          String path = audioCache.getPath( uri );
          File file = new File( path );
          if ( file.exists( ) )
          {
            audioCache.setStatus( uri, CacheStatus.READY );
            Intent intent = new Intent( );
            intent.setAction( "com.mivorio.dev608382.app846836.AudioCache.broadcast.ALREADY_IN_CACHE" );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            intent.putExtra( "com.mivorio.dev608382.app846836.extra.FROM_URI", uri );
            intent.putExtra( "com.mivorio.dev608382.app846836.extra.TO_PATH", path );
            localBroadcast.sendBroadcast( intent );
            result = true;
          }
        }

        // Every download started here ends by lowering the counter in one of the receivers, which
        // relies on the URI being added to pendingDownloads below.
        if ( !result && NetworkState.isAvailable( ) )
        {
          NotificationCompat.Builder builder = getNotificationBuilder( );
          Notification notification = builder.setContentText( "" )
              .build( );
          // The counter is raised and the service enters the foreground only for a download that
          // starts. The matching decrement comes from the downloader or updater receivers.
          activeDownloads++;
          startForeground( R.id.audio_download_notification, notification );
          audioCache.setStatus( uri, CacheStatus.QUEUED );
          // Creates the cache directory, set in onCreate, before the download path inside it is
          // handed to the downloader.
          new File( audioCache.getDirectory( ) ).mkdirs( );
          // A new path is stored for the entry before starting, so the intent and the map agree on
          // TO_PATH.
          String tempPath = audioCache.createPath( uri );
          audioCache.setPath( uri, tempPath );
          Intent intent = new Intent( this, FileDownloader.class );
          intent.putExtra( "com.mivorio.dev608382.app846836.extra.FROM_URI", uri );
          intent.putExtra( "com.mivorio.dev608382.app846836.extra.TO_PATH", audioCache.getPath( uri ) );
          intent.putExtra( "com.mivorio.dev608382.app846836.extra.ACCEPT_HEADER", "audio/*" );
          intent.putExtra( "com.mivorio.dev608382.app846836.extra.AUTOPLAY", autoplay );
          // The downloader echoes this name back in its broadcasts, letting the receiver tell
          // whether a result belongs to the map in use.
          intent.putExtra( "com.mivorio.dev608382.app846836.extra.AUDIO_CACHE_FILENAME", currentFile );
          intent.putExtra( "com.mivorio.dev608382.app846836.extra.TIMESTAMP", System.currentTimeMillis( ) );
          if ( autoplayIntent != null )
          {
            intent.putExtra( "com.mivorio.dev608382.app846836.extra.AUTOPLAY_INTENT", autoplayIntent );
          }
          // The downloader is always asked not to overwrite, whatever the overwrite argument said.
          intent.putExtra( "com.mivorio.dev608382.app846836.extra.OVERWRITE", false );
          // Responses typed as HTML are listed as unacceptable, alongside the audio Accept header.
          ArrayList<String> badTypes = new ArrayList<>( );
          badTypes.add( "text/html" );
          intent.putStringArrayListExtra( "com.mivorio.dev608382.app846836.extra.UNACCEPTABLE_MIME_TYPES", badTypes );
          startService( intent );
          addPendingDownload( uri );
          result = true;
        }
      }
    }
    return result;
  }


  final void broadcastDeleted(String uri, String path)
  {
    Intent intent = new Intent();
    intent.setAction( "com.mivorio.dev608382.app846836.AudioCache.broadcast.DELETED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.mivorio.dev608382.app846836.extra.FROM_URI", uri );
    intent.putExtra( "com.mivorio.dev608382.app846836.extra.TO_PATH", path );
    localBroadcast.sendBroadcast( intent );
  }


  /**
   * Asks the loader to read another cache file so that its entries can be merged into the map in
   * use and the file deleted. Files marked not found and the current file are skipped.
   */
  public final void mergeAndDelete(String filename)
  {
    if ( filename.length( ) > 0 )
    {
      boolean noLoad = false;
      if ( filename.length( ) > 0 )
      {
        SharedPreferences prefs = getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
        if ( prefs != null )
        {
          noLoad = prefs.getBoolean( "notfound_" + filename, false );
        }
      }
      // The loader is started directly rather than through startLoader, so loadingFile is neither
      // checked nor set for a merge load.
      if ( !noLoad && !filename.equals( currentFile ) )
      {
        Intent intent = new Intent( this, AudioCacheLoader.class );
        intent.putExtra( "com.mivorio.dev608382.app846836.extra.FILENAME", filename );
        intent.putExtra( "com.mivorio.dev608382.app846836.extra.MERGE_AND_DELETE", true );
        startService( intent );
      }
    }
  }


  final void broadcastFileError(String uri, String message)
  {
    Intent intent = new Intent();
    intent.setAction( "com.mivorio.dev608382.app846836.AudioCache.broadcast.ERROR" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.mivorio.dev608382.app846836.extra.ERROR_MESSAGE", message );
    intent.putExtra( "com.mivorio.dev608382.app846836.extra.FILE", uri );
    localBroadcast.sendBroadcast( intent );
  }


  /**
   * Switching away from a file first registers and saves the outgoing map. A repeated call with
   * the current name does nothing.
   */
  public final void setCurrentFile(String filename)
  {
    if ( filename.length( ) > 0 )
    {
      if ( audioCache != null )
      {
        if ( filename.equals( currentFile ) )
        {
          return;
        }
        if ( currentFile != null && currentFile.length( ) > 0 )
        {
          registerCache( currentFile, audioCache );
          saveCache( currentFile );
        }
      }
      // Merge is requested only when no file was current, so entries gathered before any file was
      // chosen move into the loaded map; switching between two named files keeps their maps apart.
      switchCache( filename, currentFile == null || currentFile.length( ) <= 0 );
    }
  }


  /**
   * False when nothing is pending, since pendingDownloads is null then.
   */
  final boolean isPending(String uri)
  {
    return( pendingDownloads != null && uri != null && pendingDownloads.contains( uri ) );
  }


  /**
   * A plain download that reuses a cached copy and does not autoplay.
   */
  public final boolean enqueueDownload(String uri)
  {
    return download( uri, false, false, null );
  }


  /**
   * Only queued or running downloads are cancelled. The status is left alone here; the receiver's
   * CANCELLED branch sets it and lowers the counter.
   */
  public final void cancelDownload(String uri)
  {
    if ( audioCache != null && uri != null && uri.length( ) > 0 )
    {
      CacheStatus status = audioCache.getStatus( uri );
      if ( status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING )
      {
        Intent intent = new Intent( "com.mivorio.dev608382.app846836.FileDownloader.action.CANCEL", null,
            getApplicationContext( ), FileDownloader.class );
        intent.putExtra( "com.mivorio.dev608382.app846836.extra.FROM_URI", uri );
        intent.putExtra( "com.mivorio.dev608382.app846836.extra.TIMESTAMP", System.currentTimeMillis( ) );
        intent.putExtra( "com.mivorio.dev608382.app846836.extra.AUDIO_CACHE_FILENAME", currentFile );
        startService( intent );
      }
    }
  }


  /**
   * Returns true when the entry is downloaded and NetworkState reports the network available;
   * false otherwise, with nothing changed. With an existing file the delete runs asynchronously
   * and its result is broadcast from the callback.
   */
  public final boolean deleteDownload(final String uri)
  {
    if ( audioCache != null && uri != null && uri.length( ) > 0 )
    {
      // Deletion is attempted only when the network check passes, even though the file is local.
      if ( NetworkState.isAvailable( ) )
      {
        if ( audioCache.isDownloaded( uri ) )
        {
          final String path = audioCache.getPath( uri );
          if ( path != null && path.length( ) > 0 )
          {
            File file = new File( path );
            if ( file.exists( ) )
            {
              // The map is kept for the callback, as onDestroy may clear audioCache first.
              final AudioCacheMap cache = audioCache;
              FileDeleteTask task = new FileDeleteTask( new FileDeleteTask.DeleteCallback( )
                  {
                    @Override
                    public final void onDeleteComplete(boolean success)
                    {
                      if ( success )
                      {
                        cache.setDownloaded( uri, false );
                        cache.setStatus( uri, CacheStatus.READY );
                        broadcastDeleted( uri, path );
                      }
                      else
                      {
                        broadcastFileError( uri, getString( R.string.unable_to_delete_file, path ) );
                      }
                    }
                  } );
              task.execute( path );
            }
            else
            {
              // The file is already gone, so the entry is reset directly and no DELETED broadcast
              // is sent.
              audioCache.setDownloaded( uri, false );
              audioCache.setStatus( uri, CacheStatus.READY );
            }
          }
          // Also reached with an empty path, in which case nothing is changed but true is still
          // returned.
          return true;
        }
      }
    }
    return false;
  }


  /**
   * After onDestroy this returns CacheItem.empty(), never null.
   */
  public final CacheItem getItem(String uri)
  {
    if ( audioCache != null )
    {
      return audioCache.getItem( uri );
    }
    return CacheItem.empty( );
  }


  public final boolean hasEntry(String uri)
  {
    if ( audioCache != null )
    {
      return audioCache.hasEntry( uri );
    }
    return false;
  }


  public final boolean isDownloaded(String uri)
  {
    if ( audioCache != null )
    {
      return audioCache.isDownloaded( uri );
    }
    return false;
  }


  /**
   * These lookups fall back to false or an empty string once audioCache has been cleared.
   */
  public final String getPath(String uri)
  {
    if ( audioCache != null )
    {
      return audioCache.getPath( uri );
    }
    return "";
  }


  /**
   * Resolves a CacheItem's fileName inside the cache directory.
   */
  public final String getFilePath(String fileName)
  {
    // Returns an empty string when there is no map to take the directory from.
    if ( audioCache != null )
    {
      return new File( audioCache.getDirectory( ), fileName ).getPath( );
    }
    return "";
  }


  final void broadcastLoaded(String filename)
  {
    Intent intent = new Intent( );
    intent.setAction( "com.mivorio.dev608382.app846836.AudioCache.broadcast.LOADED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.mivorio.dev608382.app846836.extra.FILENAME", filename );
    localBroadcast.sendBroadcast( intent );
  }


  final void broadcastCancelled(String filename)
  {
    Intent intent = new Intent( );
    intent.setAction( "com.mivorio.dev608382.app846836.AudioCache.broadcast.CANCELLED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.mivorio.dev608382.app846836.extra.FILENAME", filename );
    localBroadcast.sendBroadcast( intent );
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Binding hands clients this instance through LocalBinder, so they call the AudioCacheControl
    // methods directly.
    return new LocalBinder<AudioCacheService>(this);
  }


  /**
   * Registers the receivers before any command is handled, so worker broadcasts reach this
   * instance.
   */
  @Override
  public void onCreate()
  {
    super.onCreate( );

    localBroadcast = LocalBroadcastManager.getInstance( this );
    // The map and the network check are reached without a Context, so they get theirs here.
    NetworkState.context = getApplicationContext( );
    // Downloads are stored in an audio folder inside the app's private files directory.
    AudioCacheMap.directory = new File( getFilesDir( ), "audio" ).getPath( );
    notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
    // Notification channels exist only from Android O on; the channel is low importance, hidden on
    // the lock screen, with no badge, lights or vibration.
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
    {
      String channelId = "audio_cache";
      String name = getString( R.string.audio_manager_notification_channel );
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channel = new NotificationChannel( channelId, name, importance );
      channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
      channel.setShowBadge( false );
      channel.enableLights( false );
      channel.enableVibration( false );
      notificationManager.createNotificationChannel( channel );
    }

    // Replaces a missing or EMPTY map so the listener can be attached below.
    if ( audioCache == null || audioCache == AudioCacheMap.EMPTY )
    {
      audioCache = new AudioCacheMap( deleteListener );
    }
    audioCache.statusListener = statusListener;

    if ( downloaderReceiver == null )
    {
      IntentFilter filter = new IntentFilter( "com.mivorio.dev608382.app846836.FileDownloader.broadcast.DOWNLOADED" );
      filter.addAction( "com.mivorio.dev608382.app846836.FileDownloader.broadcast.DOWNLOADING" );
      filter.addAction( "com.mivorio.dev608382.app846836.FileDownloader.broadcast.PROGRESS" );
      filter.addAction( "com.mivorio.dev608382.app846836.FileDownloader.broadcast.CANCELLED" );
      filter.addAction( "com.mivorio.dev608382.app846836.FileDownloader.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      downloaderReceiver = new FileDownloaderReceiver( );
      if ( downloaderReceiver != null )
      {
        localBroadcast.registerReceiver( downloaderReceiver, filter );
      }
    }

    if ( saverReceiver == null )
    {
      IntentFilter filter = new IntentFilter( "com.mivorio.dev608382.app846836.AudioCacheSaver.broadcast.SAVED" );
      filter.addAction( "com.mivorio.dev608382.app846836.AudioCacheSaver.broadcast.CANCELLED" );
      filter.addAction( "com.mivorio.dev608382.app846836.AudioCacheSaver.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      saverReceiver = new AudioCacheSaverReceiver( );
      if ( saverReceiver != null )
      {
        localBroadcast.registerReceiver( saverReceiver, filter );
        // Clears any saving or loading name, so a new instance never blocks the first save or
        // load.
        savingFile = "";
      }
    }

    if ( loaderReceiver == null )
    {
      IntentFilter filter = new IntentFilter( "com.mivorio.dev608382.app846836.AudioCacheLoader.broadcast.LOADED" );
      filter.addAction( "com.mivorio.dev608382.app846836.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
      filter.addAction( "com.mivorio.dev608382.app846836.AudioCacheLoader.broadcast.CANCELLED" );
      filter.addAction( "com.mivorio.dev608382.app846836.AudioCacheLoader.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      loaderReceiver = new AudioCacheLoaderReceiver( );
      if ( loaderReceiver != null )
      {
        localBroadcast.registerReceiver( loaderReceiver, filter );
        loadingFile = "";
      }
    }

    if ( updaterReceiver == null )
    {
      IntentFilter filter = new IntentFilter( "com.mivorio.dev608382.app846836.AudioCacheUpdater.broadcast.SAVED" );
      filter.addAction( "com.mivorio.dev608382.app846836.AudioCacheUpdater.broadcast.CANCELLED" );
      filter.addAction( "com.mivorio.dev608382.app846836.AudioCacheUpdater.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      updaterReceiver = new AudioCacheUpdaterReceiver( );
      if ( updaterReceiver != null )
      {
        localBroadcast.registerReceiver( updaterReceiver, filter );
      }
    }
  }


  /**
   * Receivers are removed first so no worker result changes the map while it is being saved and
   * detached.
   */
  @Override
  public void onDestroy()
  {
    if ( downloaderReceiver != null )
    {
      localBroadcast.unregisterReceiver( downloaderReceiver );
      downloaderReceiver = null;
    }
    if ( saverReceiver != null )
    {
      localBroadcast.unregisterReceiver( saverReceiver );
      saverReceiver = null;
      // Cleared before the final save so startSaver's duplicate check cannot block it; that save's
      // outcome no longer reaches this instance.
      savingFile = "";
    }
    if ( loaderReceiver != null )
    {
      localBroadcast.unregisterReceiver( loaderReceiver );
      loaderReceiver = null;
      loadingFile = "";
    }
    if ( updaterReceiver != null )
    {
      localBroadcast.unregisterReceiver( updaterReceiver );
      updaterReceiver = null;
    }

    saveCurrentIfChanged( );

    if ( audioCache != null )
    {
      // Listeners are detached because the map stays reachable through the static registry after
      // this service is gone.
      audioCache.statusListener = null;
      audioCache.deleteListener = null;
    }
    audioCache = null;

    super.onDestroy( );
  }


  @Override
  public void onLowMemory()
  {
    super.onLowMemory( );
  }


  /**
   * Each action is handled once; START_NOT_STICKY keeps the system from recreating the service on
   * its own after it is killed.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction( );

    if ( action.equals( "com.mivorio.dev608382.app846836.AudioCache.action.START" ) )
    {
    }

    else if ( action.equals( "com.mivorio.dev608382.app846836.AudioCache.action.SAVE_CACHE" ) )
    {
      String filename = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.FILENAME" );
      // An empty FILENAME falls back to currentFile; if both are empty the save is skipped by
      // startSaver.
      if ( ( filename == null || filename.length() == 0 ) && currentFile != null &&
          currentFile.length( ) > 0 )
      {
        filename = currentFile;
      }
      // With ONLY_IF_CHANGED set, the save happens only when hasUnsavedChanges is true; without it
      // the save always starts.
      if ( !intent.getBooleanExtra( "com.mivorio.dev608382.app846836.extra.ONLY_IF_CHANGED", false ) ||
          hasUnsavedChanges( ) )
      {
        // The map in use is saved under the chosen name, even if that name is not the current
        // file.
        saveCache( filename );
      }
    }

    else if ( action.equals( "com.mivorio.dev608382.app846836.AudioCache.action.LOAD_CACHE" ) )
    {
      String filename = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.FILENAME" );
      if ( ( filename == null || filename.length() == 0 ) && currentFile != null &&
          currentFile.length( ) > 0 )
      {
        filename = currentFile;
      }
      startLoader( filename );
    }

    else if ( action.equals( "com.mivorio.dev608382.app846836.AudioCache.action.SET_ITEM" ) )
    {
    }

    else if ( action.equals( "com.mivorio.dev608382.app846836.AudioCache.action.DOWNLOAD" ) )
    {
      String uri = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.FROM_URI" );
      boolean overwrite = intent.getBooleanExtra( "com.mivorio.dev608382.app846836.extra.OVERWRITE", false );
      boolean autoplay = intent.getBooleanExtra( "com.mivorio.dev608382.app846836.extra.AUTOPLAY", false );
      PendingIntent autoplayIntent = intent.getParcelableExtra( "com.mivorio.dev608382.app846836.extra.AUTOPLAY_INTENT" );
      download( uri, overwrite, autoplay, autoplayIntent );
    }

    else if ( action.equals( "com.mivorio.dev608382.app846836.AudioCache.action.DELETE" ) )
    {
      String uri = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.FROM_URI" );
      deleteDownload( uri );
    }

    return START_NOT_STICKY;
  }


  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved( rootIntent );
  }


  @Override
  public boolean onUnbind(Intent intent)
  {
    // return true to always call onRebind
    return true;
  }


  /**
   * Each outcome is accepted only for the name in savingFile; every accepted outcome clears it and
   * starts any queued load, so the next save or load can proceed.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction( );

      if ( "com.mivorio.dev608382.app846836.AudioCacheSaver.broadcast.SAVED".equals( action ) )
      {
        final String filename = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.FILENAME" );
        if ( filename != null && filename.equals( savingFile ) )
        {
          // Only a confirmed save moves lastSaveTime; CANCELLED and ERROR leave it, so the changes
          // stay unsaved.
          lastSaveTime = saveStartTime;
          Intent broadcast = new Intent( );
          broadcast.setAction( "com.mivorio.dev608382.app846836.AudioCache.broadcast.SAVED" );
          broadcast.addCategory( Intent.CATEGORY_DEFAULT );
          broadcast.putExtra( "com.mivorio.dev608382.app846836.extra.FILENAME", filename );
          localBroadcast.sendBroadcast( broadcast );

          savingFile = "";
          if ( queuedFile != null && queuedFile.length( ) > 0 )
          {
            startLoader( queuedFile );
            queuedFile = "";
          }
        }
      }

      else if ( "com.mivorio.dev608382.app846836.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
      {
        final String filename = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.FILENAME" );
        if ( filename != null && filename.equals( savingFile ) )
        {
          broadcastCancelled( filename );

          savingFile = "";
          if ( queuedFile != null && queuedFile.length( ) > 0 )
          {
            startLoader( queuedFile );
            queuedFile = "";
          }
        }
      }

      else if ( "com.mivorio.dev608382.app846836.AudioCacheSaver.broadcast.ERROR".equals( action ) )
      {
        final String filename = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.FILENAME" );
        if ( filename != null && filename.equals( savingFile ) )
        {
          broadcastError( );

          savingFile = "";
          if ( queuedFile != null && queuedFile.length( ) > 0 )
          {
            startLoader( queuedFile );
            queuedFile = "";
          }
        }
      }

    }
  }


  /**
   * Results are applied when they belong to the current file or the map in use already has the
   * URI; the counter drops only for current-file or pending downloads.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction( );
      final String filename = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.AUDIO_CACHE_FILENAME" );
      // Compares the cache file name the download was started for with the file now in use.
      boolean forCurrent = filename != null && filename.equals( currentFile );

      if ( "com.mivorio.dev608382.app846836.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
      {
        final String uri = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.FROM_URI" );
        if ( uri != null && uri.length( ) > 0 )
        {
          if ( forCurrent || audioCache.hasEntry( uri ) )
          {
            final String path = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.TO_PATH" );
            audioCache.setStatus( uri, CacheStatus.DOWNLOADING );
            // Downloads started elsewhere become pending too, so their finish later lowers the
            // counter.
            addPendingDownload( uri );
            Intent broadcast = new Intent( );
            broadcast.setAction( "com.mivorio.dev608382.app846836.AudioCache.broadcast.DOWNLOADING" );
            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
            broadcast.putExtra( "com.mivorio.dev608382.app846836.extra.FROM_URI", uri );
            broadcast.putExtra( "com.mivorio.dev608382.app846836.extra.TO_PATH", path );
            localBroadcast.sendBroadcast( broadcast );
          }
        }
      }

      else if ( "com.mivorio.dev608382.app846836.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
      {
        final String uri = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.FROM_URI" );
        if ( uri != null && uri.length( ) > 0 )
        {
          if ( forCurrent || audioCache.hasEntry( uri ) )
          {
            final String path = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.TO_PATH" );
            // The entry is marked downloaded before its status changes, so the status listener
            // sees a complete entry.
            audioCache.setDownloaded( uri, true );
            audioCache.setStatus( uri, CacheStatus.DOWNLOADED );

            if ( intent.getBooleanExtra( "com.mivorio.dev608382.app846836.extra.AUTOPLAY", false ) )
            {
              PendingIntent autoplayIntent = intent.getParcelableExtra( "com.mivorio.dev608382.app846836.extra.AUTOPLAY_INTENT" );
              if ( autoplayIntent != null )
              {
                try
                {
                  autoplayIntent.send( );
                }
                catch (PendingIntent.CanceledException e )
                {
                }
              }
            }

            // Pending is checked before the URI is removed just below; reversing the order would
            // stop the counter from dropping.
            boolean countDownload = false;
            if ( forCurrent || isPending( uri ) )
            {
              countDownload = true;
            }
            // Removing the URI here also keeps the updater's SAVED broadcast from lowering the
            // counter a second time for the same download.
            if ( pendingDownloads != null )
            {
              pendingDownloads.remove( uri );
              if ( pendingDownloads.isEmpty( ) )
              {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded( uri, path );
            if ( countDownload )
            {
              activeDownloads--;
              // The last download out saves any changes and removes the foreground notification.
              if ( activeDownloads <= 0 )
              {
                activeDownloads = 0;
                saveCurrentIfChanged( );
                stopForeground( true );
              }
            }
          }
          if ( !forCurrent )
          {
            // The download belongs to another cache file, so let the updater record it there
            String path = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.TO_PATH" );
            if ( filename != null && !filename.isEmpty( ) &&
                uri != null && !uri.isEmpty( ) &&
                path != null && !path.isEmpty( ) )
            {
              Intent updaterIntent = new Intent( "com.mivorio.dev608382.app846836.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                  getApplicationContext( ), AudioCacheUpdater.class );
              // All extras are copied so AUTOPLAY and AUTOPLAY_INTENT reach the updater. The
              // updater's SAVED broadcast then handles playback and the counter for that file,
              // unless the current map's entry for the uri already started playback above.
              if ( intent != null )
              {
                updaterIntent.putExtras( intent.getExtras( ) );
              }
              if ( audioCache.hasEntry( uri ) )
              {
                updaterIntent.removeExtra( "com.mivorio.dev608382.app846836.extra.AUTOPLAY" );
              }
              updaterIntent.putExtra( "com.mivorio.dev608382.app846836.extra.AUDIO_CACHE_FILENAME", filename );
              updaterIntent.putExtra( "com.mivorio.dev608382.app846836.extra.KEY", uri );
              updaterIntent.putExtra( "com.mivorio.dev608382.app846836.extra.PATH", path );
              ContextCompat.startForegroundService( AudioCacheService.this, updaterIntent );
            }
          }
        }
      }

      else if ( "com.mivorio.dev608382.app846836.FileDownloader.broadcast.PROGRESS".equals( action ) )
      {
        final String uri = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.FROM_URI" );
        if ( uri != null && uri.length( ) > 0 )
        {
          if ( forCurrent || audioCache.hasEntry( uri ) )
          {
            long downloaded = intent.getLongExtra( "com.mivorio.dev608382.app846836.extra.PROGRESS_BYTES", 0 );
            long total = intent.getLongExtra( "com.mivorio.dev608382.app846836.extra.TOTAL_BYTES", 0 );
            String path = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.TO_PATH" );
            String filePart = "";
            if ( path != null )
            {
              // Shows only the file name. Example: "/data/audio/a.mp3" gives "a.mp3"; a path with
              // no separator is shown whole.
              int i = path.lastIndexOf( '/' );
              if ( i < 0 )
              {
                i = path.lastIndexOf( '\\' );
              }
              if ( i >= 0 )
              {
                filePart = path.substring( i + 1 );
              }
              else
              {
                filePart = path;
              }
            }
            NotificationCompat.Builder builder = getNotificationBuilder( );
            Notification notification = builder.setContentText( filePart )
                .setProgress( (int) total, (int) downloaded, false )
                .build( );
            // Posting under the same id as startForeground updates the foreground notification in
            // place.
            notificationManager.notify( R.id.audio_download_notification, notification );
          }
        }
      }

      else if ( "com.mivorio.dev608382.app846836.FileDownloader.broadcast.CANCELLED".equals( action ) )
      {
        final String uri = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.FROM_URI" );
        if ( uri != null && uri.length( ) > 0 )
        {
          if ( forCurrent || audioCache.hasEntry( uri ) )
          {
            audioCache.setStatus( uri, CacheStatus.CANCELLED );
            // Same counter handling as DOWNLOADED, with the URI removed from pending and the
            // service leaving the foreground at zero.
            if ( forCurrent || isPending( uri ) )
            {
                if ( pendingDownloads != null )
                {
                  pendingDownloads.remove( uri );
                  if ( pendingDownloads.isEmpty( ) )
                  {
                    pendingDownloads = null;
                  }
                }
              activeDownloads--;
              if ( activeDownloads <= 0 )
              {
                activeDownloads = 0;
                saveCurrentIfChanged( );
                stopForeground( true );
              }
            }
          }
        }
      }

      else if ( "com.mivorio.dev608382.app846836.FileDownloader.broadcast.ERROR".equals( action ) )
      {
        final String uri = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.FROM_URI" );
        if ( uri != null && uri.length( ) > 0 )
        {
          if ( forCurrent || audioCache.hasEntry( uri ) )
          {
            // The downloader's message is forwarded when present; otherwise the generic error with
            // an empty FILE is sent.
            audioCache.setStatus( uri, CacheStatus.ERROR );
            String message = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.ERROR_MESSAGE" );
            if ( message != null && message.length( ) > 0 )
            {
              Intent broadcast = new Intent( );
              broadcast.setAction( "com.mivorio.dev608382.app846836.AudioCache.broadcast.ERROR" );
              broadcast.addCategory( Intent.CATEGORY_DEFAULT );
              broadcast.putExtra( "com.mivorio.dev608382.app846836.extra.ERROR_MESSAGE", message );
              broadcast.putExtra( "com.mivorio.dev608382.app846836.extra.FILE", uri );
              localBroadcast.sendBroadcast( broadcast );
            }
            else
            {
              broadcastError( );
            }

            if ( forCurrent || isPending( uri ) )
            {
              if ( pendingDownloads != null )
              {
                pendingDownloads.remove( uri );
                if ( pendingDownloads.isEmpty( ) )
                {
                  pendingDownloads = null;
                }
              }
              activeDownloads--;
              if ( activeDownloads <= 0 )
              {
                activeDownloads = 0;
                saveCurrentIfChanged( );
                stopForeground( true );
              }
            }
          }
        }
      }
    }
  }


  /**
   * Merge loads, marked by MERGE_AND_DELETE, are handled apart from ordinary loads; merge errors
   * are dropped, and a missing merge file is only marked not found.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction( );

      if ( "com.mivorio.dev608382.app846836.AudioCacheLoader.broadcast.LOADED".equals( action ) )
      {
        final String filename = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.FILENAME" );
        if ( filename != null && filename.length( ) > 0 )
        {
          if ( intent.getBooleanExtra( "com.mivorio.dev608382.app846836.extra.MERGE_AND_DELETE", false ) )
          {
            boolean success = false;
            // Merge is skipped for the current file, so a map is never merged into itself and its
            // file is never deleted.
            if ( filename.length( ) > 0 && !filename.equals( currentFile ) )
            {
              AudioCacheMap cache = AudioCacheService.getCache( filename );
              if ( cache != null )
              {
                cache.deleteListener = deleteListener;
                cache.statusListener = statusListener;
                if ( cache != audioCache && audioCache != null )
                {
                  // The entries in use are merged into the loaded map, which then becomes the map
                  // in use.
                  cache.merge( audioCache );
                }
                audioCache = cache;
                // The merged map is registered under the current name, so the next save writes it
                // to the current file.
                registerCache( currentFile, audioCache );
                // The merged file lives in the app's private files directory and is deleted in the
                // background; its result is not checked.
                File file = getFileStreamPath( filename );
                final String path = file.getAbsolutePath( );
                if ( file.exists( ) )
                {
                  FileDeleteTask task = new FileDeleteTask( new FileDeleteTask.DeleteCallback( )
                    {
                      @Override
                      public final void onDeleteComplete(boolean success)
                      {
                      }
                    } );
                  task.execute( path );
                }
                // Marked not found so mergeAndDelete will not load it again; its registry entry is
                // dropped as well.
                markNotFound( AudioCacheService.this, filename );
                if ( cacheMaps != null )
                {
                  cacheMaps.remove( filename );
                }
                success = true;
              }
            }

            if (success)
            {
              // Stamping a change makes the next conditional save write the merged entries.
              lastChangeTime = System.currentTimeMillis( );
              broadcastLoaded( filename );
            }
          }
          else if ( filename.equals( currentFile ) )
          {
            // A load is applied only if its file is still current; by then the name is registered,
            // so switchCache reuses that map.
            switchCache( filename, true );
            if ( filename.equals( queuedFile ) )
            {
              queuedFile = "";
            }
            lastChangeTime = System.currentTimeMillis( );
            broadcastLoaded( filename );
            // Cleared only for the current file; a load for a file switched away from leaves
            // loadingFile as it was.
            loadingFile = "";
          }
        }
      }

      else if ( "com.mivorio.dev608382.app846836.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
      {
        final String filename = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.FILENAME" );
        if ( filename != null && filename.equals( loadingFile ) )
        {
          broadcastCancelled( filename );
          loadingFile = "";
        }
      }

      else if ( "com.mivorio.dev608382.app846836.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) )
      {
        final String filename = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.FILENAME" );
        // A missing merge file is recorded silently; for an ordinary load it is reported as an
        // error.
        if ( intent.getBooleanExtra( "com.mivorio.dev608382.app846836.extra.MERGE_AND_DELETE", false ) )
        {
          markNotFound( AudioCacheService.this, filename );
        }
        else
        {
          if ( filename != null && filename.equals( loadingFile ) )
          {
            broadcastError( );
            loadingFile = "";
          }
        }
      }

      else if ( "com.mivorio.dev608382.app846836.AudioCacheLoader.broadcast.ERROR".equals( action ) )
      {
        final String filename = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.FILENAME" );
        // Errors from merge loads are not reported.
        if ( !intent.getBooleanExtra( "com.mivorio.dev608382.app846836.extra.MERGE_AND_DELETE", false ) )
        {
          if ( filename != null && filename.equals( loadingFile ) )
          {
            broadcastError( );
            loadingFile = "";
          }
        }
      }

    }
  }


  /**
   * Handles the updater that records downloads in another cache file: it starts autoplay when
   * asked and lowers the counter for pending downloads.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction( );

      if ( "com.mivorio.dev608382.app846836.AudioCacheUpdater.broadcast.SAVED".equals( action ) )
      {
        final String uri = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.KEY" );
        if ( uri != null && uri.length( ) > 0 )
        {
          final String path = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.PATH" );

          if ( intent.getBooleanExtra( "com.mivorio.dev608382.app846836.extra.AUTOPLAY", false ) )
          {
            PendingIntent autoplayIntent = intent.getParcelableExtra( "com.mivorio.dev608382.app846836.extra.AUTOPLAY_INTENT" );
            if ( autoplayIntent != null )
            {
              try
              {
                autoplayIntent.send( );
              }
              catch (PendingIntent.CanceledException e )
              {
              }
            }
          }

          boolean countDownload = false;
          // Still pending only when the downloader receiver did not already count this download.
          if ( isPending( uri ) )
          {
            countDownload = true;
          }
          if ( pendingDownloads != null )
          {
            pendingDownloads.remove( uri );
            if ( pendingDownloads.isEmpty( ) )
            {
              pendingDownloads = null;
            }
          }
          broadcastDownloaded( uri, path );
          if ( countDownload )
          {
            activeDownloads--;
            if ( activeDownloads <= 0 )
            {
              activeDownloads = 0;
              saveCurrentIfChanged( );
              stopForeground( true );
            }
          }
        }
      }

      else if ( "com.mivorio.dev608382.app846836.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) )
      {
        final String uri = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.KEY" );
        if ( uri != null && uri.length( ) > 0 )
        {
          // Cancels and errors lower the counter only for a URI still pending, for the same
          // reason.
          if ( isPending( uri ) )
          {
            if ( pendingDownloads != null )
            {
              pendingDownloads.remove( uri );
              if ( pendingDownloads.isEmpty( ) )
              {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if ( activeDownloads <= 0 )
            {
              activeDownloads = 0;
              saveCurrentIfChanged( );
              stopForeground( true );
            }
          }
        }
      }

      else if ( "com.mivorio.dev608382.app846836.AudioCacheUpdater.broadcast.ERROR".equals( action ) )
      {
        final String uri = intent.getStringExtra( "com.mivorio.dev608382.app846836.extra.KEY" );
        if ( uri != null && uri.length( ) > 0 )
        {
          if ( isPending( uri ) )
          {
            if ( pendingDownloads != null )
            {
              pendingDownloads.remove( uri );
              if ( pendingDownloads.isEmpty( ) )
              {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if ( activeDownloads <= 0 )
            {
              activeDownloads = 0;
              saveCurrentIfChanged( );
              stopForeground( true );
            }
          }
        }
      }
    }
  }

}
