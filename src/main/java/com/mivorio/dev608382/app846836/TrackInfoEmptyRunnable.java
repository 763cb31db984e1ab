/*
 * Shows the track info dialog using only the item's title and description and clears the other
 * fields; before showing dialog 2 it removes dialog 3 and the fetch state.
 */
package com.mivorio.dev608382.app846836;

final class TrackInfoEmptyRunnable implements Runnable
{
	final   Audio396104   owner;
	final AudioItem item;

	TrackInfoEmptyRunnable(Audio396104 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.dismissFetchState();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.populateTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
