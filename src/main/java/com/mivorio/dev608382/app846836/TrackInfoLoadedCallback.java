/*
 * Fills the owner's track info fields from a TrackInfo, removes dialog 3 and shows dialog 2. Title
 * and description always come from the item, and a null info leaves artist, album and year empty.
 */
package com.mivorio.dev608382.app846836;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final   Audio396104   owner;
	final AudioItem item;
	TrackInfoLoadedCallback(Audio396104 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.owner.removeDialog(3);
		this.owner.dismissFetchState();
		this.owner.trackInfoTitle = this.item.title;
		if (info != null)
		{
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.populateTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
