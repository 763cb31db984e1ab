package com.mivorio.dev608382.app846836;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks a live stream's host for its SHOUTcast status line (7.html on the stream's host and port)
 * and parses it. On the main thread it then calls onError with the stream's uri when the page was
 * bad, and always one onResult: the status, or TrackMetadata.none() after a failure. A cancelled
 * task calls its listener no more.
 */
class MetadataFetchTask extends MetadataTask<String, TrackMetadata> {

    interface ResultListener {
        void onResult(TrackMetadata metadata);

        /**
         * code -1: the host serves no status page; -3: the page is no status line (both mean
         * the uri is not worth asking again); -2: the host could not be reached or read.
         */
        void onError(String uri, int code);
    }

    private final ResultListener listener;
    private String uri;
    private int error;

    MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // The host sends its status page, not the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -1;
                return null;
            }
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            TrackMetadata metadata = parse(scanner.hasNext() ? scanner.next() : "");
            scanner.close();
            if (metadata == null) {
                error = -3;
            }
            return metadata;
        } catch (IOException e) {
            error = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The page's text is "currentlisteners,streamstatus,peaklisteners,maxlisteners,
     * uniquelisteners,bitrate,songtitle"; the song title may hold commas. Null when it isn't.
     */
    static TrackMetadata parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (error != 0) {
            listener.onError(uri, error);
        }
        listener.onResult(metadata != null ? metadata : TrackMetadata.none());
    }
}
