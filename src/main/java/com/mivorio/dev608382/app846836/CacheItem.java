package com.mivorio.dev608382.app846836;

/**
 * One entry of an AudioCacheMap: the cached file's name inside the cache directory, whether it is
 * downloaded, its status and the stored playback progress.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
