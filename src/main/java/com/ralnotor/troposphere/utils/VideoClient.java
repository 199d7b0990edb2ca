package com.ralnotor.troposphere.utils;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

public class VideoClient extends WebChromeClient implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private final View progressFix;

    private TroposphereActivity mActivity;

    private FrameLayout mCustomViewContainer;
    private VideoView mCustomVideoView;


    public VideoClient(TroposphereActivity activity) {
        super();

        mActivity = activity;

        progressFix = new ProgressBar(mActivity);
        progressFix.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
    }

    public void clear() {
        if (mCustomViewContainer != null) {
            mCustomViewContainer.setVisibility(View.GONE);
        }

        ViewGroup parent = (ViewGroup) progressFix.getParent();
        if (parent != null) {
            parent.removeView(progressFix);
        }

        if (mCustomVideoView == null) {
            return;
        }

        mCustomVideoView.setVisibility(View.GONE);
        mCustomVideoView = null;
    }

    /**
     * Allows you to get a reference to the progress bar show by Android when the view is
     * relinquished to the VideoClient. Since we don't want to show the progress bar at all, we
     * just add to a constantly invisible empty View.
     *
     * @return the progress bar for displaying video load state
     */
    @Override
    public View getVideoLoadingProgressView() {
        return progressFix;
    }

    /**
     * Notifies the class that the VideoView playback has ended.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.stop();
        mCustomViewContainer.setVisibility(View.GONE);
        onHideCustomView();
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cmsg) {
        if (Utils.isLoggingEnabled()) {
            TropoLogger.d("html_view", "console msg: %s", cmsg.message());
        }

        return super.onConsoleMessage(cmsg);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mActivity.hideVideo();
        return true;
    }

    /**
     * Notify the host application that web content is requesting permission to access the specified
     * resources. Such requests are refused and the refusal is not retained.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        callback.invoke(origin, false, false);
    }

    @Override
    public void onHideCustomView() {
        mActivity.hideVideo();
        clear();
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (!(view instanceof FrameLayout)) {
            return;
        }

        mCustomViewContainer = (FrameLayout) view;
        if (mCustomViewContainer.getFocusedChild() instanceof VideoView) {
            mCustomVideoView = (VideoView) mCustomViewContainer.getFocusedChild();
            mCustomVideoView.setOnCompletionListener(this);
            mCustomVideoView.setOnErrorListener(this);

            mCustomVideoView.start();
        }

        mActivity.showVideo(mCustomViewContainer, this, callback);
    }

}
