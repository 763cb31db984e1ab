package com.mivorio.dev608382.app846836;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

/**
 * Playback from a screen: a tapped track plays on AudioService, and the screen's controls act on
 * the service.
 */
public class ScreenPlaybackTest extends ScreenTestBase {
    @Override
    Class<? extends MivorioActivity> screenClass() {
        return Audio396104.class;
    }

    @Test
    public void tappingTrackPlaysItAndControlsActOnTheService() {
        start();
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        run();
        assertTrue(audioService.isPlaying());
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("0:01", text(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        run();
        assertTrue(audioService.isPaused());
        screen.findViewById(R.id.play).performClick();
        run();
        assertTrue(audioService.isPlaying());
        screen.findViewById(R.id.next).performClick();
        run();
        assertEquals(1, audioService.getPlaylist().getCurrentIndex());
        screen.findViewById(R.id.prev).performClick();
        run();
        assertEquals(0, audioService.getPlaylist().getCurrentIndex());
        assertEquals("Chime", text(R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(audioService.isStopped());
    }
}
