package com.mivorio.dev608382.app846836;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import com.google.android.gms.ads.InterstitialAd;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Audio396114 does each job of a screen (ScreenJobsTest) on the list its manager expands from
 * the playlist entry of its arrays. The entry's host is reached through an HTTP proxy setting
 * that points at a server on 127.0.0.1, which serves the M3U list.
 */
public class Audio396114Test extends ScreenJobsTest {
    private HttpServer server;
    private String episodes = "1.mp3\n2.mp3\n";
    /** While set, a request for the list is held until it counts down. */
    private volatile CountDownLatch hold;
    private volatile CountDownLatch listAsked = new CountDownLatch(1);

    public Audio396114Test() {
        super(Audio396114.class, "Audio Podcasts",
                Arrays.asList("Episode 1", "Episode 2", "Noon", "Chime", "Example Radio"), 2,
                "http://audio.example.com/music/noon.mp3", 4, true);
    }

    @Before
    public void startPlaylistHost() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/podcast/episodes.m3u", exchange -> {
            listAsked.countDown();
            if (hold != null) {
                try {
                    hold.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = episodes.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopPlaylistHost() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinnerUntilTheManagerReports() {
        start();
        episodes = "1.mp3\n2.mp3\n3.mp3\n";
        Menu menu = optionsMenu();
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        run();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Episode 3", "Noon", "Chime", "Example Radio"),
                rowTitles());
    }

    @Test
    public void aRefreshInProgressKeepsItsSpinnerAcrossRecreation() throws Exception {
        start();
        hold = new CountDownLatch(1);
        listAsked = new CountDownLatch(1);
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.refresh));
        Intent expand = shadowOf(app).getNextStartedService();
        IntentService expander = createManager(expand);
        Thread manager = new Thread(() -> handle(expander, expand));
        manager.start();
        listAsked.await(10, TimeUnit.SECONDS);
        controller.recreate();
        screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        hold.countDown();
        manager.join(10000);
        run();
        assertFalse(optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void anInterstitialShownOnItsReturnPausesPlaybackUntilClosed() {
        InterstitialAd.fillLoadsForTest = true;
        try {
            start();
            tapRow(2);
            controller.pause().stop();
            controller.restart().resume();
            run();
            assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
            ((AdMobInterstitial) AdHelper.interstitial).interstitialAd.closeForTest();
            run();
            assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        } finally {
            InterstitialAd.fillLoadsForTest = false;
        }
    }
}
