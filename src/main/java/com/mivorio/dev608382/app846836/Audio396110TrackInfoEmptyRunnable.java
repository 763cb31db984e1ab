/*
 * Shows the track-info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast left blank.
 */
package com.mivorio.dev608382.app846836;

final class Audio396110TrackInfoEmptyRunnable implements Runnable {
    final Audio396110 owner;
    final AudioItem item;

    Audio396110TrackInfoEmptyRunnable(Audio396110 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the fetch state cleared before dialog 2 is shown.
        owner.removeDialog(3);
        owner.dismissFetchState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
