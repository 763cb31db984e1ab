/*
 * Supplies the Audio396106 screen with what differs for this playlist. The static
 * Audio396110_PlaylistManager gives it status, loading, saving and the current playlist. The
 * screen also gets its private file names and key, its track resource arrays, and its title and
 * row layout. The four factory methods at the end return this playlist's own listener, callback
 * and runnables, each bound to this screen and, where one is passed, to the item.
 */
package com.mivorio.dev608382.app846836;

import android.content.Intent;

/**
 * Audio screen for the Audio396110 playlist: the Audio396106 screen with its own playlist manager,
 * track arrays, title, row layout, files and track-info callback classes.
 */
public class Audio396110 extends Audio396106 {
    @Override
    protected Class<?> managerClass() {
        return Audio396110_PlaylistManager.class;
    }

    @Override
    protected String managerPrefix() {
        // This manager names its prefix method getKeyPrefix, where Audio396107's uses
        // getActionPrefix.
        return Audio396110_PlaylistManager.getKeyPrefix();
    }

    @Override
    protected PlaylistStatus managerStatus() {
        // Status is read through readStatus with this screen as the context.
        return Audio396110_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio396110_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio396110_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerSaving() {
        return Audio396110_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio396110_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        // The manager holds the current playlist statically, so the value set here is what
        // getManagerPlaylist returns afterwards.
        Audio396110_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audio396110_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected String playlistFileName() {
        return "Audio396110_playlist.json";
    }

    @Override
    protected String cacheFileName() {
        return "Audio396110_cache.dat";
    }

    @Override
    protected String playlistKey() {
        return "Audio396110/playlist_846836_608382_396110";
    }

    @Override
    protected int trackFilesRes() {
        return R.array.Audio396110_track_files;
    }

    @Override
    protected int trackTitlesRes() {
        return R.array.Audio396110_track_titles;
    }

    @Override
    protected int trackDescriptionsRes() {
        return R.array.Audio396110_track_descriptions;
    }

    /**
     * The entries of this array are the codes that AudioItem.TrackType.fromCode turns into types;
     * an unknown code makes it throw IllegalArgumentException.
     */
    @Override
    protected int trackTypesRes() {
        return R.array.Audio396110_track_types;
    }

    @Override
    protected int titleRes() {
        return R.string.Audio396110_activity_title;
    }

    @Override
    protected int rowLayoutRes() {
        return R.layout.audio_list_row_audio396110;
    }

    /**
     * A new listener is made for each item, so each fetch reports back with the item it was
     * started for.
     */
    @Override
    protected MetadataFetchTask.ResultListener newMetadataListener(AudioItem item) {
        return new Audio396110TrackInfoResultListener(this, item);
    }

    @Override
    protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio396110TrackInfoLoadedCallback(this, item);
    }

    /**
     * The fallback shows the item's title and description with no other fields; the failure
     * runnable below only shows a toast.
     */
    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Audio396110TrackInfoEmptyRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoFailure() {
        return new Audio396110TrackInfoErrorRunnable(this);
    }
}
