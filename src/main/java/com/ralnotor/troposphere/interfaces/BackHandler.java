package com.ralnotor.troposphere.interfaces;

/**
 * Takes the activity's back presses while it is the current back handler.
 */
public interface BackHandler {
    void backPressed();
}
