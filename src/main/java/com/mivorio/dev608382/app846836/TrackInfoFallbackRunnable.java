/*
 * Shows the track info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast left empty. This behaves like TrackInfoCallbackImpl when it is given a null
 * trackInfo.
 */
package com.mivorio.dev608382.app846836;

final class TrackInfoFallbackRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(Audio396114.DIALOG_GETTING_TRACK_INFO);
        owner.dismissFetchState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio396114.DIALOG_TRACK_INFO);
    }

    TrackInfoFallbackRunnable(Audio396114 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final Audio396114 owner;
    final AudioItem item;
}
