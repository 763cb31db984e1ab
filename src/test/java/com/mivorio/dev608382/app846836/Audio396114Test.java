/*
 * Runs every shared screen job on Audio396114's expanded list and adds three checks of its own: a
 * refresh, recovery from a load that was left unfinished, and an interstitial that pauses
 * playback.
 */
package com.mivorio.dev608382.app846836;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.Menu;

import com.google.android.gms.ads.InterstitialAd;

import java.util.Arrays;

import org.junit.Test;

/**
 * Audio396114 does each job of a screen (ScreenJobsTest) on the list its manager expands from
 * the playlist entry of its arrays (an M3U list in the app's assets).
 */
public class Audio396114Test extends ScreenJobsTest {
    public Audio396114Test() {
        // In this list, position 3 is "Noon", whose uri follows, and position 5 is "Example
        // Radio".
        super(Audio396114.class, "Audio Podcasts",
                Arrays.asList("Episode 1", "Episode 2", "Episode 3", "Noon", "Chime", "Example Radio"), 3,
                "http://audio.example.com/music/noon.mp3", 5, true);
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinnerUntilTheManagerReports() {
        start();
        Menu menu = optionsMenu();
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // The refresh item's expanded action view is the spinner; it stays open until run() lets
        // the manager finish.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        run();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(6, list().getAdapter().getItemCount());
    }

    @Test
    public void opensItsListWhenTheManagerWasLeftLoading() {
        // as a process that ended during a load leaves the manager's status
        app.getSharedPreferences(P + "Audio396114.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", "LOADING").commit();
        start();
        // Even with the stored status still LOADING, the screen shows all six rows.
        assertEquals(6, list().getAdapter().getItemCount());
    }

    @Test
    public void anInterstitialShownOnItsReturnPausesPlaybackUntilClosed() {
        InterstitialAd.fillLoadsForTest = true;
        try {
            start();
            tapRow(4);
            // Leaving and coming back to the screen is the return on which the interstitial is
            // shown.
            controller.pause().stop();
            controller.restart().resume();
            run();
            assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
            ((AdMobInterstitial) AdHelper.interstitial).interstitialAd.closeForTest();
            run();
            assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        } finally {
            // Reset in finally so that other tests don't get filled interstitials.
            InterstitialAd.fillLoadsForTest = false;
        }
    }
}
