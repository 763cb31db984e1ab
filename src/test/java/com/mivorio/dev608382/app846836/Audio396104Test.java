package com.mivorio.dev608382.app846836;

import java.util.Arrays;

/** Audio396104 does each job of a screen (ScreenJobsTest) on its fixed list. */
public class Audio396104Test extends ScreenJobsTest {
    public Audio396104Test() {
        super(Audio396104.class, "Audio Tracks", Arrays.asList("Chime", "Evening", "Example Radio"),
                1, "http://audio.example.com/music/evening.mp3", 2, false);
    }
}
