package com.quatator.apiclouds.videoplayer.superplayer;

/**
 * Definitions shared by the player classes.
 */
public class SuperPlayerDef {

    /** How the player view is shown: in its rect, or filling the host window. */
    public enum PlayerMode {
        WINDOW,
        FULLSCREEN
    }
}
