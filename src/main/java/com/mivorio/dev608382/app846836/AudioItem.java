package com.mivorio.dev608382.app846836;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The screens keep it in a Bundle and send it in intents.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track, written in a screen's track-types array by its code. A playlist entry
     * is an M3U list at its uri; the manager expands it into one remote file per listed uri.
     */
    public enum TrackType {
        ASSET("asset"),
        REMOTE_FILE("file"),
        LIVE_STREAM("stream"),
        PLAYLIST("playlist");

        final String code;

        TrackType(String code) {
            this.code = code;
        }

        /**
         * Throws IllegalArgumentException for a code that names no type.
         */
        static TrackType fromCode(String code) {
            for (TrackType type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + code);
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String description;
    /**
     * The asset name under the playlist's folder, or the remote file's or the stream's URL.
     */
    public String uri;
    public TrackType trackType;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", null);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Only a remote file can be cached; a live stream never ends.
     */
    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE_FILE;
    }

    /**
     * An asset's uri means nothing outside the app; a remote file's or a stream's can be shared.
     */
    public boolean hasShareableUri() {
        return !isAsset() && !TextUtils.isEmpty(uri);
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    /**
     * Null-safe: two nulls are the same track, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(trackType == null ? null : trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            String type = in.readString();
            item.trackType = type == null ? null : TrackType.valueOf(type);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
