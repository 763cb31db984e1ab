package com.mivorio.dev608382.app846836;

/**
 * What AudioCacheService offers its clients; StatusListener hears each status change of its map.
 */
public interface AudioCacheControl {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
