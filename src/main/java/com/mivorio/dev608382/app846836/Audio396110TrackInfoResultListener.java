package com.mivorio.dev608382.app846836;

final class Audio396110TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final Audio396110 owner;
    final AudioItem item;

    Audio396110TrackInfoResultListener(Audio396110 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int error) {
        // Only error codes -3 and -1 keep the uri in lastBadHtml; other codes are ignored.
        if (error == -3 || error == -1) {
            owner.lastBadHtml = uri;
        }
    }
}
