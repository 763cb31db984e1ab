package com.mivorio.dev608382.app846836;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class Audio396104Test extends ScreenTestBase {
    @Override
    Class<? extends MivorioActivity> screenClass() {
        return Audio396104.class;
    }

    @Test
    public void opensWithItsTitleAndTrackList() {
        start();
        assertEquals("Audio Tracks", screen.getTitle().toString());
        assertEquals(Arrays.asList("Chime", "Evening", "Example Radio"), rowTitles());
    }
}
