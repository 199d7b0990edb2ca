/*
 * Wraps WebView to show HTML pages inside a BaseController and connect them to native code.
 * Content enters through loadDataWithBaseURL or loadUrl, which reset the loading state.
 * onNewPicture then marks the JS engine ready once a picture arrives with progress at 100, and
 * runs the javascript: calls queued in the meantime. Page script calls back through the "Tropo"
 * interface, and link clicks pass through InternalWebViewClient to processUrl, which handles
 * troposphere commands and hands other URLs to a JumpTarget or the controller.
 * InternalWebViewClient also forwards callbacks to an optional external client and serves fonts
 * and cached resources. ScrollUpdater restores a saved scroll position after a page loads.
 */
package com.ralnotor.troposphere.views;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.DatePicker;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.interfaces.LoadingIndicator;
import com.ralnotor.troposphere.interfaces.WebViewStaticDelegate;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.VideoClient;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.html.HtmlLog;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsonmap.JSONObject;

/**
 * Html view, used to show html content.
 *
 * @see android.webkit.WebView
 */
public class HtmlView extends WebView implements WebView.PictureListener, AdContainer.AdSizeListener {
    /**
     * Milliseconds that onDetachedFromWindow waits before destroying the view when
     * setDestroyOnDetachFromWindow was called.
     */
    public static final int DESTROY_DELAY = 1000;
    /** Log tag, to enable verbose logging, please write "adb shell setprop log.tag.HtmlView VERBOSE" */
    public static final String TAG = "HtmlView";

    /**
     * True only when verbose logging is enabled for TAG and the build is not a store version. When
     * set, onNewPicture adds a log view after each completed render.
     */
    public static boolean DEBUG = (Log.isLoggable(TAG, Log.VERBOSE) && !Utils.isStoreVersion(BaseApp.getInstance()));
    /**
     * Implement this interface to get callback when html rendering completed.
     */
    public interface RenderListener {
        void renderCompleted();
    }

    /**
     * Implement this interface to make links in the HTML point to SPA pages
     */
    public interface JumpTarget {
        /**
         * Called for links processed by the view before passing them to the controller.
         *
         * @return  true if it is a jump link and jump occurred
         */
        boolean jumpToUrl(String url);
    }

    /**
     * Taken from the constructor's context, so it is never null after construction. It receives
     * every URL that processUrl does not handle itself.
     */
    private BaseController controller;
    /**
     * Set by any HTML load and by any http(s) loadUrl, and never cleared. clearView does nothing
     * until it is true.
     */
    private boolean contentLoaded;
    /**
     * True from the start of a load until the first onNewPicture. While it is true, ScrollUpdater
     * keeps postponing its scroll restore.
     */
    private boolean mViewIsLoading;
    /**
     * Set by loadUrl to whether the last URL was about:blank, and cleared by loadDataWithBaseURL.
     * It stops ScrollUpdater from restoring scroll on a blank page.
     */
    private boolean blank;
    /**
     * Set in onNewPicture once a loading picture has arrived. It stays set until a later picture
     * arrives with progress at 100, because the first picture can come before loading finishes.
     */
    private boolean callTropoReady;
    /**
     * While true, scrollBy and scrollTo are ignored, clearView posts no scroll, and the touch
     * listener consumes ACTION_MOVE.
     */
    private boolean blockScroll;
    /**
     * Mirrors the value last passed to setLayerType, so that clearView can tell when the layer
     * type is LAYER_TYPE_NONE.
     */
    private int layerType;

    /**
     * Base URL of the last HTML load. doHandleUrl passes it to Utils.realUrl together with the
     * URLs that page script sends.
     */
    private String baseUrl;

    private RenderListener mRenderListener;
    private JumpTarget jumpTarget;

    /**
     * When true, hideIndicator hides either the explicit indicator or a parent IndicatorContainer,
     * and clearView may post its scroll.
     */
    private boolean hasIndicator;

    /**
     * The client actually installed on the WebView. The overridden setWebViewClient only stores
     * the caller's client inside it.
     */
    private InternalWebViewClient mWebViewClient;

    private AdContainer adContainer;

    /**
     * A null value or "top" puts the ad space in the body's top margin. Any other value puts it in
     * the bottom padding and moves the ad to the end of the content.
     */
    private String adPosition;

    private boolean destroyOnDetachFromWindow;

    /**
     * Has open date picker dialog.
     */
    private boolean hasDatePicker;

    /**
     * Set by both destroy paths. loadUrl, loadDataWithBaseURL, clearView and pausePlayers return
     * early once it is set.
     */
    private boolean wasDestroyed;

    /**
     * List contains javascript calls, accumulated while js engine is not ready,
     * and executed once js engine is ready.
     */
    private ArrayList<String> mJsCalls;

    /**
     * Whenever this flag is false, any javascript call is queued instead of executing
     * using loadUrl
     */
    private boolean mJsEngineReady;

