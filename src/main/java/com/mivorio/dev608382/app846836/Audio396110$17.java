package com.mivorio.dev608382.app846836;

final class Audio396110$17 implements TrackInfoCallback {
    final Audio396110 owner;
    final AudioItem val$thisItem;

    Audio396110$17(Audio396110 audio, AudioItem audioitem) {
        owner = audio;
        val$thisItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.dismissFetchState();
        owner.trackInfoTitle = val$thisItem.title;
        // With no track info, artist, album and year stay empty.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$thisItem.description;
        // The fields are filled before the dialog is shown.
        owner.populateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
