/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * which it controls by sending it play, pause, stop, previous and next intents. onStart binds the
 * playback service and the cache service and registers three local broadcast receivers, and onStop
 * undoes each of these steps. The playlist is built directly from resource arrays, or, when the
 * tracks are expandable, is loaded or expanded by the playlist manager service, which answers by
 * broadcast. Each arriving playlist is synced into the service and the adapter. Context menu
 * actions set ringtones after permission steps, share text, fetch track metadata into a dialog and
 * control cache downloads, and CacheSyncTask reconciles cached statuses in the background.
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
 * Handles clicks on the control-bar buttons and also serves as the row click and context menu
 * listener for PlaylistAdapter. refreshAdapter passes this activity in all three roles when it
 * creates the adapter.
 */
public class Audio396114
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * Once refreshAdapter has run, the adapter is a PlaylistAdapter, and several methods cast
	 * getAdapter() to that type. Before then getAdapter() is null, and every caller checks for
	 * that.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set by onToolbarSwatchReady and painted onto the music_controls bar background.
	 */
	private int toolbarColor;
	/**
	 * -1 means the id has not been looked up yet. onCreate fills it from AppNameHelper, and the
	 * share paths use it for their fallback text.
	 */
	int appNameId = -1;

	/**
	 * The activity's own playlist. It is null until it is built in onCreate or delivered by the
	 * playlist manager. The service connection can replace it with the service's instance when
	 * both describe the same list, so that both then share one object.
	 */
	private Playlist playlist;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private StreamType streamType = StreamType.STREAM;

	/**
	 * One Toast kept by showToast, which changes its text and shows it again instead of creating a
	 * new toast for each message.
	 */
	private Toast toast = null;

	/**
	 * Starting tint for the main controls, used until applyThemeColors derives one from the
	 * toolbar theme or the swatch.
	 */
	private int primaryTint = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators in their inactive state. applyThemeColors
	 * recomputes it from primaryTint.
	 */
	private int secondaryTint = 0xdfffffff;

	/**
	 * True when the resource track types contain expandable tracks. The playlist then comes from
	 * the playlist manager and is saved in onStop. It is kept in the saved state because onCreate
	 * recomputes it only when the manager is idle or on a fresh start.
	 */
	private boolean playlistExpandable;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is kept in the saved state
	 * under NeedRefreshAction.
	 */
	private boolean refreshNeeded;

	/**
	 * The refresh item that showRefreshing and hideRefreshing expand and collapse. It is null
	 * before the menu exists or when the item was removed.
	 */
	private MenuItem refreshMenuItem;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The last text passed to setTrackTitle, kept even when no title view is found. Several paths
	 * compare it with the no_track string to decide whether to overwrite the title. It is saved as
	 * StatusText.
	 */
	private String statusText;

	/**
	 * When set, the first track is played once both the playlist and the service are available, in
	 * refreshAdapter or in the playback connection. Both places clear it.
	 */
	private boolean pendingRefresh;

	/**
	 * Records a showRefreshing call made before the refresh menu item existed. onCreateOptionsMenu
	 * replays it once the item is found. It is saved as StartProgressWhenActionReady.
	 */
	private boolean progressPending;

	/**
	 * True while the track-info dialog should be on screen. Its OK button and its cancel listener
	 * clear it. onCreate reads it back to request a playlist load with max age 0.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Vertical scroll offset of the track-info dialog. onSaveInstanceState stores it, and
	 * onPrepareDialog applies it once the description has been laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the sections of the track-info dialog. onPrepareDialog hides any section whose
	 * text is null or empty, except the title, which falls back to track_has_no_title.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The track whose metadata is being fetched. It is saved as GettingTrackInfo, so a fetch
	 * interrupted by recreation starts again when the restored dialog is prepared. onDestroy,
	 * dialog cancellation, showTrackInfo and dismissFetchState clear it.
	 */
	AudioItem pendingItem;
	/**
	 * Set when the instance is retained for a configuration change, and cleared again in onPause.
	 */
	private boolean pausedForRetain;

	/**
	 * A stream URI compared against by isNewBadHtml: a live stream with this URI skips the network
	 * fetch and shows empty metadata. Being volatile, a write from another thread is seen by the
	 * UI thread. It is saved under LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * The four context menu flags gate both adding the items and handling their selection.
	 * shareButtonEnabled decides whether the share action stays in the options menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonEnabled = true;

	/**
	 * The running metadata task. Cancelling the progress dialog cancels it, and so does onDestroy.
	 */
	MetadataTask pendingTask;

	private static boolean enabled = true;

	/**
	 * Track index from the launching intent extra AutoPlayTrack, or -1 for none. It is used once,
	 * by whichever of the playback connection or refreshAdapter first sees both a playlist and a
	 * service, and is then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Pending ringtone action type (1 ringtone, 2 notification, 3 alarm), which also serves as the
	 * permission request code. Together with the list position below, it survives the rationale
	 * dialog, the permission prompt and the settings screen. -1 means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTarget = -1;

	/**
	 * Static, so it is shared by every instance of this activity. isParentReachable delegates to
	 * it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Created during activity construction on the main thread. Runnables posted through it, such
	 * as the one in showTrackInfo, therefore run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * True from the cache connection callback until onStop or a disconnect. onStart binds the
	 * cache service only while it is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * Both receiver fields are non-null exactly while registered: onStart registers only when the
	 * field is null, and onStop unregisters and nulls it.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * serviceBindRequested is set before the connection callback arrives, so a second onStart or a
	 * playTrack call does not bind again. onStop unbinds when either flag is set, then clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private SeekBar progressBar;
	private AudioCacheControl cacheControl;
	private AudioServiceReceiver audioServiceReceiver;

	private boolean timeVisible = false;

	/**
	 * Called once AudioService is bound. It takes the service from the LocalBinder's reference,
	 * redraws the controls, and reconciles the two playlists. If the service already holds a
	 * non-empty list that isSamePlaylist matches, the activity adopts the service's instance.
	 * Otherwise the service receives the activity's list. A pending autoplay then starts, ahead of
	 * any pending refresh.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(
				ComponentName name,
				IBinder service)
		{
			// get the service
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;

			// init the UI
			updatePlaybackUi();

			// if it was paused, show the time blinking
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.getTrackCount() != 0) {
					// see if the playlist is the same before using the
					// service's instance
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// The same two resets are made everywhere this class hands a playlist to
						// the service before a play request.
						audioService.startPosition = 0;
						audioService.setContinuePlayback(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setContinuePlayback(false);
				}

				// This path plays the track unconditionally, whereas refreshAdapter first checks
				// the service state. Both flags are cleared so the other path cannot start a
				// second play.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, the service is pointed at audio_cache.dat and
	 * mergeAndDelete is called with this screen's own cache file name. A new CacheSyncTask is then
	 * started to reconcile the cached statuses with the current playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// called when the connection is made
		@Override
		public void onServiceConnected(
				ComponentName name,
				IBinder service)
		{
			// get the service
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio396114_cache.dat");
			// The task holds the activity in a field and reads its playlist and services from a
			// background thread. onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio396114.this;
			cacheSyncTask.execute();
		}

		// called if the connection is lost
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;

			// discard any pending control
			cacheControl = null;
		}
	};

	/**
	 * Each run flips the elapsed-time label between visible and invisible, which produces the
	 * blink while paused. stopTimeBlink stops the controller and then forces the label visible, so
	 * it is never left hidden.
	 */
	private BlinkController timeBlinker = new BlinkController(
			new Runnable()
			{
				@Override
				public void run()
				{
					if (timeCurrentView != null) {
						if (timeVisible) {
							timeCurrentView.setVisibility(View.VISIBLE);
						} else {
							timeCurrentView.setVisibility(View.INVISIBLE);
						}
						timeVisible = !timeVisible;
					}
				}
			}
	);

	/**
	 * Copies the service position into the seek bar and the elapsed-time label, then reposts
	 * itself 1000 ms later for as long as the service reports playing. A position of -1 means none
	 * is known, and the label then shows 0:00. The updates stop once onStop nulls progressBar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// update the progress
			if (audioService != null) {
				if (progressBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						progressBar.setProgress(pos);
						setCurrentTime(
								TimeFormatter.format(pos));
					} else {
						progressBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(
								progressRunnable,
								1000L);
					}
				}
			}
		}
	};

	/**
	 * Dialog id for the metadata result dialog built in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Dialog id for the progress dialog. Preparing it in onPrepareDialog is what starts the
	 * metadata fetch for pendingItem.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It differs
	 * from the permission request codes 1 to 3 used for storage.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Builds share text as the title, then any of artist, album and year in parentheses, then the
	 * URI when the item reports a shareable one. For example, title "Intro", album "Live", year
	 * "2001" and no artist give "Intro (Live, 2001)". An item without a title uses its URI, or an
	 * empty string. The result is always formatted through the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;

			} else {
				text = item.uri;
				// Both branches end with the URI or an empty string, so the format argument is
				// never null.
				if (text == null || text.length() <= 0) {
					text = "";
				} else {
					text = item.uri;
				}
			}
		}

		return getString(
				R.string.listening_to,
				text);
	}

	/**
	 * Runs a ringtone action once storage write permission is held. Without the permission, either
	 * a rationale dialog leads to the request or the request is made directly. The type is used as
	 * the request code, so onRequestPermissionsResult can route the answer. With the permission
	 * already granted, the ringtone is set at once and the pending pair is cleared.
	 */
	private void requestRingtonePermission(int type, int position)
	{
		pendingPermissionRequest = type;
		pendingPermissionTarget = position;
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(
									DialogInterface dialog, int which)
							{
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Reads the field rather than the parameter because the click
									// arrives later. The field still holds the same type unless a
									// negative answer or a cancel has cleared it.
									ActivityCompat.requestPermissions(
											Audio396114.this,
											new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE
											},
											pendingPermissionRequest);
									 break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingPermissionTarget = -1;
									break;
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionRequest = -1;
								pendingPermissionTarget = -1;
							}
						};
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						listener,
						cancelListener);
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] {
							Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						type);
			}
		} else {
			// Types 1, 2 and 3 map to the ringtone, notification and alarm types of
			// RingtoneManager, matching the context menu group ids.
			switch (type) {
			case 1:
				setRingtoneOf(
						position,
						RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneOf(
						position,
						RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneOf(
						position,
						RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTarget = -1;
		}
	}

	/**
	 * Asks for confirmation, then opens the system screen where this package can be allowed to
	 * modify system settings. On return, onActivityResult checks canWriteSettings and continues
	 * with requestRingtonePermission using the stored type and position. Any negative answer or
	 * cancel clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingPermissionRequest = type;
		pendingPermissionTarget = position;
		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(
							DialogInterface dialog, int which)
					{
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							// The package URI selects this application's own entry on the settings
							// screen.
							intent.setData(Uri.parse("package:com.mivorio.dev608382.app846836"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionTarget = -1;
							break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionTarget = -1;
					}
				};
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				listener,
				cancelListener);
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the position
	 * holds an item, that the item is not a live stream, and, for the ringtone type only, that the
	 * device has telephony. Each failure shows its own toast and stops. On success the track, the
	 * playlist folder and the type go to SetRingtoneService.
	 */
	private void setRingtoneOf(int position, int type)
	{
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(position)) {
					track = playlist.getItem(position);
				}
				if (track != null) {
					if (track.trackType.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra(
							"com.mivorio.dev608382.app846836.SetRingtoneService.AUDIO_ITEM",
							track);
					intent.putExtra(
							"com.mivorio.dev608382.app846836.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra(
							"com.mivorio.dev608382.app846836.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(intent);
					return;
				}
				Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE hides
	 * the ringtone option and blocks setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Asks the playlist manager to load the saved playlist JSON, passing maxAge in milliseconds.
	 * The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver. The
	 * second answer leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent(
				"com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.action.LOAD",
				null,
				this,
				Audio396114_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME",
				"Audio396114_playlist.json");
		intent.putExtra(
				"com.mivorio.dev608382.app846836.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio396114_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Reads the parent activity class names from the activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the shared static checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return (parentChecker.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Handles only the return from the write-settings screen. If writing is now allowed and a type
	 * and position are pending, the ringtone flow continues, and it may still ask for storage
	 * permission. Otherwise the pending pair is cleared. Every result is still passed to super.
	 */
	@Override
	protected void onActivityResult(
			int requestCode,
			int resultCode,
			Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 &&
						pendingPermissionTarget != -1) {
					requestRingtonePermission(
							pendingPermissionRequest,
							pendingPermissionTarget);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTarget = -1;
			}
		}
		super.onActivityResult(
				requestCode,
				resultCode,
				data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control-bar buttons. Play hands the activity's playlist to the service and
	 * starts it at the playlist's current index, or at index 0 when there is no playlist. Prev and
	 * next go to the service only when it plays this playlist. Otherwise they just move the local
	 * cursor and redraw the rows, so a later Play starts from there.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null) {
			switch (v.getId()) {
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					// play it
					int trackIndex;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					} else {
						trackIndex = 0;
					}
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					intent.putExtra(
							"com.mivorio.dev608382.app846836.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra(
							"com.mivorio.dev608382.app846836.extra.PLAYER_TYPE",
							0);
					startService(intent);
					sendAnalyticsEvent();
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					// tell the service to go to the previous track
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// set the playlist going to the previous track
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					// tell the service to go to the next track
					Intent intent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// set the playlist going to the next track
					playlist.moveToNext(
							Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with the
			// new state.
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;

			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
			// with a toast at each step.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeat =
						getRepeatMode();
				switch (repeat) {
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
				break;
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(
			int position)
	{
		if (position >= 0) {
			playTrack(position);
			sendAnalyticsEvent();
		}
	}

	/**
	 * Every item added here uses the row position as its item id and an action code as its group
	 * id, which onContextItemSelected switches on. Group 6 (track info) is added only for a
	 * non-null item, and group 1 (ringtone) only on a device with telephony. TrackCacheMenu then
	 * adds further items, given whether a service exists and whether this row is the current track
	 * of the playing playlist.
	 */
	@Override
	public void onCreateItemContextMenu(
			ContextMenu menu,
			int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(
						6,
						position,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			TrackCacheMenu.addItems(menu, position, item, audioService != null,
					isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position), audioCacheService);
		}
	}

	/**
	 * Reads the row position from the item id and the action from the group id. Groups 16, 17 and
	 * 18 pause, stop and rewind only the service's current track of this same playlist. Groups 19
	 * and 11 to 13 manage cache downloads, 1 to 3 set sounds, 4 shares, 6 shows info, and 14 and
	 * 15 play. A case that breaks out still returns true at the end; only unknown groups, or an
	 * item without a position, go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setContinuePlayback(false);
						Intent intent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setContinuePlayback(false);
						Intent intent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			// Rewinds a row. For the service's current track, the service seeks to 0 and the
			// stored cache progress is reset. For any other row, only the stored progress for its
			// URI is reset, and only when the cache service is bound. The rows are redrawn so
			// their progress display follows.
			case 18:
				if (audioService != null && playlist != null) {
					boolean needUpdate = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setContinuePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(index),
									0);
						}
						needUpdate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUri(index),
								0);
						needUpdate = true;
					}
					if (needUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Deletes the track's download, directly on the bound cache service or, when it is
			// unbound, through a DELETE intent that starts the cache service with the track URI.
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(
									track.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev608382.app846836.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev608382.app846836.extra.FROM_URI",
									track.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			// Setting a sound first needs permission to modify system settings, which
			// canWriteSettings reports as always given below Android M. Only after that comes the
			// storage permission step.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
					return true;
				}
				break;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
					return true;
				}
				break;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
					return true;
				}
				break;

			case 4:
				Intent intent = null;
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							String message = buildNowPlayingText(track);
							// A message of length zero falls back to naming the app in the
							// listening_to text.
							if (message.length() == 0) {
								message = getString(
										R.string.listening_to,
										AppNameHelper.getName(
												this,
												appNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;

			// Only stores the item and shows the progress dialog. The fetch itself starts in
			// onPrepareDialog, which also runs when the dialog is restored after recreation.
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						pendingItem = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(index);
				sendAnalyticsEvent();
				return true;

			// Downloads the track and plays it when the download finishes. The PendingIntent
			// passed to the cache service holds a play request for this index with the playlist
			// id, the manager action prefix, the title, and a nested PendingIntent that reloads
			// the saved playlist. Each PendingIntent gets a new request code from IdGenerator,
			// because PendingIntent matching ignores extras, and a reused code could hand back an
			// earlier intent with old extras.
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
						int requestCode = IdGenerator.nextId();
						Playlist list = playlist;
						String title = track.title;
						Intent resultIntent = new Intent(
								"com.mivorio.dev608382.app846836.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						resultIntent.putExtra(
								"com.mivorio.dev608382.app846836.extra.TRACK_INDEX",
								index);
						resultIntent.putExtra(
								"com.mivorio.dev608382.app846836.extra.PLAYER_TYPE",
								0);
						if (list != null) {
							resultIntent.putExtra(
									"com.mivorio.dev608382.app846836.extra.PLAYLIST_ID",
									list.playlistId);
						}
						resultIntent.putExtra(
								"com.mivorio.dev608382.app846836.extra.PLAYLIST_MANAGER_PREFIX",
								Audio396114_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							resultIntent.putExtra(
									"com.mivorio.dev608382.app846836.extra.TITLE",
									title);
						}
						Intent loadIntent =
								Audio396114_PlaylistManager.createLoadIntent(
										this,
										"Audio396114_playlist.json");
						resultIntent.putExtra(
								"com.mivorio.dev608382.app846836.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this,
										IdGenerator.nextId(),
										loadIntent,
										0));
						PendingIntent pending = PendingIntent.getService(
								this,
								requestCode,
								resultIntent,
								0);
						// With the cache service bound, the download is requested on it directly.
						// Otherwise the same request is sent as a DOWNLOAD intent that carries the
						// autoplay flag and the intent.
						if (pending != null) {
							if (audioCacheService != null) {
								audioCacheService.download(
										track.uri,
										false,
										true,
										pending);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev608382.app846836.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.mivorio.dev608382.app846836.extra.FROM_URI",
										track.uri);
								downloadIntent.putExtra(
										"com.mivorio.dev608382.app846836.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"com.mivorio.dev608382.app846836.extra.AUTOPLAY_INTENT",
										pending);
								startService(downloadIntent);
							}
							sendAnalyticsEvent();
							return true;
						}
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			// Queues a download without autoplay, only for downloadable tracks that are not live
			// streams, the same condition as group 11.
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(track.uri);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev608382.app846836.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.mivorio.dev608382.app846836.extra.FROM_URI",
									track.uri);
							downloadIntent.putExtra(
									"com.mivorio.dev608382.app846836.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
						return true;
					}
				}
				break;

			// Cancelling needs the bound cache service. There is no intent fallback here, unlike
			// groups 11, 12 and 19.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
						return true;
					}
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
	 * Inflates the optional control bar, wires its buttons, sets up the list, restores the saved
	 * fields and reads AutoPlayTrack. It then gets the playlist: directly from resources, by a
	 * load request, or by waiting for the playlist manager already at work.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio396114_activity_title);

		// see if there is a play/pause/stop bar
		ViewStub stub = findViewById(
				R.id.music_controls);
		// Layouts without the music_controls stub skip the control bar. Inflating with NO_ID keeps
		// the id of the inflated layout's own root.
		if (stub != null) {
			stub.setLayoutResource(
					R.layout.music_controls);
			stub.setInflatedId(
					View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null) {
				stub.setVisibility(
						View.GONE);
			}
		}

		// The buttons are looked up only when still null. updatePlayPauseButtons repeats the same
		// lazy lookup.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);

		// changes in content do not change the layout size
		// of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppNameHelper.getNameId(this);
		}

		// Records whether a metadata fetch was interrupted, so the playlist load below asks for
		// max age 0, as it does while the dialog is showing.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString(
					"LastBad7Html");
			pendingItem = savedInstanceState.getParcelable(
					"GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts the last status line back in the title view right away, before any service
				// broadcast arrives.
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(
					"AutoPlayTrack",
					-1);
		}

		pendingRefresh = false;

		// When the playlist manager is idle, an expandable playlist is loaded from its saved file.
		// A fixed playlist is built straight from the resource arrays. While the manager is
		// working, the result arrives by broadcast instead (on a fresh start, from a load queued
		// behind the job).
		if (!Audio396114_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasExpandableTracks(
					this,
					R.array.Audio396114_track_types,
					R.array.Audio396114_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Asks for a maximum age of 0 while track info is showing or being fetched, and
				// 86400000 ms (24 hours) otherwise.
				loadPlaylist(
						(showingTrackInfo ||
								gettingTrackInfo ? 0 : 86400000L));
			} else {
				// A fixed playlist is built synchronously from four parallel resource arrays,
				// using the saved shuffle and repeat modes and the class name as playlist id.
				// refreshAdapter attaches it to the list at once.
				Playlist.PlaylistExpander builder =
						new Playlist.PlaylistExpander(this);

				builder.name = "Audio396114/playlist_846836_608382_396114";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(
						this,
						R.array.Audio396114_track_files,
						R.array.Audio396114_track_titles,
						R.array.Audio396114_track_descriptions,
						R.array.Audio396114_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.playlistId = getClass().getName();
				playlist = tracksBuilder.build();

				refreshAdapter();
			}
		} else {
			// After a restore, playlistExpandable and refreshNeeded come from the saved bundle, so
			// they are recomputed only on a fresh start, where an expandable list is also loaded,
			// queued behind the manager's job.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.hasExpandableTracks(
								this,
								R.array.Audio396114_track_types,
								R.array.Audio396114_track_files);
				refreshNeeded = playlistExpandable;
				if (playlistExpandable) {
					loadPlaylist(86400000L);
				}
			}
			// While expanding, the refresh progress is requested now. If the menu item does not
			// exist yet, showRefreshing defers it through progressPending.
			if (Audio396114_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks for the tints to be derived from the toolbar theme, because no swatch color is
		// known yet.
		applyThemeColors(-1);
	}

	/**
	 * The result dialog inflates its view into trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads for the scroll offset. The progress dialog's cancel listener
	 * cancels the running task, clears the fetch state and removes the dialog, so the next
	 * showDialog builds a fresh one. That happens only when a task exists.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info,
					null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which)
								{
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(
										DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							})
					.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
			);
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Shows share as a permanent action with its icon, or removes it. Keeps the refresh item only
	 * when refreshNeeded and replays a deferred progress display onto it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareButtonEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(
							R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	/**
	 * Cancels a running metadata fetch and drops the service reference. The pending item is
	 * already stored by onSaveInstanceState when the system saves state before destruction.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Sets the mode on the local list, shuffling it and redrawing the rows for SHUFFLE. It then
	 * sets the mode on the service's list and reshuffles that list only when hasSameOrder reports
	 * a different order from the local one. SEQUENTIAL only changes the mode, without reordering.
	 * The mode name is stored under PLAYLIST_MODE with a synchronous commit.
	 */
	private void setShuffleMode(
			Playlist.ShuffleMode mode,
			String message)
	{
		Playlist list = null;

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		if (audioService != null) {
			list = audioService.getPlaylist();
		}

		if (list != null) {
			list.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!list.hasSameOrder(playlist)) {
						list.shuffle();
					}
				} else {
					list.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// save it
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"PLAYLIST_MODE",
						mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as the default. Enum valueOf never returns null and
	 * throws IllegalArgumentException for an unknown name, so the fallbacks to the playlist, the
	 * service or SEQUENTIAL are reached only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Applies the mode to the service and the local list, retints the indicator, stores
	 * REPEAT_MODE synchronously and shows the message when it is non-empty.
	 */
	private void setRepeatMode(
			Playlist.RepeatMode mode,
			String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// save it
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						"REPEAT_MODE",
						mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Mirrors getShuffleMode: REPEAT_MODE defaults to OFF, and the fallbacks apply only without a
	 * preferences object.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Dismissing by
	 * back or touching outside reaches the cancel listener instead.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Share prefers the service's now-playing text when a track is loaded and that text is not the
	 * no_track string, then adds the current item's shareable URI. Without a loaded track, the
	 * local current item is described, and if nothing is left the app name is used. The repeat
	 * items act only when a playlist exists, and otherwise fall through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case R.id.share:
			String message = "";
			if (audioService != null && audioService.isTrackLoaded()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					message = getString(
							R.string.listening_to,
							title);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.hasShareableUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (message.length() == 0) {
				message = getString(
						R.string.listening_to,
						AppNameHelper.getName(
								this,
								appNameId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			return true;

		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(serviceIntent);
			}
			return true;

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

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						null);
				return true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						null);
				return true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.OFF,
						null);
				return true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(
					this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			return true;

		// The scroll position and state are saved first, then the whole playlist is expanded again
		// from the resource arrays.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			sendAnalyticsEvent();
			return true;
		}
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	/**
	 * Empty or null messages are dropped, which lets the menu paths pass null to setShuffleMode
	 * and setRepeatMode to change modes silently.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(
						this,
						"",
						Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shows pause and hides play only while playing this activity's playlist. Playback of another
	 * playlist shows the play button.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playing) {
			if (!isPlayingCurrentPlaylist()) {
				playing = false;
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Saves the list scroll position and playback state each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// save the scroll position and the playback state
		savePlaybackState();

		pausedForRetain = false;
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml. A null URL therefore gives
	 * false, and the live-stream path shows empty metadata instead of fetching.
	 */
	private boolean isNewBadHtml(String url)
	{
		boolean isNew = false;

		if (url != null && !url.equals(lastBadHtml)) {
			isNew = true;
		}

		return isNew;
	}

	/**
	 * For the result dialog, fills each section from the trackInfo fields and hides the sections
	 * that are empty. For the progress dialog, starts the fetch that fits the pending item:
	 * MetadataFetchTask for a live stream, AssetMetadataTask on an asset file descriptor, or
	 * StreamMetadataTask on any other URI. Results come back through listener objects built with
	 * this activity and the item.
	 */
	@Override
	protected void onPrepareDialog(
			int id,
			Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView;
					View lineView;
					View headingView;

					textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = trackInfoTitle;
						if (title == null || title.length() <= 0) {
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so that it runs after the new description
								// text has been laid out. Scrolling at once could be clamped to
								// the old content height.
								scrollView.post(
										new Runnable() {
											@Override
											public void run() {
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										}
								);
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.trackType.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						MetadataFetchTask metadataFetchTask =
								new MetadataFetchTask(
										new MetadataListener(this, item));
						pendingTask = metadataFetchTask;
						metadataFetchTask.execute(item.uri);
					} else {
						showTrackInfo(item, TrackMetadata.none());
					}
				} else {
					pendingItem = item;
					// retrieve the info
					TrackInfoCallback resultListener =
							new TrackInfoCallbackImpl(this, item);

					if (item.isAsset()) {
						AssetMetadataTask assetMetadataTask =
								new AssetMetadataTask(resultListener);
						pendingTask = assetMetadataTask;
						try {
							String path = item.uri;
							// Asset paths are relative to the playlist folder when one is set, so
							// "a.mp3" in folder "x" opens "x/a.mp3". The list is null while it
							// still loads after recreation.
							if (playlist != null && playlist.folder != null &&
									!"".equals(playlist.folder)) {
								path =
										playlist.folder + "/" + path;
							}
							assetMetadataTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(
										new TrackInfoFallbackRunnable(this, item)
								);
							}
						}
					} else {
						StreamMetadataTask streamMetadataTask =
								new StreamMetadataTask(resultListener);
						pendingTask = streamMetadataTask;
						streamMetadataTask.execute(
								item.uri);
					}
				}
			} else {
				// A progress dialog with no pending item, for example one restored without an
				// item, posts the failure runnable so the dialog does not stay open.
				if (handler != null) {
					handler.post(
							new TrackInfoFailureRunnable(this)
					);
				}
			}
			break;
		}
	}

	/**
	 * Ticks the submenu entry that matches the current shuffle mode and repeat mode each time the
	 * menu is about to open.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int modeItem = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					modeItem =
							R.id.shuffle_mode_off;
				}
				item = submenu.findItem(modeItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode =
						getRepeatMode();
				int modeItem = R.id.repeat_mode_off;
				switch (mode) {
				case OFF:
					modeItem = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					modeItem = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					modeItem = R.id.repeat_mode_all;
					break;
				}
				item = submenu.findItem(modeItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the ringtone types used as request codes. A grant sets the chosen sound on
	 * the stored row. The pending pair is cleared afterwards whatever the answer, including for
	 * codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOf(
						pendingPermissionTarget,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOf(
						pendingPermissionTarget,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOf(
						pendingPermissionTarget,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(
					requestCode,
					permissions,
					grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTarget = -1;
	}

	/**
	 * When the screen comes back, an expandable playlist is refreshed according to the manager's
	 * stored status. EXPANDED starts a new expansion, and SAVED loads the saved file with a
	 * 24-hour max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus status = Audio396114_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Called just before recreation for a configuration change, so pausedForRetain marks that case
	 * until the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		pausedForRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here must match those read in onCreate. The scroll offset is read from the
	 * dialog only while it is showing; otherwise the key is not written and onCreate falls back to
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with the START action and player type 0 unless it is already
	 * bound or a bind is pending, and binds the cache service unless it is connected. It registers
	 * the service, ringtone and playlist manager receivers with the local broadcast manager, so
	 * only broadcasts from this process arrive. The controls are then redrawn, and they show the
	 * idle state while the service is still null.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// get the stream type
		streamType = PodcastPreferences.getStreamType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent(
					"com.mivorio.dev608382.app846836.audio.action.START",
					null,
					this,
					AudioService.class);
			startIntent.putExtra(
					"com.mivorio.dev608382.app846836.extra.PLAYER_TYPE",
					0);
			bindService(
					startIntent,
					playbackConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.mivorio.dev608382.app846836.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filters = new IntentFilter(
					"com.mivorio.dev608382.app846836.broadcast.STATE_CHANGED");
			filters.addAction(
					"com.mivorio.dev608382.app846836.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filters.addAction(
					"com.mivorio.dev608382.app846836.broadcast.POSITION_CHANGED");
			filters.addAction(
					"com.mivorio.dev608382.app846836.broadcast.TRACK_CHANGED");
			filters.addAction(
					"com.mivorio.dev608382.app846836.broadcast.ERROR");
			filters.addCategory(
					Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =
					new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
						audioServiceReceiver, filters);
			}
		}

		// init the ringtone service receiver
		if (ringtoneReceiver == null) {
			IntentFilter filters = new IntentFilter(
					"com.mivorio.dev608382.app846836.SetRingtoneService.RINGTONE_SET");
			filters.addAction("com.mivorio.dev608382.app846836.SetRingtoneService.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(
						ringtoneReceiver, filters);
			}
		}

		// init the playlist manager receiver
		if (playlistReceiver == null) {
			IntentFilter filters = new IntentFilter(
					"com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filters.addAction(
					"com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filters.addAction(
					"com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filters.addAction(
					"com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filters.addAction(
					"com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(
						playlistReceiver, filters);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the cache sync, unbinds both services, unregisters the three receivers and drops the cached
	 * views, so the next use looks them up again. It also collapses the refresh progress.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable) {
			if (!Audio396114_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// free up the sound service
		if (serviceBound || serviceBindRequested) {
			// A binding still pending is undone too. Both flags are reset so the next onStart
			// binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// onStart bound the cache, so its binding is undone, connected or not yet.
		unbindService(cacheConnection);
		cacheServiceBound = false;
		// clear the reference
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(
					audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(
					ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(
					playlistReceiver);
			playlistReceiver = null;
		}

		// clear the references we no longer need
		trackTitleView = null;
		// With progressBar null, a queued progressRunnable does nothing. updatePlaybackUi looks
		// the bar up again.
		progressBar = null;

		hideRefreshing();
	}

	/**
	 * A background of -1 means there is no swatch, so the controls keep their background. The
	 * foreground color, -1 included, goes to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Looks up the label lazily and silently skips layouts without it.
	 */
	private void setCurrentTime(String timeString)
	{
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString)
	{
		if (timeTotalView == null) {
			timeTotalView = findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeString);
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), the player state name and
	 * the current track index in the activity's own preferences. These are separate from the named
	 * file used by getPrefs. refreshAdapter scrolls back to listIndex.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null) {
			int index =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void sendAnalyticsEvent()
	{
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Lowercases "Audio" and appends the suffix, giving "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts only the three RingtoneManager types passed by setRingtoneOf and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getRingtoneTypeName(int type)
	{
		int nameId = 0;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	/**
	 * Before Android M there is no separate write-settings grant, so this returns true there.
	 */
	private boolean canWriteSettings()
	{
		boolean can = true;

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}

		return can;
	}

	/**
	 * Gives the manager a playlist built with this screen's name, modes and id but no addTracks
	 * call. It then asks the manager to expand the four resource arrays and save the result to the
	 * JSON file. Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
	 * calls hideRefreshing.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent;
		serviceIntent = new Intent(
				"com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio396114_PlaylistManager.class);

		Playlist.PlaylistExpander builder =
				new Playlist.PlaylistExpander(this);
		builder.name = "Audio396114/playlist_846836_608382_396114";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		// The intent carries only resource ids and a file name, so the playlist itself reaches the
		// manager through this static setter, and the setter must be called before startService.
		Audio396114_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra(
				"com.mivorio.dev608382.app846836.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio396114_track_files);
		serviceIntent.putExtra(
				"com.mivorio.dev608382.app846836.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio396114_track_titles);
		serviceIntent.putExtra(
				"com.mivorio.dev608382.app846836.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio396114_track_descriptions);
		serviceIntent.putExtra(
				"com.mivorio.dev608382.app846836.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio396114_track_types);
		serviceIntent.putExtra(
				"com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME",
				"Audio396114_playlist.json");
		serviceIntent.putExtra(
				"com.mivorio.dev608382.app846836.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(serviceIntent);

		showRefreshing();
	}

	/**
	 * Also clears progressPending, so that a later menu rebuild does not show progress again.
	 */
	private void hideRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * If the menu item does not exist yet, progressPending is set so that onCreateOptionsMenu can
	 * expand it later.
	 */
	private void showRefreshing() {
		boolean defer = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			defer = false;
		}
		progressPending = defer;
	}

	/**
	 * With a service playing this playlist, enables the seek bar, sets its range, position and
	 * time labels from the service, starts the one-second updates while playing and installs the
	 * seek listener. Otherwise the controls are reset to zero, no_track and the play button, and
	 * the rows are redrawn to clear their state icons.
	 */
	private void updatePlaybackUi()
	{
		progressBar = findViewById(R.id.seekbar);

		if (progressBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				progressBar.setEnabled(true);
				// show the time
				if (audioService.isTrackLoaded()) {
					progressBar.setMax(
							audioService.getDuration());
					// The title is taken from the service only when no status text is shown or it
					// reads no_track, or when the view reference was dropped. Error text or
					// broadcast text stays in place otherwise.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// init the current position
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						progressBar.setProgress(pos);
						setCurrentTime(
								TimeFormatter.format(pos));
					} else {
						progressBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// init the total time
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(
								TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// while playing, update the progress every second
					if (audioService.isPlaying()) {
						progressBar.postDelayed(
								progressRunnable,
								1000L);
					}
				} else {
					progressBar.setProgress(0);
				}
				progressBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(
									SeekBar seekBar,
									int progress,
									boolean fromUser)
							{
								// Only user drags act. They seek the service only while it plays
								// this playlist, but the label follows the thumb whenever a
								// service exists.
								if (fromUser) {
									if (audioService != null) {
										if (isPlayingCurrentPlaylist()) {
											audioService.seekTo(progress);
										}
										setCurrentTime(
												TimeFormatter.format(progress));
									}
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar)
							{

							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar)
							{

							}
						});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				// clear all icons
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and isSamePlaylist matches the
	 * service's list. Most UI updates in this class depend on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isPlayingCurrentPlaylist = false;

		if (audioService != null && playlist != null) {
			isPlayingCurrentPlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return isPlayingCurrentPlaylist;
	}

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	private void stopTimeBlink() {
		if (timeBlinker != null && timeCurrentView != null) {
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts the seek bar and the elapsed time back to zero, looking the bar up again if onStop
	 * dropped it.
	 */
	private void resetProgress() {
		if (progressBar == null) {
			progressBar = findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Retints both indicators from the stored modes, after a playlist arrives or the service
	 * connects.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * False when the cache service is unbound or the name is null or empty. Otherwise it checks
	 * that the file exists at the service's path. CacheSyncTask calls this from its background
	 * thread.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * OFF shows the repeat icon with the secondary tint. ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the repeat icon, both with the primary tint. Any other value is tinted secondary
	 * and returns early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				color = secondaryTint;
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_one_black_24dp));
				color = primaryTint;
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
				color = primaryTint;
				break;

			default:
				imageView.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(
						secondaryTint,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(
					color,
					PorterDuff.Mode.SRC_IN);
		}
	}

	private int rotation = -1;

	/**
	 * Hands a newly loaded list to the service while keeping the service's current track. If the
	 * service's list differs but is the same playlist, the index is recovered: the service's own
	 * index is kept while its item matches the playing item; otherwise the item is searched in the
	 * new list, first by identity, then by URI. For example, a playing item found at index 5 of
	 * the new list makes 5 the current index. A service list belonging to another playlist returns
	 * early and is left untouched.
	 */
	private void syncServicePlaylist(Playlist list)
	{
		if (audioService != null && list != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(list)) {
						return;
					}
					// make sure the track index is the same
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem trackItem =
								audioService.getCurrentItem();
						if (trackItem != null) {
							trackIndex = list.indexOf(trackItem);
							if (trackIndex == -1) {
								trackIndex =
										list.indexOfUri(trackItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (list.isValidIndex(trackIndex)) {
						list.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's playback state into the list before the service receives
				// it, so rows reflect playing or paused.
				list.playerState = audioService.getState();
			}

			audioService.setPlaylist(list);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Moves the local cursor to the index, takes the row item from the adapter (so an adapter must
	 * be attached) and asks the service to play that index of the activity's list. Without an item
	 * or a service, only the cursor moves. When the service is not bound yet, it is bound with the
	 * same intent, and the connection callback redraws the controls.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem trackItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			trackItem = adapter.getItem(index);
		}

		if (trackItem != null && audioService != null) {
			// make sure the service uses the latest playlist
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setContinuePlayback(false);

			// play it
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra(
					"com.mivorio.dev608382.app846836.extra.TRACK_INDEX",
					index);
			startService(intent);

			// clear the title
			trackTitleView = null;

			// get the UI ready to display progress
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(
						intent,
						playbackConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * PLAYLIST_LOADED adopts the manager's list, applies the stored modes, syncs it into the
	 * service, refreshes the adapter and saves it. PLAYLIST_NOT_LOADED starts an expansion.
	 * PLAYLIST_EXPANDED does the same as a load without saving, because expandPlaylist already
	 * asked the manager to save, and hides the progress. Of the error statuses, only
	 * ERROR_EXPANDING hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// see if the service is running something from this playlist
				boolean wasPlayingThisPlaylist =
						!(audioService == null ||
								(audioService.getPlaylist() != null &&
										!audioService.getPlaylist().isSamePlaylist(playlist)));

				// get the loaded playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist =
						Audio396114_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// if the service is active, keep its position within the current
					// track
					syncServicePlaylist(playlist);

					// refresh the adapter and the shuffle and repeat indicators
					refreshAdapter();
					updateModeIndicators();

					// save the playlist
					savePlaylist();

					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}

			} else if ("com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// expand the playlist
				expandPlaylist();

			} else if ("com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// see if the service is running something from this playlist
				boolean wasPlayingThisPlaylist =
						!(audioService == null ||
								(audioService.getPlaylist() != null &&
										!audioService.getPlaylist().isSamePlaylist(playlist)));

				// get the loaded playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio396114_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// if the service is active, keep its position within the current
					// track
					syncServicePlaylist(playlist);

					// refresh the adapter and the shuffle and repeat indicators
					refreshAdapter();
					updateModeIndicators();

					if (wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// hide the refresh progress
				hideRefreshing();

			} else if ("com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra(
						"com.mivorio.dev608382.app846836.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Enum valueOf throws IllegalArgumentException for a status name outside
					// PlaylistStatus.
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						hideRefreshing();
						break;
					}
				}
			}
		}
	}

	/**
	 * SHUFFLE keeps the button's current drawable and only applies the primary tint. SEQUENTIAL
	 * resets the icon and uses the secondary tint, so shuffle on reads as the brighter indicator.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button =
				findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color = primaryTint;

			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				color = secondaryTint;
				break;

			case SHUFFLE:
				break;

			default:
				button.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(
						secondaryTint,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(
					color,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this activity's playlist. State changes
	 * update the buttons, the blink and the title, and then redraw the rows so their state icons
	 * follow. Position broadcasts move the seek bar. Now-playing text replaces the title, and
	 * error broadcasts show their message in the title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// make sure the item is in our playlist
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev608382.app846836.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra(
							"com.mivorio.dev608382.app846836.extra.STATE");
					intent.getIntExtra(
							"com.mivorio.dev608382.app846836.extra.PLAYER_TYPE",
							0);
					AudioService.PlaybackState state =
							AudioService.PlaybackState.valueOf(stateString);

					switch (state) {
					// Preparing already shows the pause button and zeroes the progress before any
					// audio plays.
					case Preparing:
						// prepare the controls
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// reflect the update
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// On stop, a real track title is blanked, but no_track is left as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.mivorio.dev608382.app846836.broadcast.POSITION_CHANGED".equals(action)) {
					if (progressBar != null) {
						int position = intent.getIntExtra(
								"com.mivorio.dev608382.app846836.extra.SEEK_POSITION", 0);
						progressBar.setProgress(position);
						setCurrentTime(
								TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev608382.app846836.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra(
							"com.mivorio.dev608382.app846836.extra.NOW_PLAYING_TEXT");
					// Empty now-playing text shows no_track. Non-empty text while the service is
					// stopped blanks the title instead, unless no_track is already showing.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText =
								getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getState()
									== AudioService.PlaybackState.Stopped) {
								if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
									nowPlayingText = "";
								}
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev608382.app846836.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev608382.app846836.broadcast.ERROR".equals(action)) {
					// get the message to display
					String errorMessage = intent.getStringExtra(
							"com.mivorio.dev608382.app846836.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}

			}

		}
	}

	/**
	 * statusText is updated even when no view is found, so the text is still saved and restored
	 * with the instance.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev608382.app846836.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev608382.app846836.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Creates the PlaylistAdapter the first time, with this activity as context and as both
	 * listeners, and afterwards only swaps its playlist. It scrolls to the saved listIndex. It
	 * then consumes a pending autoplay or refresh, but plays only when the service is stopped, or
	 * paused on another playlist, so an active track of this playlist is not interrupted.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio396114));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// scroll to the saved position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// see if we were waiting for the adapter before playing
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean wasPlayingThisPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !wasPlayingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingRefresh = false;

			} else if (pendingRefresh) {
				boolean wasPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !wasPlayingThisPlaylist)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity
	 * preferences used by savePlaybackState.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev608382.app846836.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Clears the fetch state at once and posts the UI work through the main-thread handler, so
	 * callers on other threads are allowed. With metadata, the title gets two line breaks and the
	 * song title, for example "Radio", a blank line, then "Tune". The stream section lists online
	 * status, listeners, peak, maximum and bitrate, one per line. Artist, album and year are
	 * emptied, so their sections are hidden.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata info)	{

		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// fill in the info and display the dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// An empty result is recognised by reference against TrackMetadata.none(). Then
					// only the item's title is shown, with a blank status section.
					if (info == null || info == TrackMetadata.none()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String separator = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle += separator;
							trackInfoTitle += separator;
							trackInfoTitle += info.getSongTitle();
						}

						trackInfoShoutcast =
								getString(
										(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						trackInfoShoutcast += separator;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						trackInfoShoutcast += separator;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
						trackInfoShoutcast += separator;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
						trackInfoShoutcast += separator;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Drops the finished fetch, so that a state save neither keeps nor restarts it.
	 */
	void dismissFetchState() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * The track-info fields are filled: dialog 2 shows them from the top, as for showTrackInfo; a
	 * saved offset applies only after recreation.
	 */
	void populateTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * With -1, the primary tint is the foreground color that fits the toolbar theme's background;
	 * if no toolbar theme is set, the previous tint is kept. The secondary tint is derived from
	 * that background and the primary tint, or equals the primary tint without a theme. The
	 * indicators start with the secondary tint until the update methods apply their mode colors.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int backgroundColor = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
				color = ThemeUtils.getForegroundColor(backgroundColor);

				primaryTint = color;
			}
		} else {
			primaryTint = color;
		}

		// The secondary tint starts as the primary one, so without a toolbar theme the indicators
		// look the same in both modes.
		secondaryTint = primaryTint;
		int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int backgroundColor = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
			secondaryTint = ThemeUtils.getSecondaryColor(backgroundColor, primaryTint);
		}

		ImageView view = findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(
					primaryTint,
					PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(
					primaryTint,
					PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryTint);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryTint);
		}

		view = findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(
					primaryTint,
					PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(
					primaryTint,
					PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(
					secondaryTint,
					PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(
					secondaryTint,
					PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryTint);
		}
	}

	/**
	 * Passes the activity's playlist to the manager through the static setter and asks it to save
	 * the playlist to the JSON file. The result arrives as PLAYLIST_SAVED, or as ERROR with
	 * ERROR_SAVING.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev608382.app846836.Audio396114.PlaylistManager.action.SAVE",
				null,
				this,
				Audio396114_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev608382.app846836.PlaylistManager.extra.FILENAME",
				"Audio396114_playlist.json");
		Audio396114_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Set by the cache connection and cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Walks every track of the activity's playlist in the background and reconciles the cache
	 * service's entries with the files on disk and with the playback service's state. It returns
	 * whether any entry changed. onPostExecute then redraws the rows, unless the task was
	 * cancelled.
	 */
	final class CacheSyncTask
			extends AsyncTask
	{
		Audio396114 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			AudioItem track;
			boolean reloaded = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean allowCache = NetworkState.isAvailable();
				boolean allowDownloads = NetworkState.isDownloadAllowed();
				AudioItem currentTrackItem;
				int trackIndex;

				// With a playback service present, the walk also requeues QUEUED downloads when
				// downloads are allowed. It resets PLAYING or STREAMING statuses left on tracks
				// that are not playing to STOPPED, and marks the current track as STREAMING,
				// PLAYING or PAUSED.
				if (activity.audioService != null) {
					boolean playlistMatches =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (playlistMatches) {
						currentTrackItem =
								activity.audioService.getCurrentItem();
					} else {
						// AudioItem.empty() gives isSameTrack a non-null item to compare against
						// when the service plays another playlist.
						currentTrackItem = AudioItem.empty();
					}

					int trackCount = activity.playlist.getTrackCount();
					// The loop checks isCancelled on each step, so a cancel from onStop ends the
					// walk early.
					for (trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						track = activity.playlist.getItem(trackIndex);
						if (track != null) {
							String fromUri = track.uri;
							boolean isCurrent =
									track.isSameTrack(currentTrackItem);
							if (activity.audioCacheService.hasEntry(fromUri)) {
								CacheItem item = activity.audioCacheService.getItem(fromUri);
								// An entry flagged as downloaded loses the flag when caching is
								// not allowed or its file is gone.
								if (item.downloaded) {
									// make sure the file is still there
									if (!(allowCache && activity.cacheFileExists(item.fileName))) {
										activity.audioCacheService.setDownloaded(
												fromUri,
												false);
										reloaded = true;
									}

								} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
									// make sure the file is there
									if (allowCache && activity.cacheFileExists(item.fileName)) {
										activity.audioCacheService.setDownloaded(fromUri, true);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									reloaded = true;
								}

								CacheItem.CacheStatus status = item.status;
								if (allowDownloads && status == CacheItem.CacheStatus.QUEUED) {
									if (track.isDownloadable() && !track.trackType.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(track.uri);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING ||
										status == CacheItem.CacheStatus.STREAMING) &&
										(!playlistMatches || !isCurrent)) {
									// reset any incorrectly playing or streaming status
									activity.audioCacheService.setStatus(
											fromUri,
											CacheItem.CacheStatus.STOPPED);
									reloaded = true;
								}
							}

							// sync the status indicators
							if (playlistMatches && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(
												fromUri,
												CacheItem.CacheStatus.STREAMING);
									} else {
										activity.audioCacheService.setStatus(
												fromUri,
												CacheItem.CacheStatus.PLAYING);
									}
									reloaded = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(
											fromUri,
											CacheItem.CacheStatus.PAUSED);
									reloaded = true;
								}
							}
						}
					}

				} else {
					int trackCount = activity.playlist.getTrackCount();
					for (trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						track = activity.playlist.getItem(trackIndex);
						if (track != null) {
							String fromUri = track.uri;
							if (activity.audioCacheService.hasEntry(fromUri)) {
								CacheItem item = activity.audioCacheService.getItem(fromUri);
								if (item.downloaded) {
									// make sure the file is still there
									if (!(allowCache && activity.cacheFileExists(item.fileName))) {
										activity.audioCacheService.setDownloaded(
												fromUri,
												false);
										reloaded = true;
									}

								} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
									// make sure the file is there
									if (allowCache && activity.cacheFileExists(item.fileName)) {
										activity.audioCacheService.setDownloaded(fromUri, true);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									reloaded = true;
								}
							}
						}
					}
				}

			}

			return new Boolean(reloaded);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean reloaded = (Boolean) result;
			// A cancelled task must not touch the list. The AsyncTask contract already skips
			// onPostExecute after a cancel, and the check repeats that condition.
			if (!isCancelled() && reloaded && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{

		}

	}

}
