/*
 * Receives fetched track info, stores it in the owner's track-info fields and shows dialog 2.
 */
package com.mivorio.dev608382.app846836;

final class Audio396110TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio396110 owner;
    final AudioItem item;

    Audio396110TrackInfoLoadedCallback(Audio396110 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the fetch state cleared before the owner's fields are refilled.
        owner.removeDialog(3);
        owner.dismissFetchState();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank, so the dialog looks the same as in
        // Audio396110TrackInfoEmptyRunnable apart from those fields.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are filled before the dialog is shown.
        owner.populateTrackInfo();
        // The flag is set before showDialog(2) is called.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
