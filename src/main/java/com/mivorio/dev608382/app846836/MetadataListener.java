package com.mivorio.dev608382.app846836;

/**
 * Forwards fetched metadata for one item to its owner.
 */
final class MetadataListener implements MetadataFetchTask.ResultListener
{
    final AudioItem item;

    MetadataListener(Audio396114 audio396114, AudioItem audioitem)
    {
        owner = audio396114;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -1 and -3 keep the message in lastBadHtml. Code -2 and all other codes are
        // ignored.
        switch(i)
        {
        case -2:
        default:
            return;

        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            break;
        }
    }

    final Audio396114 owner;
}
