/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * commits it to a shared preferences file, so the static getters can check progress from any
 * ContextWrapper. The static currentPlaylist links the jobs: a load or an expand replaces it, an
 * expand builds on it, and a save writes it out. Expanding or saving therefore needs it set first.
 * A cancel arrives through onStartCommand on the main thread and flags whichever reader or
 * expander is running.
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

public class Audio396104_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev608382.app846836.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev608382.app846836.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev608382.app846836.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev608382.app846836.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev608382.app846836.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev608382.app846836.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev608382.app846836.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev608382.app846836.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sent with CATEGORY_DEFAULT. ERROR and NOT_LOADED also carry the status name under
	 * EXTRA_STATUS.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.broadcast.ERROR";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance; setCurrentPlaylist lets other code set it
	 * directly.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because these fields are written and read both by onStartCommand or onDestroy on
	 * the main thread and by onHandleIntent on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFileIo fileIo;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio396104_PlaylistManager() {
		super("Audio396104_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio396104_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any readable file
		// loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or stale. A cancelled
	 * read leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		fileIo = new Playlist.PlaylistFileIo();
		if (fileIo != null) {
			try {
				// The clock is read before loading, so the age counts from when the load began.
				long now = System.currentTimeMillis();
				fileIo.load(this, filename);
				if (!fileIo.isCancelled() && !fileIo.hasFailed()) {
					long age = now - fileIo.fileTimestamp;
					// A negative age, meaning a file dated in the future, also counts as stale.
					// Example: with a max age of 86400000, a file aged 90000000 gives STALE and no
					// playlist.
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) { // Playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						p = fileIo.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				} else if (fileIo.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is the prefix without its trailing dot.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// Gives UNKNOWN until setStatus has stored a value.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefix() {
		return "com.mivorio.dev608382.app846836.Audio396104.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a playlist and a non-empty filename. If either is missing, or the write throws, the
	 * status becomes ERROR_SAVING and an error broadcast follows.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if ((p != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileIo = new Playlist.PlaylistFileIo(p);
			if (fileIo != null) {
				try {
					fileIo.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the static getters see the new status at once.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so setStatus must run before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the write is left to finish. Otherwise an active read or write is marked
		// cancelled, and a pending or running expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (fileIo != null) {
				if (fileIo.isReading() || fileIo.isWriting()) {
					fileIo.state = Playlist.PlaylistFileIo.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Any one of three things marks the load cancelled: the flag from
					// onStartCommand, a cancelled reader, or an expander left from an earlier
					// expand on this instance.
					if (cancelled || ((fileIo != null) && fileIo.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p != null) {
							if (p != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so receivers can
								// read it through getCurrentPlaylist.
								currentPlaylist = p;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.playlistId);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status set by loadPlaylist, such as NOT_FOUND or STALE, tells
							// receivers why no playlist came back.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist base = currentPlaylist;
				if (base != null) {
					String playlistId = base.playlistId;
					// Each id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so all four arrays must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist p = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.playlistId);
						return;
					} else if (base != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander starts from the base playlist's id, name and defaults.
							// The new tracks come from the four string arrays.
							expander = new Playlist.PlaylistExpander(this, base.playlistId, base.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.defaultArtist = base.defaultArtist;
								expander.defaultImageUrl = base.defaultImageUrl;
								expander.defaultAlbum = base.defaultAlbum;
								expander.defaultGenre = base.defaultGenre;
								p = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// An expander cancelled through onStartCommand takes precedence over a
					// playlist that was built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService learns of the new playlist before currentPlaylist changes
						// and the broadcast goes out. The save, if requested, comes last.
						AudioService.onPlaylistExpanded(p);
						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (save) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Works on whatever currentPlaylist holds. While it is null, the save ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running on the worker thread. The CANCEL intent is still passed to super and reaches
		// onHandleIntent, which ignores it.
		String action = intent != null ? intent.getAction() : null;
		if (intent != null) {
			if (ACTION_CANCEL.equals(action)) {
				// Never reset, so every later load or expand on this instance reports a cancel.
				// stopSelf then leads to onDestroy.
				cancelled = true;
				if (fileIo != null) {
					fileIo.state = Playlist.PlaylistFileIo.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
