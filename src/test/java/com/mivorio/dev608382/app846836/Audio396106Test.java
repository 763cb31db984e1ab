package com.mivorio.dev608382.app846836;

import java.util.Arrays;

/** Audio396106 does each job of a screen (ScreenJobsTest) on its fixed list. */
public class Audio396106Test extends ScreenJobsTest {
    public Audio396106Test() {
        super(Audio396106.class, "Audio Streams", Arrays.asList("Example Radio", "Jazz Radio", "Morning"),
                2, "http://audio.example.com/music/morning.mp3", 0, false);
    }
}
