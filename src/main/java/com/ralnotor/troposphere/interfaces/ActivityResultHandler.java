package com.ralnotor.troposphere.interfaces;

import android.content.Intent;

/**
 * Gets the activity results of the request code it was registered for.
 */
public interface ActivityResultHandler {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
