package com.mivorio.dev608382.app846836;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the playlist a screen hands over with Android's MediaPlayer, keeps that playlist's
 * current index and player state up to date, and reports its state to the screens through
 * LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev608382.app846836.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
    static final String BROADCAST_PAUSED = PREFIX + "broadcast.PAUSED";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";

    /**
     * The running service, for the playlist managers' static hooks. They run on the managers'
     * worker threads, so the hooks only hand the playlist on to the main thread.
     */
    private static volatile AudioService runningService;

    /** Where the next prepared track starts, in ms. It is used once, then reset to 0. */
    public int startPosition;

    /**
     * Whether a list requested by a download-then-play intent starts playing when its manager has
     * loaded it. A screen that binds or plays turns it off, so nothing starts behind its back.
     */
    private boolean continuePlayback;
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    private final BroadcastReceiver loadFailureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            if (pendingPlaylistId != null) {
                pendingPlaylistId = null;
                error(nowPlayingText);
            }
        }
    };
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText;
    private boolean trackLoaded;
    private boolean streaming;
    private int playerType;

    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** The manager passes the list it expanded; a track-less one changes nothing here. */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist list) {
        final AudioService service = runningService;
        if (service != null && list != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(list);
                }
            });
        }
    }

    /**
     * A list awaited by a download-then-play request is taken and, unless a screen has turned
     * continuePlayback off since, played. A new version of the list being played replaces it, with
     * the current track located again, first as an item and then by uri.
     */
    private void takePlaylist(Playlist list) {
        if (list.getTrackCount() == 0) {
            return;
        }
        if (list.playlistId != null && list.playlistId.equals(this.pendingPlaylistId)) {
            this.pendingPlaylistId = null;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.loadFailureReceiver);
            this.playlist = list;
            if (this.continuePlayback) {
                play(this.pendingTrackIndex);
            }
        } else if (this.playlist != null && this.playlist != list && this.playlist.isSamePlaylist(list)) {
            final AudioItem item = getCurrentItem();
            int index = list.indexOf(item);
            if (index == -1 && item != null) {
                index = list.indexOfUri(item.uri);
            }
            list.setCurrentIndex(index);
            list.playerState = this.state;
            this.playlist = list;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.loadFailureReceiver);
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            this.playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", 0);
            final int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX",
                    this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            final String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            if (playlistId != null
                    && (this.playlist == null || !playlistId.equals(this.playlist.playlistId))) {
                requestPlaylist(intent, playlistId, index);
            } else if (this.state == PlaybackState.Paused && this.playlist != null
                    && index == this.playlist.getCurrentIndex()) {
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (this.playlist != null) {
                this.playlist.moveToNext(Playlist.AdvanceType.MANUAL);
                play(this.playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (this.playlist != null) {
                this.playlist.moveToPrevious();
                play(this.playlist.getCurrentIndex());
            }
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            // Only playback paused here is reported, so an ad's close resumes nothing else.
            if (isPlaying()) {
                pause();
                final Intent paused = new Intent(BROADCAST_PAUSED);
                paused.putExtra(EXTRA_AUDIO_ITEM, getCurrentItem());
                send(paused);
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            if (isPaused() && AudioItem.areSame(item, getCurrentItem())) {
                resume();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Download-then-play with no screen to hand its list over: the list's manager is asked to load
     * it, and takePlaylist plays the track when it arrives. The title shows meanwhile.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        this.pendingPlaylistId = playlistId;
        this.pendingTrackIndex = index;
        this.continuePlayback = true;
        final String title = intent.getStringExtra(PREFIX + "extra.TITLE");
        if (title != null) {
            setNowPlayingText(title);
        }
        // The manager's failure broadcasts end the wait with an error.
        final String managerPrefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
        if (managerPrefix != null) {
            final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.loadFailureReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(this.loadFailureReceiver, filter);
        }
        final PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        try {
            if (load != null) {
                load.send();
            }
        } catch (PendingIntent.CanceledException e) {
            error(title);
        }
    }

    /**
     * Plays the list's track at index: an asset from the app's assets under the list's folder, a
     * downloaded track from the cache, any other track by its uri, from the network.
     */
    private void play(int index) {
        releasePlayer();
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        this.playlist.setCurrentIndex(index);
        final AudioItem item = this.playlist.getItem(index);
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        // A remote file that the cache service has downloaded plays from its file.
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        final String cachedPath = cache != null && cache.isDownloaded(item.uri) ? cache.getPath(item.uri) : "";
        try {
            this.streaming = !item.isAsset() && !new File(cachedPath).isFile();
            if (item.isAsset()) {
                final String folder = this.playlist.folder;
                final AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                this.player.setDataSource(this.streaming ? item.uri : cachedPath);
            }
            setState(PlaybackState.Preparing);
            this.player.prepareAsync();
        } catch (Exception e) {
            error(this.nowPlayingText);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.trackLoaded = true;
        if (this.startPosition > 0) {
            mediaPlayer.seekTo(this.startPosition);
        }
        this.startPosition = 0;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** The list moves on as its repeat mode says; with nothing to follow, playback stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (this.playlist.moveToNext(Playlist.AdvanceType.AUTOMATIC)) {
            play(this.playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        error(this.nowPlayingText);
        return true;
    }

    private void error(String title) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        final Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title));
        send(intent);
    }

    private void pause() {
        if (isPlaying()) {
            this.player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        this.player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.trackLoaded = false;
    }

    private void setState(PlaybackState newState) {
        this.state = newState;
        if (this.playlist != null) {
            this.playlist.playerState = newState;
        }
        final Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", this.playerType);
        send(intent);
    }

    private void setNowPlayingText(String text) {
        this.nowPlayingText = text;
        final Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return this.playlist != null ? this.playlist.getItem(this.playlist.getCurrentIndex()) : null;
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    /** True while the current track comes from the network rather than from a file here. */
    public boolean isStreaming() {
        return this.streaming && this.state != PlaybackState.Stopped;
    }

    public boolean isTrackLoaded() {
        return this.trackLoaded;
    }

    public String getNowPlayingText() {
        return this.nowPlayingText;
    }

    /** In ms, -1 when no track is loaded. */
    public int getDuration() {
        return this.trackLoaded ? this.player.getDuration() : -1;
    }

    /** In ms, -1 when no track is loaded. */
    public int getCurrentPosition() {
        return this.trackLoaded ? this.player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (this.trackLoaded) {
            this.player.seekTo(position);
            final Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            send(intent);
        }
    }
}
