/*
 * Drives SetRingtoneService's worker method straight from the test for an asset, a remote file and
 * a live stream. A provider registered under the media store's authority gives each copied track a
 * content URI, and a local HTTP server supplies the remote file's bytes. A receiver on the local
 * broadcast manager records the short name of each result action, so the last assertion checks
 * both the outcome and the order of the four calls. The server is stopped in finally, so a failed
 * assertion does not leave its port open.
 */
package com.mivorio.dev608382.app846836;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The screens' ringtone, notification-sound and alarm-sound actions, for an asset, a remote file
 * served on 127.0.0.1 and a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix for the service's extras and result actions; the receiver cuts exactly this many
     * characters, so the ERROR action is recorded as "ERROR".
     */
    private static final String P = "com.mivorio.dev608382.app846836.SetRingtoneService.";

    /**
     * Filled by the receiver on the main thread, in the order the broadcasts arrive; the test
     * compares its toString.
     */
    private final List<String> results = new ArrayList<String>();

    /**
     * Builds the same intent each time, with an empty folder, creates a new service instance and
     * runs onHandleIntent on the test thread. Idling the main looper afterwards delivers the local
     * broadcasts the call posted, so results is current when set returns.
     */
    private void set(AudioItem item, int type) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stands in for the device's media store: it files each copied track and calls it audio. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Counts inserts so each one gets its own id: the first insert returns uri/1, the next
         * uri/2, and so on.
         */
        private int count;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++count);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as audio/mpeg, whatever was inserted there.
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void eachActionSetsItsDefaultSoundAndLiveStreamsFail() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registered under MediaStore.AUTHORITY, so media store URIs used by the service resolve
        // to this provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent's categories must all be in the filter, so adding DEFAULT lets broadcasts that
        // carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        // Port 0 asks the system for a free port; the real one is read back from getAddress to
        // build the URI.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request, whatever its path, gets the same short body with an exact
            // Content-Length.
            byte[] body = "ID3 tone".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";
            AudioItem tone = new AudioItem("Tone", "", uri, AudioItem.TrackType.REMOTE_FILE);
            set(new AudioItem("Chime", "", "chime.wav", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
            set(tone, RingtoneManager.TYPE_NOTIFICATION);
            set(tone, RingtoneManager.TYPE_ALARM);
            // The three successful calls must have left a default URI for each of the three sound
            // types.
            for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                    RingtoneManager.TYPE_ALARM}) {
                assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, type));
            }
            set(new AudioItem("Radio", "", uri, AudioItem.TrackType.LIVE_STREAM), RingtoneManager.TYPE_RINGTONE);
            // One RINGTONE_SET for the asset and one for each remote call, then ERROR for the live
            // stream, in call order.
            assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET, ERROR]", results.toString());
        } finally {
            // A delay of 0 closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
