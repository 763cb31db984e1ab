package com.mivorio.dev608382.app846836;

final class Audio396110$18 implements Runnable {
    final Audio396110 owner;
    final AudioItem val$thisItem;

    Audio396110$18(Audio396110 audio, AudioItem audioitem) {
        owner = audio;
        val$thisItem = audioitem;
    }

    @Override
    public final void run() {
        // Shows the info dialog with only the item's title and description; all other fields are
        // cleared.
        owner.removeDialog(3);
        owner.dismissFetchState();
        owner.trackInfoTitle = val$thisItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$thisItem.description;
        owner.populateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
