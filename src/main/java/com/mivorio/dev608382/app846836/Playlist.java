package com.mivorio.dev608382.app846836;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with its current track, its play modes and the player's state.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is the user's next; AUTOMATIC is the player's move at a track's end.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * The screen's class name; together with the name it tells one logical list.
     */
    public String playlistId;
    public String name;
    /**
     * The asset subfolder of the asset tracks; null or "" for none.
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String defaultArtist;
    public String defaultImageUrl;
    public String defaultAlbum;
    public String defaultGenre;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    /**
     * True when a track of the types array is a playlist entry, which only the manager expands.
     */
    public static boolean hasExpandableTracks(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromCode(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * A list holds no state that could go wrong on its own; kept for the screens' sync routines.
     */
    public static boolean checkConsistency() {
        return true;
    }

    public int getTrackCount() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index leaves the current one as it was.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex != -1 && index == currentIndex;
    }

    /**
     * Null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first track comes after the last one.
     */
    public void moveToPrevious() {
        if (!items.isEmpty()) {
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /**
     * A manual advance always moves on, wrapping to the first track. At a track's end ONE_TRACK
     * stays, and OFF stops after the last track: false then tells that nothing follows.
     */
    public boolean moveToNext(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return false;
        }
        if (advanceType != AdvanceType.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (advanceType == AdvanceType.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Reorders the tracks in place; the current track stays current at its new index.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * The same logical list: the same id and name, whatever its tracks.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(playlistId, other.playlistId) && TextUtils.equals(name, other.name);
    }

    /**
     * The same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same logical list with the same tracks in the same order and the same current track.
     */
    public boolean isEqualTo(Object other) {
        return other instanceof Playlist && isSamePlaylist((Playlist) other) && hasSameOrder((Playlist) other)
                && currentIndex == ((Playlist) other).currentIndex;
    }

    /**
     * Builds a playlist from a screen's four parallel arrays. On the manager's worker thread it
     * can be cancelled from the main thread while it builds.
     */
    public static class PlaylistExpander {
        private enum Stage { PENDING, RUNNING, FINISHED }

        public String playlistId;
        public String name;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String defaultArtist;
        public String defaultImageUrl;
        public String defaultAlbum;
        public String defaultGenre;

        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypeCodes = new String[0];
        private volatile Stage stage = Stage.PENDING;
        private volatile boolean cancelled;
        private volatile URLConnection connection;
        /**
         * Opens the asset lists.
         */
        private Context context;

        public PlaylistExpander(Context context) {
            this.context = context.getApplicationContext();
        }

        public PlaylistExpander(Context context, String playlistId, String name) {
            this(context);
            this.playlistId = playlistId;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            this.context = context.getApplicationContext();
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypeCodes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypeCodes = trackTypeCodes;
            return this;
        }

        /**
         * Each playlist entry is read, fetched by its uri or, without a scheme, from the app's
         * assets, and becomes one track per line it lists, titled after the entry's base name and
         * numbered from 1: a remote file for a uri, an asset for a plain name. Null when
         * cancelled, or when an array is short, a type code is unknown or a list can't be read.
         */
        public Playlist build() {
            stage = Stage.RUNNING;
            try {
                Playlist playlist = new Playlist();
                playlist.playlistId = playlistId;
                playlist.name = name;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.defaultArtist = defaultArtist;
                playlist.defaultImageUrl = defaultImageUrl;
                playlist.defaultAlbum = defaultAlbum;
                playlist.defaultGenre = defaultGenre;
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromCode(trackTypeCodes[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        List<String> uris = readList(files[i]);
                        for (int n = 0; n < uris.size(); n++) {
                            playlist.items.add(new AudioItem(titles[i] + " " + (n + 1), descriptions[i], uris.get(n),
                                    hasScheme(uris.get(n)) ? AudioItem.TrackType.REMOTE_FILE : AudioItem.TrackType.ASSET));
                        }
                    } else {
                        playlist.items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                    }
                }
                return cancelled ? null : playlist;
            } catch (IOException | RuntimeException e) {
                return null;
            } finally {
                stage = Stage.FINISHED;
            }
        }

        private static boolean hasScheme(String uri) {
            return Uri.parse(uri).getScheme() != null;
        }

        /**
         * The lines of an M3U list, comments and blank lines left out. In a remote list relative
         * ones are resolved against the list's own URL; in an asset list they stay asset names.
         */
        private List<String> readList(String listUri) throws IOException {
            List<String> uris = new ArrayList<String>();
            URL url = hasScheme(listUri) ? new URL(listUri) : null;
            if (url != null) {
                connection = url.openConnection();
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    url != null ? connection.getInputStream() : context.getAssets().open(listUri), "UTF-8"))) {
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        uris.add(url != null ? new URL(url, line).toString() : line);
                    }
                }
            } finally {
                connection = null;
            }
            return uris;
        }

        /**
         * Safe from any thread: a fetch in progress is cut off, and build returns null.
         */
        public void cancel() {
            cancelled = true;
            URLConnection c = connection;
            if (c instanceof HttpURLConnection) {
                ((HttpURLConnection) c).disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return stage == Stage.PENDING;
        }

        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }
    }

    /**
     * Saves a playlist to a named file in the app's private files and loads it back. The file's
     * save time is its timestamp. The state may be set to CANCELLED from the main thread while
     * it reads or writes; the read or write then stops and ends as cancelled.
     */
    public static class PlaylistFileIo {
        public enum State { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        /**
         * The time the file was saved, in ms since the epoch.
         */
        public long fileTimestamp;
        private Playlist playlist;

        public PlaylistFileIo() {
        }

        public PlaylistFileIo(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; an unreadable one IOException.
         */
        public void load(Context context, String filename) throws IOException {
            File file = new File(context.getFilesDir(), filename);
            if (!begin(State.READING)) {
                return;
            }
            try (InputStream in = new FileInputStream(file)) {
                fileTimestamp = file.lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while (state != State.CANCELLED && (n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                if (state != State.CANCELLED) {
                    playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                    end();
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * The loaded playlist, or null when nothing was loaded.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes beside the file and then replaces it, so a cancelled or failed save leaves the
         * old file as it was. A cancelled save throws InterruptedIOException, so that it is not
         * taken for saved.
         */
        public void save(Context context, String filename) throws IOException {
            File file = new File(context.getFilesDir(), filename);
            File partial = new File(context.getFilesDir(), filename + ".part");
            try {
                if (!begin(State.WRITING)) {
                    throw new InterruptedIOException("Save cancelled");
                }
                byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                try (OutputStream out = new FileOutputStream(partial)) {
                    for (int offset = 0; offset < bytes.length && state != State.CANCELLED; offset += 4096) {
                        out.write(bytes, offset, Math.min(4096, bytes.length - offset));
                    }
                }
                if (state == State.CANCELLED) {
                    throw new InterruptedIOException("Save cancelled");
                } else if (!partial.renameTo(file)) {
                    throw new IOException("Could not replace " + file);
                } else {
                    end();
                }
            } catch (IOException | JSONException e) {
                partial.delete();
                if (state != State.CANCELLED) {
                    state = State.FAILED;
                }
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * A task cancelled before it starts does not run.
         */
        private synchronized boolean begin(State running) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = running;
            return true;
        }

        private synchronized void end() {
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("uri", item.uri).put("type", item.trackType.code).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("playlistId", playlist.playlistId).put("name", playlist.name)
                    .put("folder", playlist.folder).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.playlistId = json.optString("playlistId", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                        track.optString("uri", null), AudioItem.TrackType.fromCode(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}
