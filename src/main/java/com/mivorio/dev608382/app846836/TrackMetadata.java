package com.mivorio.dev608382.app846836;

/**
 * A live stream's SHOUTcast status, as its 7.html status line gives it: stream status, current,
 * unique, peak and maximum listeners, bitrate and the song now playing. none() is the one shared
 * "no data" value, which the screens recognise by reference.
 */
class TrackMetadata {
    private static final TrackMetadata NONE = new TrackMetadata();

    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    static TrackMetadata none() {
        return NONE;
    }

    /** Never null: the screens test its length directly. */
    String getSongTitle() {
        return songTitle;
    }
}
