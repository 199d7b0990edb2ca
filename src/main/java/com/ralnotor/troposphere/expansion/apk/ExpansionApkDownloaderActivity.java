package com.ralnotor.troposphere.expansion.apk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.ExpansionDownloader;

import java.io.File;

/**
 * Gets the app's APK expansion file ("main.*.obb" in the obb folder) before the app starts. A file
 * already there is checked off the UI thread by ExpansionFileCheckTask; a missing one
 * is fetched by Play's expansion downloader, which needs the licence check to allow it. One line
 * tells the state, one button goes on.
 */
public class ExpansionApkDownloaderActivity extends Activity implements ExpansionDownloader.Client {

    TextView status;
    Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        button = new Button(this);
        layout.addView(status);
        layout.addView(button);
        setContentView(layout);
        start();
    }

    void start() {
        button.setVisibility(View.GONE);
        File obbDir = getObbDir();
        File[] files = obbDir == null ? null : obbDir.listFiles((dir, name) -> name.startsWith("main.") && name.endsWith(".obb"));
        if (files != null && files.length > 0) {
            status.setText("Checking the downloaded content...");
            new ExpansionFileCheckTask(this, files[0]).execute();
        } else {
            status.setText("Downloading the content...");
            ExpansionDownloader.start(this, this);
        }
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        setState(newState);
    }

    /**
     * A failed download shows why and offers another try.
     */
    void setState(int newState) {
        status.setText(newState == ExpansionDownloader.STATE_FAILED_UNLICENSED
                ? "This copy of the app is not licensed to download its content." : "The download failed.");
        button.setText("Retry");
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new RetryClickListener(this));
    }

    void onRetryClick(View view) {
        start();
    }
}
