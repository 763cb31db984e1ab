package com.mivorio.dev608382.app846836;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's stored playback preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** STREAM unless another kind has been stored. */
    public static StreamType getStreamType(Context context) {
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("STREAM_TYPE", StreamType.STREAM.name()));
    }
}
