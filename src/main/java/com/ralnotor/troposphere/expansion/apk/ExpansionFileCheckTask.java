package com.ralnotor.troposphere.expansion.apk;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Checks the expansion file off the UI thread: it must open as a zip with entries. A sound file
 * lets the app start; a damaged one is deleted and fetched again.
 */
class ExpansionFileCheckTask extends AsyncTask<Void, Void, Boolean> {
    final ExpansionApkDownloaderActivity activity;
    final File file;
    private boolean valid;

    ExpansionFileCheckTask(ExpansionApkDownloaderActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try (ZipFile zip = new ZipFile(file)) {
            return zip.size() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        valid = result;
        activity.status.setText(valid ? "The content is ready." : "The downloaded content is damaged.");
        activity.button.setText(valid ? "Continue" : "Retry");
        activity.button.setVisibility(View.VISIBLE);
        activity.button.setOnClickListener(new ContinueOrRetryClickListener(this));
    }

    void onContinueOrRetryClick(View view) {
        if (valid) {
            activity.startActivity(new Intent(activity, TroposphereActivity.class));
            activity.finish();
        } else {
            file.delete();
            activity.start();
        }
    }
}
