package com.mivorio.dev608382.app846836;

final class Audio396110$16 implements MetadataFetchTask.ResultListener {
    final Audio396110 owner;
    final AudioItem val$thisItem;

    Audio396110$16(Audio396110 audio, AudioItem audioitem) {
        owner = audio;
        val$thisItem = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata) {
        owner.showTrackInfo(val$thisItem, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
