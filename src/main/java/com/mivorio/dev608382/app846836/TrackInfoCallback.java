package com.mivorio.dev608382.app846836;

/**
 * Receives the tags that AssetMetadataTask or StreamMetadataTask read, on the main thread; null
 * when they could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
