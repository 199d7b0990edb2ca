/*
 * Sends the button's click to the check task: a sound file opens the app, a damaged one is deleted
 * and fetched again.
 */
package com.ralnotor.troposphere.expansion.apk;

import android.view.View;

public final class ContinueOrRetryClickListener implements View.OnClickListener {
    public final ExpansionFileCheckTask task;

    public ContinueOrRetryClickListener(ExpansionFileCheckTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(View view) {
        this.task.onContinueOrRetryClick(view);
    }
}
