/*
 * Handles the track info result for one AudioItem: it removes the progress dialog, clears the
 * fetch state, fills the owner's track info fields and shows the track info dialog. Title and
 * description always come from the item. Artist, album and year come from trackInfo, or are set to
 * empty strings when it is null.
 */
package com.mivorio.dev608382.app846836;

final class TrackInfoCallbackImpl
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(Audio396114.DIALOG_GETTING_TRACK_INFO);
        owner.dismissFetchState();
        owner.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are all set before populateTrackInfo and showDialog, so the dialog shows this
        // item's values.
        owner.populateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio396114.DIALOG_TRACK_INFO);
    }

    TrackInfoCallbackImpl(Audio396114 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final Audio396114 owner;
    final AudioItem item;
}
