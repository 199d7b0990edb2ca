package com.ralnotor.troposphere.interfaces;

/**
 * A view that shows a progress indicator while its content loads.
 */
public interface LoadingIndicator {
    void showIndicator();

    void hideIndicator();
}
