package com.quatator.apiclouds.videoplayer.callback;

import com.quatator.apiclouds.videoplayer.superplayer.ui.view.PointSeekBar;

/**
 * What SuperPlayerView tells its owner about playback and about taps on its controls. All calls
 * come on the main thread.
 */
public interface SuperPlayerPlayCallback {

    /** The source is loaded and its duration known. */
    void onPlayerPrepared();

    /** Playback started or resumed. */
    void onPlayBegin();

    /** The player is loading: the source is being prepared or playback waits for data. */
    void onPlayLoading();

    /** Loading is over. */
    void onPlayLoadingEnd();

    /**
     * About once a second while playing.
     *
     * @param playDuration  position in seconds
     * @param videoDuration duration in seconds (0 when unknown, as for a live stream)
     * @param rate          playback speed
     */
    void onPlayProgress(long playDuration, long videoDuration, float rate);

    /** Playback paused. */
    void onPlayPause();

    /** The player failed: code is the player's error code, reason says what went wrong. */
    void onPlayError(int code, String reason);

    /** A mark on the seek bar was tapped. */
    void onSeekBarPointClick(PointSeekBar.PointParams pointParams);

    /** The 选集 (episodes) control was tapped. */
    void onClickAnthology();

    /** The video itself was tapped. */
    void onSingleTapScreen();

    /** The 投屏 (cast to screen) control was tapped. */
    void onClickTouping();

    /** The previous-video control was tapped. */
    void onClickPre();

    /** The next-video control was tapped. */
    void onClickNext();

    /** Playback stalled in the middle for want of data. */
    void onNetworkSlow();

    /** Playback reached the end. */
    void onPlayCompleted();

    /** The 笔记 (notes) control was tapped. */
    void onClickNotes();

    /** The 笔记2 control was tapped. */
    void onClickNotes2();

    /** The 笔记3 control was tapped. */
    void onClickNotes3();
}
