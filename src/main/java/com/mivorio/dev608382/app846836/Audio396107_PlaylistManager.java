/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and handles CANCEL on the main thread in onStartCommand so it can stop work that is already
 * running. Each step records a PlaylistStatus both in a field and in private SharedPreferences
 * under "STATUS", so the static helpers such as getStatus and isLoadingOrExpanding can read
 * progress from any ContextWrapper without a bound service. Outcomes go out as local broadcasts
 * whose actions and extras share one prefix. A loaded or expanded playlist becomes the static
 * currentPlaylist, which later EXPAND and SAVE requests read, so a LOAD normally has to come
 * first.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio396107_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives this service instance; set after a successful load or
	 * expansion and read by EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFileIo loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by CANCEL it stays true for this instance, so a LOAD still queued afterwards ends
	 * as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirror of the persisted status, copied into error and not-loaded broadcasts so receivers can
	 * tell which failure happened.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio396107_PlaylistManager() {
		super("Audio396107_PlaylistManager");
	}

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this
	 * extra gets the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent result = new Intent(
				Audio396107_PlaylistManager.getActionPrefix() + "action.LOAD",
				null, c, Audio396107_PlaylistManager.class);
		result.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Returns null on cancellation, load failure, a stale file, a missing file or an IOException,
	 * and sets a matching status in every case except plain cancellation. The caller reports the
	 * outcome from that status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistFileIo();
		if (loader == null) {
			return result;
		}
		try {
			long start = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			// The age is measured from the time before loading began, so a slow read does not
			// count toward it. With a maximum of 86,400,000 ms, a file stamped 90,000,000 ms
			// before start is STALE. A file stamped after start gives a negative age, which is
			// also treated as stale.
			long age = start - loader.fileTimestamp;
			// A non-positive maximum age accepts a playlist of any age
			if ((maxAgeMillis > 0)
					&& ((age < 0) || (age > maxAgeMillis))) {
				updateStatus(PlaylistStatus.STALE);
				return result;
			}
			// The status becomes FRESH and AudioService is told only after the age check passes.
			result = loader.getPlaylist(this);
			updateStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Reads the status that updateStatus persisted and returns UNKNOWN when none has been stored
	 * yet. The stored text must be the name of a PlaylistStatus constant for valueOf to accept it.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(getPreferencesName(),
				Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(value);
		}
		return result;
	}

	/**
	 * The trailing dot lets callers append "action.X" or "broadcast.X" directly;
	 * getPreferencesName strips it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev608382.app846836.Audio396107.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves only a non-null playlist to a non-empty filename and broadcasts PLAYLIST_SAVED on
	 * success. Any other path, whether from bad input or an IOException, ends in ERROR_SAVING and
	 * an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFileIo(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				saved = true;
				Intent broadcast = new Intent();
				broadcast
						.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes the status synchronously, so a getStatus call made after this returns sees the
	 * new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(getPreferencesName(),
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Null filename or playlist id extras are left out rather than sent as null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * For example, the prefix ending in "PlaylistManager." gives the name ending in
	 * "PlaylistManager".
	 */
	private static String getPreferencesName() {
		return getActionPrefix().substring(0, getActionPrefix().length() - 1);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is reading or writing is cancelled unless the status is SAVING, so a save
	 * already under way is not interrupted. A pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistFileIo.State.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD: records LOADING first, so isLoadingOrExpanding is true for the whole load.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME");
				// 1000 * 60 * 60 * 24 is 86,400,000 ms, one day.
				long maxAgeMillisecs = intent.getLongExtra(
						"com.mivorio.dev608382.app846836.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if ((filename == null) || ("".equals(filename))) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after the load, so a CANCEL that arrived during loadPlaylist is reported
				// as CANCELLED_LOADING even if the load finished.
				if (cancelled || ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The STATUS extra carries the reason loadPlaylist left behind, such as STALE,
				// NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast
							.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.STATUS",
							status.name());
					broadcast.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
				} else if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast
							.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast goes out, so a receiver calling
					// getCurrentPlaylist already gets the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME", filename);
					broadcast
							.putExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
					broadcaster.sendBroadcast(broadcast);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.playlistId;
					final int filesResId = intent.getIntExtra(
							"com.mivorio.dev608382.app846836.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.mivorio.dev608382.app846836.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev608382.app846836.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev608382.app846836.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME");
					// An empty filename turns off the save. A missing filename still lets the flag
					// through, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename))
							&& intent.getBooleanExtra(
									"com.mivorio.dev608382.app846836.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.playlistId);
						return;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(this,
									oldPlaylist.playlistId,
									oldPlaylist.name);
							if (expander != null) {
								String[] tracks = res
										.getStringArray(filesResId);
								String[] baseTrackNames = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypeCodes = res
										.getStringArray(trackTypesResId);
								// Copies the old playlist's defaults so the expanded playlist
								// keeps them.
								expander.defaultArtist = oldPlaylist.defaultArtist;
								expander.defaultImageUrl = oldPlaylist.defaultImageUrl;
								expander.defaultAlbum = oldPlaylist.defaultAlbum;
								expander.defaultGenre = oldPlaylist.defaultGenre;
								playlist = expander.addTracks(tracks,
										baseTrackNames, descriptions,
										trackTypeCodes).build();
							}
						}
					}
					// Catches a cancel that arrived while the expander was building.
					if ((expander != null) && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction(getActionPrefix()
											+ "broadcast.PLAYLIST_EXPANDED");
							broadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast.
							currentPlaylist = playlist;
							broadcast.putExtra(
									"com.mivorio.dev608382.app846836.PlaylistManager.extra.PLAYLIST_ID",
									playlist.playlistId);
							broadcaster.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// SAVE writes whatever currentPlaylist holds; savePlaylist reports an error when
				// it is null.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio396107_PlaylistManager.currentPlaylist,
						intent.getStringExtra("com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// no action -- this is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for every start request, before super queues the intent. This is
	 * what lets CANCEL reach a loader or expander that onHandleIntent is running. The CANCEL
	 * intent is still queued afterwards, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
				&& (getActionPrefix() + "action.CANCEL").equals(intent
						.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFileIo.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