    /**
     * Matches a viewport meta tag with maximum-scale=1.0 only when the whole tag is on one line,
     * because checkZoomSupport tests the HTML line by line.
     */
    private Pattern maxScalePattern = Pattern
            .compile("<meta .*?viewport.*?maximum-scale=1\\.0");

    /**
     * Maps a message name to the JS callback that was registered for it. Registering the same name
     * again replaces the entry. It is a concurrent map because registerAppMessage runs on the
     * JavaScript bridge thread, while attach and detach walk the map on the UI thread.
     */
    private ConcurrentHashMap<String, AppMessageParam> appMessages = new ConcurrentHashMap<>();

    /**
     * Explicit loading indicator. When it is null, hideIndicator falls back to a parent
     * IndicatorContainer.
     */
    private LoadingIndicator indicator;

    /**
     * The static delegate is shared by all instances. Each HTML load deactivates it for this view
     * and reactivates it only when the page carries the analytics marker.
     */
    public static void setStaticDelegate(WebViewStaticDelegate staticDelegate) {
        HtmlView.staticDelegate = staticDelegate;
    }

    private static WebViewStaticDelegate staticDelegate;

    /**
     * Create html view in code. Must pass with context
     * instance of {@link com.ralnotor.troposphere.core.BaseController}
     */
    public HtmlView(Context context) {
        // Passes a null attribute set and style 0, so init applies the styleable defaults:
        // software layer, scrolling enabled and zoom controls on.
        this(context, null, 0);
    }

    /**
     * Create html view in XML layout. Must place into {@link com.ralnotor.troposphere.core.BaseController}
     */
    public HtmlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Fails with IllegalStateException when the context is not a BaseController. The controller
     * must be set before init, because init reads the activity from it.
     */
    public HtmlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (context instanceof BaseController) {
            this.controller = (BaseController) context;
        } else {
            throw new IllegalStateException("Incorrect context");
        }

