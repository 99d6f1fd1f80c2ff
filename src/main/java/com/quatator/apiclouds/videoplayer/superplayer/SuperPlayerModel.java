package com.quatator.apiclouds.videoplayer.superplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * What SuperPlayerView plays: multiURLs.get(playDefaultIndex), from startTime seconds.
 */
public class SuperPlayerModel {

    /** Shown over the top of the video. */
    public String title;
    /** Kept with the model; the view does not read it, its owner calls setFullScreenPlay. */
    public boolean isDirectFullScreen;
    /** A live stream has no seek bar. */
    public boolean isLivePlay;
    public List<SuperPlayerURL> multiURLs = new ArrayList<>();
    /** In seconds; 0 or less plays from the beginning. */
    public float startTime;
    public int playDefaultIndex;

    /** One source with its name. */
    public static class SuperPlayerURL {

        public String url;
        public String name;

        public SuperPlayerURL(String url, String name) {
            this.url = url;
            this.name = name;
        }
    }
}
