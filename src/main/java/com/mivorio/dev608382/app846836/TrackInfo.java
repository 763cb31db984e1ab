package com.mivorio.dev608382.app846836;

/**
 * The tags of a file: artist, album and year, each null when the file has none.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