        init(attrs, defStyle);
    }

    /**
     * Scans the HTML line by line and stops at the first line that contains "<body", so only the
     * head section is checked. A match disables the built-in zoom controls. Without a match, zoom
     * keeps whatever state init gave it.
     */
    private void checkZoomSupport(String st) {
        StringTokenizer tokenizer = new StringTokenizer(st, "\n");
        while (tokenizer.hasMoreTokens()) {
            String currentToken = tokenizer.nextToken();
            Matcher matcher = maxScalePattern.matcher(currentToken);

            if (matcher.find()) {
                disableZoom();
                break;
            } else if (currentToken.contains("<body")) {
                break;
            }
        }
    }

    /**
     * Execute all javascript calls accumulated while js engine was not ready
     */
    private void executeQueuedJs() {
        // A null or empty queue is a no-op.
        if (mJsCalls == null || mJsCalls.isEmpty()) {
            return;
        }

        for (String url : mJsCalls) {
            // mJsEngineReady is already true when onNewPicture calls this, so each queued URL goes
            // straight to super.loadUrl instead of being queued again.
            loadJavaScript(url);
        }

        // Setting the field to null discards the list, and queueJsCall will create a new one on
        // demand.
        mJsCalls = null;
    }

    /**
     * Reads the HtmlView styleable attributes and configures WebSettings, and it also installs the
     * touch listener, the chrome client and the internal WebViewClient.
     */
    private void init(AttributeSet attrs, int defStyle) {
        if (Utils.isDebugEnabled()) {
            setWebContentsDebuggingEnabled(Utils.isDebugEnabled());
        }

        setScrollContainer(true);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

        setFocusableInTouchMode(true);

        final WebSettings settings = getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setSavePassword(false);

        settings.setLoadWithOverviewMode(true);

        settings.setUseWideViewPort(true);

        // Exposes this object to page script as "Tropo". Only the @JavascriptInterface methods can
        // be called from the page.
        addJavascriptInterface(this, "Tropo");

        // The initial listener only handles focus. setScrollEnabled replaces it, and enabling
        // scrolling removes any touch listener.
        setOnTouchListener(HtmlViewInitTouchListener.INSTANCE);

        setWebChromeClient(new VideoClient(controller.getActivity()));

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HtmlView, defStyle, 0);

        // Uses the overridden setLayerType so that the layerType field stays in step with the real
        // layer type. Without the attribute, the layer type is software.
        setLayerType(a.getInt(R.styleable.HtmlView_layerType, LAYER_TYPE_SOFTWARE));

        if (!a.getBoolean(R.styleable.HtmlView_scroll_enabled, true)) {
            setScrollEnabled(false);
        }

        if (a.getBoolean(R.styleable.HtmlView_zoom_disabled, false)) {
            disableZoom();
        } else {
            // Built-in zoom controls are turned on only when the attribute does not disable zoom.
            // checkZoomSupport may still turn them off for each page it loads.
            settings.setBuiltInZoomControls(true);
        }

        a.recycle();

        // Calls super because the overridden setWebViewClient only records an external client.
        // This makes InternalWebViewClient the real client.
        super.setWebViewClient(mWebViewClient = new InternalWebViewClient());

        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * On a down or up event, requests focus when the view lacks it. It returns false, so the
     * WebView still handles the touch.
     */
    static boolean onInitTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && !v.hasFocus()) {
            v.requestFocus();
        }

        return false;
    }

    /**
     * Check if url is javascript:, in which case it is queued until the js engine is ready,
     * or loaded directly using super.loadUrl()
     *
     * @return  true if url was javascript:, otherwise false
     */
    private boolean loadJavaScript(String url) {
        // Only URLs that begin with "javascript:" go through here. Any other URL makes the method
        // return false, so the caller loads it normally.
        if (!url.startsWith("javascript:")) {
            return false;
        }

        // mJsEngineReady becomes false at every new page load and turns true in onNewPicture.
        // Calls made in between are kept in order in mJsCalls.
        if (!mJsEngineReady) {
            TropoLogger.v(TAG, "js engine not ready, queueing: %s", url);
            queueJsCall(url);
        } else {
            TropoLogger.v(TAG, "lU: %s", url);
            super.loadUrl(url);
        }

        return true;
    }

    /**
     * Expects yyyy-MM-dd. An empty string, null or unparseable text gives the current time, so the
     * date picker then opens on today.
     */
    private long parseDate(String date) {
        if (!TextUtils.isEmpty(date)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.getDefault());
            try {
                return dateFormat.parse(date).getTime();
            } catch (ParseException ignored) {
            }
        }

        return System.currentTimeMillis();
    }

    /**
     * Routes a page URL. track_message, share and persist commands are turned into native actions.
     * A URL containing #ShowDatePicker opens a picker, unless one is already open. Any other URL
     * goes to the JumpTarget, and then to the controller if the JumpTarget does not take it.
     */
    private void processUrl(String url) {
        if (url.startsWith("tropo://")) {
            url = "http" + url.substring(5);
        }

        if (url.startsWith("http://troposphere/track_message?")) {
            HashMap<String, String> params = Utils.parseParameters(url);
            // Both message and params are expected. The params value is URL-decoded and parsed as
            // a JSON object, which is then posted as the notification payload.
            String message = URLDecoder.decode(params.get("message"));
            String json = URLDecoder.decode(params.get("params"));
            NotificationCenter.postNotification(message, new JSONObject(json));
        } else if (url.startsWith("http://troposphere/share")) {
            HashMap<String, String> params = Utils.parseParameters(url);
            String shareUrl = params.get("url");
            // A share request without a url parameter is dropped. The title is optional and stays
            // null or empty when it is missing.
            if (TextUtils.isEmpty(shareUrl)) {
                return;
            }
            String title = params.get("title");
            if (!TextUtils.isEmpty(title)) {
                title = URLDecoder.decode(title);
            }
            NotificationCenter.postNotification(
                    "app.share",
                    "url", URLDecoder.decode(shareUrl),
                    "title", title
            );
        } else if (url.startsWith("http://troposphere/persist")) {
            HashMap<String, String> params = Utils.parseParameters(url);
            String json = URLDecoder.decode(params.get("json"));
            Environment.env.persist(json);
        } else if (url.contains("#ShowDatePicker") && !hasDatePicker) {
            HashMap<String, String> params = Utils.parseParameters(url);
            showDatePickerDialog(params.get("date"), params.get("field_id"));
        } else {
            if (jumpTarget == null || !jumpTarget.jumpToUrl(url)) {
                controller.processUrl(url);
            }
        }
    }

    /**
     * Creates the list on first use, since executeQueuedJs sets it back to null after each flush.
     */
    private void queueJsCall(String url) {
        if (mJsCalls == null) {
            mJsCalls = new ArrayList<String>();
        }

        mJsCalls.add(url);
    }

    private static String replaceUnsupportedCharacters(String st) {
        // replace the paragraph separator (U+2029) with a space

        return st.replace((char) 8233, ' ');
    }

    /**
     * Sets hasDatePicker before showing the dialog. Both the date-set listener and the dismiss
     * listener clear it again, so only one picker is open at a time.
     */
    private void showDatePickerDialog(String dateString, final String id) {
        hasDatePicker = true;
        DatePickerDialog.OnDateSetListener callback =
                new HtmlViewDateSetListener(this, id);

        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis(parseDate(dateString));
        // Calendar.MONTH is zero-based, which matches what DatePickerDialog expects, so no
        // adjustment is needed here.
        DatePickerDialog dialog = new DatePickerDialog(
                this.getContext(),
                callback,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        dialog.setOnDismissListener(new HtmlViewDismissListener(this));

        dialog.show();
    }

    /**
     * DatePicker months are zero-based, so 1 is added: a month index of 0 with day 5 is formatted
     * as "-01-05". The string goes to the page's setDate function together with the field id.
     * Through loadUrl it is queued if the JS engine is not ready.
     */
    void onDateSet(String id, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        String date = Utils.format("%4d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
        loadUrl(Utils.format("javascript:setDate('%s', '%s')", date, id));
        hasDatePicker = false;
    }

    void onDatePickerDismissed(DialogInterface dialog) {
        hasDatePicker = false;
    }

    @Override
    public void adSizeChanged(int width, final int height) {
        if (adContainer == null) {
            return;
        }
        // Converts screen pixels into CSS pixels: an ad 100 px high at scale 2.0 needs 50 px of
        // margin or padding.
        final int padding = (int) (height / getScale());

        if (adPosition == null || adPosition.equals("top")) {
            loadUrl(Utils.format(
                    "javascript: " +
                            "(function () { " +
                            "document.body.style.marginTop='%dpx';" +
                            "}())",
                    padding));
        } else {
            loadUrl(Utils.format(
                    "javascript: " +
                            "(function () { " +
                            "document.body.style.paddingBottom='%dpx';" +
                            "}())",
                    padding));

            // After a 50 ms delay, onAdSizeChanged moves the ad to the bottom of the content, once
            // the page has had a chance to apply the new padding.
            postDelayed(new HtmlViewAdSizeChangedRunnable(this, height), 50);
        }
    }

    /**
     * Puts the ad's top edge at the bottom of the scaled content minus the ad's height. With a
     * content height of 1000 at scale 1.5 and an ad 100 px high, y is 1400. It assumes that addAd
     * gave the container AbsoluteLayout parameters.
     */
    void onAdSizeChanged(int height) {
        int newpos = (int) (getContentHeight() * getScale());
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) adContainer.getLayoutParams();
        lp.y = newpos - height;
        adContainer.setLayoutParams(lp);
    }

    /**
     * Add ad container instance. The view listens to its size changes.
     */
    public void addAd(AdContainer adContainer, String adPosition) {
        // Starts at the top-left corner with full width. For a bottom position, adSizeChanged
        // later moves it through onAdSizeChanged.
        addView(adContainer, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0));
        adContainer.setAdSizeListener(this);
        this.adContainer = adContainer;
        this.adPosition = adPosition;
    }

    @Override
    public void clearView() {
        if (wasDestroyed) {
            return;
        }

        if (contentLoaded) {
            destroyDrawingCache();
            super.clearView();
            loadUrl("about:blank");

            if ((hasIndicator || layerType == View.LAYER_TYPE_NONE) && !blockScroll) {
                // The posted runnable ends in onClearView, which scrolls to y=1 rather than 0,
                // because the overridden scrollTo ignores y == 0.
                post(new HtmlViewClearViewRunnable(this));
            }
        }
    }

    void onClearView() {
        scrollTo(0, 1);
    }

    @Override
    public void destroy() {
        if (staticDelegate != null) {
            staticDelegate.webViewDeactivated(this);
        }

        super.destroy();
        NotificationCenter.removeObserver(this);
        wasDestroyed = true;
    }

    /**
     * Removes the observers at once, so that app.exit and app.exit_to_background no longer call
     * pausePlayers. The WebView itself is destroyed only after the delay, through onDestroy.
     */
    public void destroy(long delay) {
        // we don't want to receive "pause" signal when the app goes to background
        // or when it is closed when html view is destroyed
        NotificationCenter.removeObserver(this);

        postDelayed(new HtmlViewDestroyRunnable(this), delay);
    }

    /**
     * Runs from the delayed destroy. The flag is set before super.destroy, so calls arriving
     * during the teardown are ignored.
     */
    void onDestroy() {
        wasDestroyed = true;
        super.destroy();
    }

    /**
     * Turn off built-in zoom controls
     */
    public void disableZoom() {
        getSettings().setBuiltInZoomControls(false);
    }

    /**
     * Set the webview client directly, replacing the internal webview client.
     */
    public void forceWebViewClient(WebViewClient webViewClient) {
        // Calls super, bypassing the overridden setWebViewClient. This replaces
        // InternalWebViewClient completely, so forwarding, asset fonts, the cache and processUrl
        // routing all stop.
        super.setWebViewClient(webViewClient);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public BaseController getController() {
        return controller;
    }

    /**
     * Page script calls this on the JavaScript bridge thread, so the work is posted to the view's
     * own thread before processUrl runs.
     */
    @JavascriptInterface
    public void handleUrl(final String url) {
        post(new HtmlViewHandleUrlRunnable(this, url));
    }

    void doHandleUrl(String url) {
        // Passes the URL and the current baseUrl through Utils.realUrl before routing, so the
        // result depends on the last loaded page.
        processUrl(Utils.realUrl(url, baseUrl));
    }

    public void hideIndicator() {
        // Does nothing unless setHasIndicator or a non-null setIndicator was called. An explicit
        // indicator takes precedence over the parent container.
        if (hasIndicator) {
            if (indicator != null) {
                indicator.hideIndicator();

                return;
            }

            ViewGroup parent = (ViewGroup) getParent();
            if (parent instanceof IndicatorContainer) {
                ((IndicatorContainer) parent).hideIndicator();
            }
        }
    }

    /**
     * Tracks attachment by hand in onAttachedToWindow and onDetachedFromWindow.
     * isAttachedToWindowPreKitKat reports it.
     */
    private boolean attachedToWindow;

    public boolean isAttachedToWindowPreKitKat() {
        return attachedToWindow;
    }

    public boolean isBlank() {
        return blank;
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        if (wasDestroyed) {
            return;
        }

        // must not be null
        if (data == null) {
            return;
        }

        if (historyUrl == null) {
            historyUrl = baseUrl;
        }

        TropoLogger.v(TAG, "loading: %s", baseUrl);

        // Each new load resets the loading state: onNewPicture has to fire again, and JS calls are
        // queued until it reports completion.
        contentLoaded = true;
        mViewIsLoading = true;
        mJsEngineReady = false;
        // Registering the picture listener is what makes onNewPicture run. It removes itself once
        // the page is ready.
        setPictureListener(this);

        this.baseUrl = baseUrl;

        // Paragraph separators are replaced before the zoom check and the load, so both see the
        // same text.
        data = replaceUnsupportedCharacters(data);

        checkZoomSupport(data);

        if (staticDelegate != null) {
            // Each load first deactivates the static delegate for this view. It is reactivated
            // only when the page contains the literal marker
            // StaticDelegate_enable_analytics_tracking.
            staticDelegate.webViewDeactivated(this);
            if (data.contains("StaticDelegate_enable_analytics_tracking")) {
                staticDelegate.webViewActivated(this);
            }
        }

        getSettings().setUserAgentString(WebCache.USER_AGENT);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        blank = false;
    }

    /**
     * When called off the main thread, the load is posted to the front of
     * TroposphereActivity.handler's queue instead of the end. The HTML is always loaded as UTF-8
     * text/html, with baseUrl also used as the history URL.
     */
    public void loadDataWithBaseUrl(final String baseUrl, final String data) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", baseUrl);
        } else {
            TroposphereActivity.handler.postAtFrontOfQueue(new HtmlViewLoadDataRunnable(this, baseUrl, data));
        }
    }

    void loadDataWithBaseUrlInternal(String baseUrl, String data) {
        loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", baseUrl);
    }

    @Override
    public void loadUrl(String url) {
        if (wasDestroyed) {
            return;
        }

        if (loadJavaScript(url)) {
            return;
        }

        getSettings().setUserAgentString(WebCache.USER_AGENT);

        super.loadUrl(url);
        // Only about:blank sets blank to true. Every other URL, including http ones, clears it.
        blank = url.equals("about:blank");

        // The regex must match the whole URL, so only http and https loads reset the loading
        // state. about:blank and other schemes leave the JS engine state unchanged.
        if (url.matches("https?://.*")) {
            setPictureListener(this);

            contentLoaded = true;
            mViewIsLoading = true;

            mJsEngineReady = false;
        }
    }

    @JavascriptInterface
    public void messageBox(final String title, final String message, final String negative) {
        messageBox(title, message, negative, null, null);
    }

    @JavascriptInterface
    public void messageBox(final String title, final String message, final String negative, final String positive) {
        messageBox(title, message, negative, positive, null);
    }

    @JavascriptInterface
    public void messageBox(final String title, final String message, final String negative,
                           final String positive, final String jsCallback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        final DialogInterface.OnClickListener clickListener = new HtmlViewMessageBoxClickListener(this, jsCallback);

        builder.setMessage(message).setCancelable(false);

        if (!TextUtils.isEmpty(positive)) {
            builder.setPositiveButton(positive, clickListener);
        }

        builder.setNegativeButton(negative, clickListener);
        builder.show();
    }

    /**
     * With jsCallback "done", pressing the positive button runs "javascript:done(true)", and any
     * other button runs done(false). An empty callback name means nothing runs.
     */
    void onMessageBoxClick(String jsCallback, DialogInterface dialog, int which) {
        if (TextUtils.isEmpty(jsCallback)) return;

        final String url = String.format("javascript:%s(%b)", jsCallback, which == DialogInterface.BUTTON_POSITIVE);
        TroposphereActivity.handler.post(new HtmlViewUrlRunnable(this, url));
    }

    void onUrl(String url) {
        loadUrl(url);
    }

    @NotificationMethod(messages = {})
    public void onAppMessage(NotificationCenter.AppMessage appMessage) {
        AppMessageParam param = appMessages.get(appMessage.name);
        if (param == null) {
            return;
        }

        String js;
        if (appMessage.extra != null && !appMessage.extra.isEmpty()) {
            js = String.format("javascript:%s('%s', %s)", param.callbackName, appMessage.name, appMessage.extra.toString());
        } else {
            js = String.format("javascript:%s('%s', %s)", param.callbackName, appMessage.name, "null");
        }

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            loadUrl(js);
        } else {
            TroposphereActivity.handler.post(new HtmlViewAppMessageRunnable(this, js));
        }
    }

    void handleAppMessage(String js) {
        loadUrl(js);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;

        for (Map.Entry<String, AppMessageParam> entry : appMessages.entrySet()) {
            if (entry.getValue().listenWhenCached) {
                continue;
            }

            try {
                NotificationCenter.addObserver(this, entry.getKey(), "onAppMessage");
            } catch (NoSuchMethodException ignored) {
            }
        }

        NotificationCenter.bind(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The flag is cleared before the superclass call, so isAttachedToWindowPreKitKat already
        // reports false during the rest of the detach.
        attachedToWindow = false;
        super.onDetachedFromWindow();

        pausePlayers();

        if (destroyOnDetachFromWindow) {
            // The destroy is delayed, but observers are removed immediately inside destroy(long).
            destroy(DESTROY_DELAY);
        }

        // Removes only the observers without listenWhenCached, so pages that are cached but not
        // shown keep receiving messages registered with it.
        for (Map.Entry<String, AppMessageParam> entry : appMessages.entrySet()) {
            if (entry.getValue().listenWhenCached) {
                continue;
            }

            NotificationCenter.removeObserver(this, entry.getKey());
        }

        NotificationCenter.unbind(this);
    }

    @Override
    public void onNewPicture(WebView webView, Picture picture) {
        callTropoReady |= mViewIsLoading;

        if (mViewIsLoading) {
            hideIndicator();
            if (scrollUpdater != null) {
                scrollUpdater.animStart = System.currentTimeMillis();
            }
            mViewIsLoading = false;

            if (adContainer != null) {
                adSizeChanged(adContainer.getMeasuredWidth(), adContainer.getMeasuredHeight());
            }

            // once the page is loaded in overview mode, reset the initial scale to the current one
            if (getSettings().getLoadWithOverviewMode()) {
                // setInitialScale takes a percentage, so a current scale of 1.5 becomes 150.
                setInitialScale((int) (getScale() * 100));
            }
        }

        if (callTropoReady && getProgress() == 100) {
            // The ready flag is set before executeQueuedJs, so the queued calls run at once
            // instead of being queued again. Removing the picture listener ends the callbacks
            // until the next load.
            mJsEngineReady = true;
            callTropoReady = false;
            executeQueuedJs();
            setPictureListener(null);

            if (mRenderListener != null) {
                mRenderListener.renderCompleted();
            }

            if (DEBUG) {
                HtmlLog.INSTANCE.addLogView(this);
            }
        }
    }

    @NotificationMethod(messages = {"app.exit", "app.exit_to_background"})
    public void pausePlayers() {
        if (wasDestroyed) {
            return;
        }

        String js = Config.opt("webview.end_jump_js_function", null);
        if (js == null) {
            return;
        }
        // "super" is used so the call is not queued while the js engine is not ready
        super.loadUrl("javascript: " + js);
    }

    @JavascriptInterface
    public void registerAppMessage(String msg, String cb, boolean listenWhenCached) {
        try {
            NotificationCenter.addObserver(this, msg, "onAppMessage");

            AppMessageParam param = new AppMessageParam(cb, listenWhenCached);
            appMessages.put(msg, param);
        } catch (NoSuchMethodException ignored) {
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        if (blockScroll) {
            return;
        }

        super.scrollBy(x, y);
    }

    @Override
    public void scrollTo(int x, int y) {
        if (blockScroll || y == 0) {
            return;
        }

        final Rect visible = new Rect();
        getLocalVisibleRect(visible);
        final int scrollHeight = (int) (getContentHeight() * getScale());

        // With a visible height of 800, a scaled content height of 1500 and y of 1000, the sum
        // 1800 exceeds 1500, so the view scrolls to min(1000, max(700, 1)) = 700.
        super.scrollTo(x, visible.height() + y > scrollHeight ? Math.min(y, Math.max(scrollHeight - visible.height(), 1)) : y);
    }

    /**
     * Make this html view self-destroyable from the moment when detached from window
     */
    public void setDestroyOnDetachFromWindow() {
        destroyOnDetachFromWindow = true;
    }

    /**
     * Looks for a LoadingIndicator among the ancestors only when no indicator was set explicitly.
     * The walk stops at the first match or at the root.
     */
    public void setHasIndicator() {
        hasIndicator = true;

        if (indicator == null) {
            // look for a loading indicator among the parents
            ViewGroup p = (ViewGroup) getParent();
            while (p != null) {
                if (p instanceof LoadingIndicator) {
                    indicator = (LoadingIndicator) p;
                    break;
                } else {
                    p = (ViewGroup) p.getParent();
                }
            }
        }
    }

    /**
     * A null indicator clears the field but leaves hasIndicator unchanged.
     */
    public void setIndicator(LoadingIndicator indicator) {
        this.indicator = indicator;

        // this indicates that webview is located within loading indicator
        if (indicator != null) {
            hasIndicator = true;
        }
    }

    public void setJumpTarget(JumpTarget jumpTarget) {
        this.jumpTarget = jumpTarget;
    }

    public void setLayerType(int layerType) {
        super.setLayerType(layerType, null);
        this.layerType = layerType;
    }

    public void setRenderListener(RenderListener listener) {
        mRenderListener = listener;
    }

    /**
     * Enabling scrolling sets the touch listener to null, which also removes the focus-on-touch
     * listener from init. Disabling installs a listener that consumes only ACTION_MOVE, so taps
     * still reach the page.
     */
    public void setScrollEnabled(boolean enabled) {
        if (enabled) {
            blockScroll = false;

            setVerticalScrollBarEnabled(true);
            setHorizontalScrollBarEnabled(true);

            setOnTouchListener(null);
        } else {
            blockScroll = true;

            setVerticalScrollBarEnabled(false);
            setHorizontalScrollBarEnabled(false);

            setOnTouchListener(HtmlViewScrollEnabledTouchListener.INSTANCE);
        }
    }

    static boolean onScrollEnabledTouch(View v, MotionEvent event) {
        return (event.getAction() == MotionEvent.ACTION_MOVE);
    }

    private ScrollUpdater scrollUpdater;

    /**
     * Replaces the current chrome client with a ScrollUpdater, which restores scrollY once loading
     * reaches 100 percent. ScrollUpdater extends VideoClient, so video handling is kept.
     */
    public void setScrollToRestore(int scrollY) {
        scrollUpdater = new ScrollUpdater(controller.getActivity(), scrollY);
        setWebChromeClient(scrollUpdater);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        mWebViewClient.externalClient = client;
    }

    public HtmlView showIndicator() {
        if (indicator != null) {
            indicator.showIndicator();
        }

        return this;
    }

    @JavascriptInterface
    public void tropoRequest(String url, String cb) {
        tropoRequest(url, cb, null, null, null);
    }

    @JavascriptInterface
    public void tropoRequest(String url, String cb, String method) {
        tropoRequest(url, cb, method, null, null);
    }

    @JavascriptInterface
    public void tropoRequest(String url, String cb, String method, String data) {
        tropoRequest(url, cb, method, data, null);
    }

    @JavascriptInterface
    public void tropoRequest(String url, final String cb, String method, String body, String headers) {
        WebCache.AsyncRequestAdapter adapter = new WebCache.AsyncRequestAdapter() {

            @Override
            public void requestFailed(CacheResponse response) {
                // Failures are reported the same way as successes, so the page tells them apart by
                // the status code.
                requestFinished(response);
            }

            @Override
            public void requestFinished(CacheResponse response) {
                // Binary bodies are sent as a quoted Base64 string without line breaks, or as the
                // bare literal null when there is no data. The callback receives the status code,
                // the response headers as a JSON object, and that body.
                String encodedBody = response.getData() == null ? "null" :
                        Utils.format("'%s'", Base64.encodeToString(response.getData(), Base64.NO_WRAP));
                JSONObject json = new JSONObject(response.getResponseHeaders());
                String javascript = Utils.format("javascript:%s(%d, %s, %s);",
                        cb, response.getStatusCode(), json.toString(), encodedBody);
                // Runs only through loadJavaScript, so the callback is queued when the JS engine
                // is not ready yet.
                loadJavaScript(javascript);
            }
        };

        CacheRequest request =
                CacheRequest.createRequest(url, adapter, method, body, headers != null ? new JSONObject(headers) : null);
        request.setTag(controller.getTag());
        WebCache.getInstance().get(request);
    }

    private class AppMessageParam {
        /**
         * Callback javascript function
         */
        String callbackName;

        /**
         * Whether the page should receive application message callback also when the page is cached and not
         * yet attached to window
         */
        boolean listenWhenCached;

        AppMessageParam(String cb, boolean listenWhenCached) {
            this.callbackName = cb;
            this.listenWhenCached = listenWhenCached;
        }
    }


    /**
     * Forwards each WebView callback to externalClient when one is set and no forwarded call is in
     * progress. It also adds its own handling for resource requests, key events and URL loading.
     */
    class InternalWebViewClient extends WebViewClient {
        private boolean clientState = false;
        WebViewClient externalClient;

        private InternalWebViewClient() {
        }

        /**
         * Returns true at most once until the caller resets clientState, so a callback triggered
         * while the external client is running is not forwarded again. It returns false when no
         * external client is set.
         */
        private boolean checkClientState() {
            if (externalClient == null)
                return false;

            if (clientState) {
                return false;
            }

            clientState = true;
            return true;
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (checkClientState()) {
                externalClient.doUpdateVisitedHistory(view, url, isReload);
                clientState = false;
            }
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            if (checkClientState()) {
                externalClient.onFormResubmission(view, dontResend, resend);
                clientState = false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (checkClientState()) {
                externalClient.onLoadResource(view, url);
                clientState = false;
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            if (checkClientState()) {
                externalClient.onPageCommitVisible(view, url);
                clientState = false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (checkClientState()) {
                externalClient.onPageFinished(view, url);
                clientState = false;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (checkClientState()) {
                externalClient.onPageStarted(view, url, favicon);
                clientState = false;
            }
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            if (checkClientState()) {
                externalClient.onReceivedClientCertRequest(view, request);
                clientState = false;
            }
        }

        @Override
        @Deprecated
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (checkClientState()) {
                externalClient.onReceivedError(view, errorCode, description, failingUrl);
                clientState = false;
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (checkClientState()) {
                externalClient.onReceivedError(view, request, error);
                clientState = false;
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            if (checkClientState()) {
                externalClient.onReceivedHttpAuthRequest(view, handler, host, realm);
                clientState = false;
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (checkClientState()) {
                externalClient.onReceivedHttpError(view, request, errorResponse);
                clientState = false;
            }
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            if (checkClientState()) {
                externalClient.onReceivedLoginRequest(view, realm, account, args);
                clientState = false;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (checkClientState()) {
                externalClient.onReceivedSslError(view, handler, error);
                clientState = false;
            }
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            if (checkClientState()) {
                externalClient.onScaleChanged(view, oldScale, newScale);
                clientState = false;
            }
        }

        @Override
        @Deprecated
        public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
            if (checkClientState()) {
                externalClient.onTooManyRedirects(view, cancelMsg, continueMsg);
                clientState = false;
            }
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            if (checkClientState()) {
                externalClient.onUnhandledKeyEvent(view, event);
                clientState = false;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (checkClientState()) {
                externalClient.shouldInterceptRequest(view, url);
                clientState = false;
            }

            if (WebCache.isAssetFont(url)) {
                return WebCache.assetFont(url);
            }

            if (WebCache.CACHE_URL != null && url.startsWith(WebCache.CACHE_URL)) {
                CacheResponse response = WebCache.getInstance().get(url);
                // A valid cached response is served with a MIME type guessed from the URL's file
                // extension. An invalid one is only logged and then loaded normally.
                if (response.isValid()) {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    controller.logf("loading resource [%s] from cache, statusCode: %d, dataLength: %d, mimeType: %s",
                            url, response.getStatusCode(), response.getData() != null ? response.getData().length : 0, mimeType);
                    return new WebResourceResponse(mimeType, "UTF-8", new ByteArrayInputStream(response.getData()));
                } else {
                    controller.logf("loading resource [%s] from cache FAILED, statusCode: %d, dataLength: %d",
                            url, response.getStatusCode(), response.getData() != null ? response.getData().length : 0);
                }
            }

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            if (checkClientState()) {
                externalClient.shouldOverrideKeyEvent(view, event);
                clientState = false;
            }

            return super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            if (checkClientState()) {
                externalClient.shouldOverrideUrlLoading(view, url);
                clientState = false;
            }

            TroposphereActivity.handler.post(new HtmlViewInternalWebViewClientRunnable(this, url));

            return true;
        }

        void onShouldOverrideUrlLoading(String url) {
            processUrl(url);
        }
    }


    /**
     * Chrome client that restores a saved scroll offset once, after the first completed load of a
     * page that is not blank.
     */
    class ScrollUpdater extends VideoClient {
        private boolean restored;
        private final int scroll;
        /**
         * Written by onNewPicture when a load produces its first picture.
         */
        long animStart;

        ScrollUpdater(TroposphereActivity activity, int scroll) {
            super(activity);

            this.scroll = scroll;
        }

        private void scrollToY(final int y) {
            scrollToY(y, 0);
        }

        /**
         * Retries every 50 ms while the scaled content is still shorter than y (for up to 1000 ms
         * in total) or while the page is still loading, with no limit in that case. It then
         * scrolls to y, clamped so that the visible area does not pass the end of the content.
         */
        private void scrollToY(final int y, final int awaited) {
            final Rect visible = new Rect();
            getLocalVisibleRect(visible);

            int scrollHeight = (int) (getContentHeight() * getScale());
            if ((scrollHeight < y && awaited < 1000) || mViewIsLoading) {
                TroposphereActivity.handler.postDelayed(new HtmlViewScrollToYRunnable(this, y, awaited), 50);
            } else {
                int destValue = visible.height() + y > scrollHeight ?
                        Math.min(y, Math.max(scrollHeight - visible.height(), 1)) : y;
                scrollTo(0, destValue);
            }
        }

        void applyScrollToY(int y, int awaited) {
            // Adds 50 to awaited, matching the 50 ms delay between retries. With awaited starting
            // at 0, the content-height wait ends after 20 retries.
            scrollToY(y, awaited + 50);
        }

        @Override
        public void onProgressChanged(WebView webView, int progress) {
            super.onProgressChanged(webView, progress);

            // restored makes this run once per ScrollUpdater. Blank pages are skipped, so loading
            // about:blank does not use up the restore.
            if (progress == 100 && !restored && !isBlank()) {
                TroposphereActivity.handler.postDelayed(new HtmlViewScrollUpdaterProgressRunnable(this), 50);
                restored = true;
            }
        }

        void onProgressUpdated() {
            scrollToY(scroll);
        }
    }
}
