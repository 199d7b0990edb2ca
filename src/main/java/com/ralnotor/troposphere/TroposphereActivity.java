/*
 * Config loading starts on its own thread in onCreate; when it is ready, firstJump moves to the
 * main thread, builds the NavigationManager, posts "app.launch" and opens the first page. Other
 * classes plug into the activity through setters: back handlers, the drawer toggle, and result
 * handlers keyed by request code. Back presses go to the first of these that applies: a
 * full-screen video, a modal handler, a modal page, the page handler, and finally the default.
 * Lifecycle changes are broadcast as NotificationCenter messages.
 */
package com.ralnotor.troposphere;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;

import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActivityResultHandler;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.VideoClient;

import org.jsonmap.JSONObject;

/**
 * The app's one activity. It loads the signed config off the UI thread, then builds the navigation
 * (controllers, layout manager) and jumps to the config's first page.
 */
public class TroposphereActivity extends AppCompatActivity {
    /**
     * Shared main-looper handler that background threads use to reach the UI thread, as firstJump
     * does here and CacheRequest.deliver does.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());

    private NavigationManager navigationManager;
    private BackHandler backHandler;
    private BackHandler modalBackHandler;
    private ActionBarDrawerToggle drawerToggle;
    private boolean prestitialAllowed = true;
    /**
     * Set only when the activity stops without finishing, so onStart can tell a return from the
     * background apart from the first start.
     */
    private boolean stopped;
    /**
     * Keyed by request code; registering the same code again replaces the earlier handler.
     */
    private final SparseArray<ActivityResultHandler> activityResultHandlers = new SparseArray<>();
    private FrameLayout videoView;
    private WebChromeClient.CustomViewCallback videoCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.troposphere_activity);
        Environment.getInstance();
        Config.newInstance(this);
        // The config is loaded off the UI thread; navigationManager stays null until firstJump
        // runs, and the methods below check for that.
        new Thread(Config::init).start();
    }

    /**
     * Called by Config once the config is decoded, on the thread that loaded it.
     */
    public void firstJump() {
        // Posting moves this work off the loading thread onto the main thread; if the activity was
        // closed in the meantime, the work is dropped.
        handler.post(() -> {
            if (isFinishing()) {
                return;
            }
            navigationManager = new NavigationManager(this);
            navigationManager.initLayoutManager();
            Intent intent = getIntent();
            // The launch extras (campaign codes such as "cc") travel with the message.
            JSONObject extra = Utils.bundleToJson(intent.getExtras() == null ? new Bundle() : intent.getExtras());
            // Besides the extras, the payload carries deep_link_url (null when the intent has no
            // data URI) and from_push (false when that extra is absent).
            NotificationCenter.postNotification("app.launch", extra.put(
                    "deep_link_url", intent.getData() == null ? null : intent.getData().toString()).put(
                    "from_push", intent.getBooleanExtra("from_push", false)));
            navigationManager.handleUrl(Config.getURL("first_jump_url"));
        });
    }

    public void setBackHandler(BackHandler backHandler) {
        this.backHandler = backHandler;
    }

    public void setModalBackHandler(BackHandler modalBackHandler) {
        this.modalBackHandler = modalBackHandler;
    }

    public void setDrawerToggle(ActionBarDrawerToggle drawerToggle) {
        this.drawerToggle = drawerToggle;
    }

    public void setPrestitialAllowed(boolean prestitialAllowed) {
        this.prestitialAllowed = prestitialAllowed;
    }

    public void addActivityResultHandler(int requestCode, ActivityResultHandler resultHandler) {
        activityResultHandlers.put(requestCode, resultHandler);
    }

    /**
     * Shows a page's full-screen video above everything until hideVideo.
     */
    public void showVideo(FrameLayout view, VideoClient client, WebChromeClient.CustomViewCallback callback) {
        // Any video already showing is removed, and its callback told, before the fields are
        // overwritten.
        hideVideo();
        videoView = view;
        videoCallback = callback;
        ((ViewGroup) findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void hideVideo() {
        if (videoView == null) {
            return;
        }
        ((ViewGroup) findViewById(android.R.id.content)).removeView(videoView);
        // With videoView null, a second call returns at the check above, so the callback is told
        // only once.
        videoView = null;
        videoCallback.onCustomViewHidden();
    }

    @Override
    public void onBackPressed() {
        // Only the first matching case handles the press, so a showing video always takes priority
        // over the handlers.
        if (videoView != null) {
            hideVideo();
        } else if (modalBackHandler != null) {
            modalBackHandler.backPressed();
        } else if (navigationManager != null && navigationManager.getLayoutManager().isModalMode()) {
            // A modal page is closed by back unless its metadata says modal_dismissable: false.
            if (navigationManager.isModalDismissable()) {
                // When the page is not dismissable, the press is consumed and nothing happens.
                navigationManager.getLayoutManager().removeModal();
            }
        } else if (backHandler != null) {
            backHandler.backPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first; if it does not handle it, the normal menu
        // handling runs.
        return (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes with no registered handler are ignored, and a handler stays registered after it is
        // used.
        ActivityResultHandler resultHandler = activityResultHandlers.get(requestCode);
        if (resultHandler != null) {
            resultHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
        // Any orientation other than landscape is reported as "portrait".
        NotificationCenter.postNotification("app.orientation_changed", "orientation",
                newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (stopped) {
            stopped = false;
            NotificationCenter.postNotification("app.launch_from_background", "from_push", false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A stop caused by finishing is not a move to the background, so it neither sets the flag
        // nor posts the message.
        if (!isFinishing()) {
            stopped = true;
            NotificationCenter.postNotification("app.exit_to_background");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recreation without finishing, such as a configuration change, does not post "app.exit".
        if (isFinishing()) {
            NotificationCenter.postNotification("app.exit");
        }
        // navigationManager is null when the activity is destroyed before firstJump ran.
        if (navigationManager != null) {
            navigationManager.release();
            if (navigationManager.getLayoutManager() != null) {
                navigationManager.getLayoutManager().release();
            }
        }
        Config.close();
    }
}
