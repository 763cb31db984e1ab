package com.mivorio.dev608382.app846836;

import android.view.Menu;

/**
 * The track context menu's cache and playback actions, shared by the screens. Each group is added
 * under the conditions the screens' onContextItemSelected checks for it: 11 download and play and
 * 12 download for a downloadable track that is not a live stream and not cached or on its way, 13
 * cancel while queued or downloading, 14 play (15 for a downloaded track), 16 pause and 17 stop
 * for the current track of the list the player plays, 18 back to the start for that track or,
 * with the cache bound, any track, 19 delete for a downloaded track.
 */
final class TrackCacheMenu {
    private TrackCacheMenu() {
    }

    static void addItems(Menu menu, int position, AudioItem item, boolean playerBound, boolean current,
            AudioCacheService cacheService) {
        boolean downloaded = false;
        boolean downloading = false;
        if (cacheService != null && item != null) {
            CacheItem.CacheStatus status = cacheService.getItem(item.uri).status;
            downloaded = cacheService.isDownloaded(item.uri);
            downloading = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
        }
        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream() && !downloaded && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (downloaded) {
            menu.add(15, position, 0, R.string.audio_context_menu_play_downloaded);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (current || (playerBound && cacheService != null)) {
            menu.add(18, position, 0, R.string.audio_context_menu_back_to_start);
        }
        if (downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }
}
