package com.mivorio.dev608382.app846836;

/**
 * Forwards fetched metadata to the owner's track-info display.
 */
final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	final   Audio396104   owner;
	final	AudioItem		item;

	TrackInfoResultListener(Audio396104 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String uri, int error) {
		// Only errors -3 and -1 keep the stream's uri on the owner; other errors are dropped.
		if (error == -3 || error == -1) {
			this.owner.lastBadHtml = uri;
		}
	}
}
