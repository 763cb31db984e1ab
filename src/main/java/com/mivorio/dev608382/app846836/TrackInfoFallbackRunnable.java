package com.mivorio.dev608382.app846836;

/**
 * Does the same as TrackInfoCallbackImpl given null info, so changes to one should be mirrored in
 * the other.
 */
final class TrackInfoFallbackRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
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

    TrackInfoFallbackRunnable(Audio396114 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final Audio396114 owner;
    final AudioItem item;
}
