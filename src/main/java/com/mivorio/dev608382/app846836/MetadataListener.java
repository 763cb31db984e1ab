/*
 * Receives metadata fetch results for one AudioItem and passes them on to its owner. A successful
 * result goes to the owner's showTrackInfo along with the item, and some error codes record the
 * failing uri in the owner's lastBadHtml.
 */
package com.mivorio.dev608382.app846836;

final class MetadataListener implements MetadataFetchTask.ResultListener
{
    final AudioItem item;

    MetadataListener(Audio396114 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Codes -1 and -3 keep the uri in lastBadHtml. Code -2 and all other codes are
        // ignored.
        switch(code)
        {
        case -2:
        default:
            return;

        case -3: 
        case -1: 
            owner.lastBadHtml = uri;
            break;
        }
    }

    final Audio396114 owner;
}
