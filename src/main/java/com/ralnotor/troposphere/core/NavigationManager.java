package com.ralnotor.troposphere.core;

import android.content.Context;

import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request;
import com.android.volley.toolbox.ProtocolHandler;
import com.android.volley.toolbox.Volley;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.controllers.ErrorController;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.BackgroundUpdateHandler;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.DeviceDataManager;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.UrlFilter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.logging.TropoLogger;
import com.ralnotor.troposphere.views.AdContainer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class NavigationManager implements BackHandler, WebCache.AsyncRequestListener,
        ProtocolHandler, LayoutAnimator.LayoutAnimatorListener, ActionHandler {
    public static class ActionRequestListener implements WebCache.AsyncRequestListener {
        private boolean cancelled;
        private CacheRequest mRequest;

        public ActionRequestListener(CacheRequest request) {
            mRequest = request;
        }

        /**
         * True if this listener was cancelled through onCancel or the wrapped request was itself
         * cancelled, so handlers can check both with one call.
         */
        public boolean isCancelled() {
            return cancelled || mRequest.isCanceled();
        }

        @Override
        public void onCancel() {
            cancelled = true;
        }

        @Override
        public void processResponse(CacheResponse response) {
        }

        @Override
        public void requestFailed(CacheResponse response) {
            // The request's URL is set on the response so the original listener sees which action
            // failed.
            response.setUrl(mRequest.getUrl());
            mRequest.getListener().requestFailed(response);
        }

        @Override
        public void requestFinished(CacheResponse response) {
            response.setUrl(mRequest.getUrl());
            // Success goes through the request's own delivery, while requestFailed calls the
            // request's listener directly.
            mRequest.deliverResponse(response);
        }
    }

    private final static String TAG = "nav_manager";

    /**
     * Set at each handleJumpUrl call and used by requestFinished's profile log; static, so shared
     * by all instances. jumpStartTime is set at each startJumpTo.
     */
    public static long start = 0;
    public static long jumpStartTime = 0;

    private HashMap<String, ActionHandler> actionHandlers;

    // The class that handles Ads.
    private AdHandler adHandler;

    // We want to check to see if a jump is currently processing.
    private boolean jumping;

    // This keeps track of when we've fired a jump that needs to be prioritized above all
    // other jumps. After the actual url request is finished, we'd set back to false.
    private boolean ignoreJumps;

    // The controllers will start off initialized to nothing.
    // For each controller listed in the config, a new instance will be created.
    private ArrayList<Controller> controllers;

    // Object that will load error pages.
    private ErrorController errorController;

    // Optional error handler.
    private ErrorHandler errorHandler;

    // Current history state: list of visited urls with retrieved data.
    private final History history;

    // Object that implements transitions between pages.
    private LayoutManager layoutManager;

    // Handlers that can use background updates.
    private ArrayList<BackgroundUpdateHandler> mBackgroundUpdateHandlers;

    // Current jump state.
    private JSONObject currentState;
    /**
     * Cleared when each jump starts and recomputed in requestFinished from the response.
     */
    private boolean modalDismissable;
    private UrlFilter urlFilter;

    /**
     * The single pending jump; a URL queued later replaces an earlier one. finishJump or
     * onAnimationEnd starts it.
     */
    private String nextUrl;
    private TroposphereActivity mContext;

    /**
     * History is created before initHandlers, which registers it. A failure while loading the
     * controllers or the error controller clears the controller list, which leaves isInitialized
     * false and makes handleJumpUrl drop every jump. No layout manager exists yet;
     * initLayoutManager must run before jumps do anything.
     */
    public NavigationManager(TroposphereActivity context) {
        mContext = context;
        history = new History(mContext);
        urlFilter = new UrlFilter(mContext);

        initHandlers();

        try {
            initControllers();
            initErrorController();
        } catch (Exception e) {
            TropoLogger.e(TAG, e, "Initialization failed.");
            controllers.clear();
            Config.showConfigError(e);
        }
    }

    /**
     * Called before handing a URL to the outside: when no page has been visited yet,
     * first_jump_url is loaded as a prioritized jump, so other jumps are dropped until it
     * finishes.
     */
    private void checkHistory() {
        if (history.isEmpty()) {
            String url = Config.getURL("first_jump_url");
            if (Utils.isLoggingEnabled())
                TropoLogger.d("nav_m", "History is empty jumping to: %s", url);
            handleJumpUrl(url, true);
        }
    }

    /**
     * Ends the current jump. A queued URL starts at once with jumping and ignoreJumps still set;
     * only with an empty queue are both cleared. The start argument feeds only the log line.
     */
    private void finishJump(long start) {
        // check to see if we have a queued jump. If so, fire it off.
        if (nextUrl != null) {
            String url = nextUrl;
            nextUrl = null;
            startJumpTo(url);
        } else {
            jumping = false;
            ignoreJumps = false;
        }

        if (Utils.isLoggingEnabled())
            TropoLogger.d("jump", "handleJump() took %dms", System.currentTimeMillis() - start);
    }

    /**
     * Loads the class by name and calls its constructor that takes a NavigationManager, passing
     * this manager; no such constructor throws NoSuchMethodException, and a class that is not a
     * Controller throws ClassCastException.
     */
    private Controller getController(String className) throws Exception {
        Class<?> controllerClass = Class.forName(className);
        Constructor<?> constructor = controllerClass.getDeclaredConstructor(NavigationManager.class);
        return (Controller) constructor.newInstance(this);
    }

    /**
     * The legacy package is tried first, then the module package. For "Ads" that is
     * com.ralnotor.troposphere.core.controllers.AdsController, then
     * com.ralnotor.troposphere.ads.AdsController. A ClassNotFoundException from the second lookup
     * propagates.
     */
    private Controller getControllerForClass(String baseName) throws Exception {
        try {
            return getController(getLegacyControllerClassPath(baseName));
        } catch (ClassNotFoundException e) {
            return getController(getModuleControllerClassPath(baseName));
        }
    }

    private String getLegacyControllerClassPath(String baseName) {
        return Utils.format("com.ralnotor.troposphere.core.controllers.%sController", baseName);
    }

    private String getModuleControllerClassPath(String baseName) {
        return Utils.format("com.ralnotor.troposphere.%s.%sController", baseName.toLowerCase(), baseName);
    }

    /**
     * The string is normalized by Utils.realUrl first; one that java.net.URI cannot parse gives
     * null, which callers treat like a URL with no scheme.
     */
    private URI getURI(String urlString) {
        urlString = Utils.realUrl(urlString);
        try {
            return new URI(urlString);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Nothing happens without controllers or a layout manager, or while a prioritized jump holds
     * ignoreJumps. A prioritized request sets ignoreJumps before the busy check, so even when it
     * is only queued, later jumps are dropped until finishJump clears the flag.
     */
    private void handleJumpUrl(String url, boolean ignore) {
        // Reset even for calls that are then dropped, so the profile log measures from the latest
        // call.
        start = System.currentTimeMillis();

        if (controllers.isEmpty()) {
            return;
        }
        if (layoutManager == null) {
            return;
        }
        if (ignoreJumps) {
            // A prioritized jump is in progress, so do nothing.
            return;
        }
        if (ignore) {
            // If we've received a request for a prioritized jump, we want to ignore all other jumps.
            ignoreJumps = true;
        }
        // A URL arriving while a jump or an animation runs is queued, replacing any URL queued
        // before it.
        if (jumping || layoutManager.isAnimating()) {
            nextUrl = url;
        } else {
            jumping = true;
            startJumpTo(url);
        }
    }

    /**
     * In debug builds a missing controller is logged and skipped; otherwise the exception stops
     * initControllers and, through the constructor, clears every controller already loaded.
     */
    private void handleMissingController(String className) throws ClassNotFoundException {
        // if the controller class does not exist and if debug is enabled -- log a message
        // otherwise -- throw
        if (Utils.isDebugEnabled()) {
            TropoLogger.d(TAG, "%s controller is missing", className);
        } else {
            throw new ClassNotFoundException(className);
        }
    }

    private void handleURI(URI uri, ActionRequestListener listener, Object tag) {
        // handle custom action in a form of a pseudo-URL: action://<class_name>/<method>
        String url = uri.toString();
        ActionHandler actionHandler = this.actionHandlers.get(uri.getHost());
        if (actionHandler != null) {
            String action = uri.getPath();
            if (action != null) {
                // Drops the leading slash, so /back becomes back.
                action = action.substring(1);

                // parse incoming parameters
                String encodedParams = Utils.parseParameters(url).get("params");
                encodedParams = Utils.decode(encodedParams);

                JSONObject parameters = null;

                if (encodedParams == null) {
                    parameters = new JSONObject();
                } else {
                    parameters = new JSONObject(encodedParams);
                }

                try {
                    // call the handler method -- the listener is null when the
                    // action was not initiated by a request
                    actionHandler.handleAction(action, parameters, tag, listener);
                } catch (IllegalArgumentException e) {
                    // A handler signals bad arguments with IllegalArgumentException, which becomes
                    // a bad-request response; other exceptions reach the caller.
                    Utils.notifyAsyncListener(listener, CacheResponse.badRequestResponse());
                }
                return;
            }
        }

        // A host with no registered handler, or no path, gets a not-found response.
        Utils.notifyAsyncListener(listener, CacheResponse.notFoundResponse(url));
    }

    private void initController(int i, JSONArray controllersList) throws Exception {
        JSONObject controllerDict = controllersList.optJSONObject(i);
        if (controllerDict == null) return;
        String className = controllerDict.getString("class_name");

        try {
            Controller controller = getControllerForClass(className);
            controller.init(i);
            controllers.add(controller);
            actionHandlers.put(className.toLowerCase(), controller);
        } catch (ClassNotFoundException e) {
            handleMissingController(className);
        }
    }

    private void initControllers() throws Exception {
        controllers = new ArrayList<>();
        JSONArray controllersList = Config.getArray("controllers");

        // A missing controllers array gives zero controllers, which leaves the manager
        // uninitialized and every jump dropped.
        int controllerCount = controllersList == null ? 0 : controllersList.length();
        for (int i = 0; i < controllerCount; i++) {
            initController(i, controllersList);
        }
    }

    private void initErrorController() throws Exception {
        errorController = new ErrorController(this);
        errorController.init();
    }

    private void initHandlers() {
        this.actionHandlers = new HashMap<>();
        this.mBackgroundUpdateHandlers = new ArrayList<>(1);
        this.actionHandlers.put("env", Environment.env);
        this.actionHandlers.put("navigationmanager", this);
        this.actionHandlers.put("history", history);
        this.addActionHandler("devicedata", DeviceDataManager.getInstance());
        Volley.addProtocolHandler("action", this);
    }

    /**
     * Runs one jump: filters the URL, looks up its jump state in History, starts the layout
     * transition and requests the page. Each early exit that ends the jump clears jumping and
     * ignoreJumps so later jumps are not blocked; the normal path leaves them set until
     * finishJump.
     */
    private void startJumpTo(String url) {
        NavigationManager.jumpStartTime = System.currentTimeMillis();

        url = Utils.realUrl(url, null);

        // filter URL and redirect appropriately
        String urlAction = urlFilter.filterUrl(url);
        // A URL the filter sends to the OS browser ends the jump here; checkHistory may first
        // start first_jump_url as a prioritized jump, then the external URL is opened.
        if (UrlFilter.JUMP_OS_BROWSER.equals(urlAction)) {
            jumping = false;
            ignoreJumps = false;
            checkHistory();
            urlFilter.handleExternalUrl(url);
            return;
        }

        DrawerLayout drawerLayout = layoutManager.getDrawerLayout();
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }

        jumping = true;
        JSONObject data = history.getJumpState(url);

        // No jump state for the URL ends the jump, and an open modal is removed.
        if (data == null) {
            jumping = false;
            ignoreJumps = false;
            if (layoutManager.isModalMode()) {
                layoutManager.removeModal();
            }
            return;
        } else if ("modal".equals(data.search("transition.type"))) {
            // check if current jump state is modal -- then we need to make sure
            // that History is not empty -- if it is -- we submit the first jump
            // request so that we are at least loading a sane URL -- the 'url'
            // parameter will be used to launch a modal screen further down the
            // code
            if (history.isEmpty()) {
                // The modal URL waits in nextUrl while first_jump_url loads beneath it; finishJump
                // then starts the modal.
                nextUrl = url;
                startJumpTo(Config.getURL("first_jump_url"));
                return;
            }
        }

        // Observers learn whether this is the back jump, recognized by the fixed history/back URL,
        // and get the URL from the jump state rather than the one passed in.
        NotificationCenter.postNotification("navigation.before_jump",
                "is_back_jump", url.equals("http://troposphere/history/back"), "url", data.get("url"));

        modalDismissable = false;

        // A transition the layout manager rejects ends the jump with no request sent.
        try {
            layoutManager.startMainTransition(data);
        } catch (LayoutManager.IllegalModalStateException e) {
            jumping = false;
            ignoreJumps = false;
            return;
        }

        // Only full-page jumps take back handling and stop the controllers' pending resource
        // downloads; on a modal jump the downloads continue.
        if (!layoutManager.isModalMode()) {
            mContext.setBackHandler(this);

            for (Controller controller : controllers) {
                controller.cancelDownloadingResources();
            }
        }

        mContext.setModalBackHandler(null);

        // The request uses the jump state's URL. currentState is stored before the request, so it
        // is in place even if the listener is called before get returns.
        String jumpUrl = data.get("url");

        this.currentState = data;
        WebCache.getInstance().get(jumpUrl, this, null);
    }

    public void addActionHandler(String className, ActionHandler actionHandler) {
        this.actionHandlers.put(className, actionHandler);
    }

    public void addBackgroundUpdateHandler(BackgroundUpdateHandler handler) {
        mBackgroundUpdateHandlers.add(handler);
    }

    @Override
    public void backPressed() {
        handleUrl("http://troposphere/history/back");
    }

    public ActionHandler getActionHandler(String className) {
        return this.actionHandlers.get(className);
    }

    public AdHandler getAdHandler() {
        return this.adHandler;
    }

    public ArrayList<BackgroundUpdateHandler> getBackgroundUpdateHandlers() {
        return mBackgroundUpdateHandlers;
    }

    Context getContext() {
        return mContext;
    }

    public ErrorHandler getErrorHandler() {
        return this.errorHandler;
    }

    public History getHistory() {
        return this.history;
    }

    public LayoutManager getLayoutManager() {
        return this.layoutManager;
    }

    @Override
    public void handleAction(String action, JSONObject args, Object tag, ActionRequestListener
            listener) {
        if (action.equals("invalidate_view_caches")) {
            for (Controller controller: controllers) {
                controller.invalidateViewCaches();
            }
        }

        history.clearViewCache();
    }

    /**
     * Offers the page metadata to each controller in config order.
     */
    public void handleMetadata(JSONObject metadata, String url) {
        for (Controller controller : controllers) {
            controller.handleMetadata(metadata, url);
        }
    }

    @Override
    public void handleProtocolUrl(Request request) {
        CacheRequest cacheRequest = (CacheRequest) request;
        String originalUrl = request.getUrl();
        String realUrl = Utils.realUrl(originalUrl);

        URI uri = getURI(realUrl);
        if (uri == null || uri.getScheme() == null) {
            Utils.notifyAsyncListener(cacheRequest.getListener(), CacheResponse.notFoundResponse(originalUrl));
        } else {
            ActionRequestListener actionRequestListener = new ActionRequestListener(cacheRequest);
            handleURI(uri, actionRequestListener, cacheRequest.getTag());
        }
    }

    public void handleUrl(String url) {
        handleUrl(url, false);
    }

    public void handleUrl(String url, boolean cancelOthers) {
        // action:// urls are dispatched to action handlers, http(s) urls are jumps,
        // anything else is handed to the external url handler.
        if (Utils.isLoggingEnabled())
            TropoLogger.d("jump", "jumpToURL: %s", url);

        // URLs that fail to parse or have no scheme are dropped without notice.
        URI uri = getURI(Utils.realUrl(url));
        if (uri == null || uri.getScheme() == null) {
            return;
        }

        switch (uri.getScheme()) {
            case "action":
                handleURI(uri, null, null);
                break;
            case "http":
            case "https":
                // Jumps use the normalized URI string, while the default branch passes the raw
                // url.
                handleJumpUrl(uri.toString(), cancelOthers);
                break;
            default:
                checkHistory();
                urlFilter.handleExternalUrl(url);
                break;
        }
    }

    /**
     * Until this runs, handleJumpUrl drops every URL.
     */
    public void initLayoutManager() {
        this.layoutManager = new LayoutManager(this);
    }

    /**
     * Called when the activity is gone: its controllers stop receiving app messages.
     */
    public void release() {
        for (Controller controller : controllers) {
            NotificationCenter.removeObserver(controller);
        }
    }

    /**
     * False when no controller loaded, including after a failed initialization.
     */
    public boolean isInitialized() {
        return this.controllers != null && !this.controllers.isEmpty();
    }

    /**
     * An animation still running after the jump itself finished counts as jumping.
     */
    public boolean isJumping() {
        return this.jumping || (this.layoutManager != null && this.layoutManager.isAnimating());
    }

    public boolean isModalDismissable() {
        return this.modalDismissable;
    }

    @Override
    public void onAnimationEnd() {
        // Starts a URL that handleJumpUrl queued while only an animation was running; while a jump
        // is active, finishJump starts the queued URL instead.
        if (!jumping && nextUrl != null) {
            String url = nextUrl;
            nextUrl = null;
            startJumpTo(url);
        }
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void processResponse(CacheResponse response) {
        response.getContentType();
        response.getJSONResources();
    }

    @Override
    public void requestFailed(CacheResponse response) {
        // Failed requests take the same path, so controllers and then the error controller see
        // error responses too.
        requestFinished(response);
    }

    /**
     * Gives the response the current jump state and offers it to each controller in config order,
     * all of them even after one reports it handled; the error controller runs only when none did.
     * Metadata then goes to every controller, an ad container is docked at the top when an ad
     * handler is set, and the response is added to History. Any throwable becomes a 599 response
     * for the error controller, and finishJump runs on every path, even when the error controller
     * throws.
     */
    @Override
    public void requestFinished(CacheResponse response) {
        TropoLogger.d("profile", "jump returned: %dms", System.currentTimeMillis() - start);

        long handle_jump_start = 0;
        if (Utils.isLoggingEnabled()) {
            String contentType = response.getContentType();
            int statusCode = response.getStatusCode();
            TropoLogger.d("jump", "Request finished: ConType is: %s. StatCode: %d", contentType, statusCode);
            handle_jump_start = System.currentTimeMillis();
        }

        // A 200 response may block dismissal with modal_dismissable false in its metadata; any
        // other status allows dismissal.
        this.modalDismissable = response.getStatusCode() == HttpURLConnection.HTTP_OK
                ? response.getMetadata().optBoolean("modal_dismissable", true) : true;

        try {
            response.state = this.currentState;
            boolean handled = false;
            for (Controller controller : controllers) {
                boolean controllerHandled = controller.handleJump(response);
                if (controllerHandled && Utils.isLoggingEnabled())
                    TropoLogger.d("jump", "Jump was handled by %s", controller.getClass().getSimpleName());
                handled = handled || controllerHandled;
            }
            handleMetadata(response.getMetadata(), response.getURL());

            if (!handled && this.errorController != null) {
                this.errorController.handleJump(response);
            }

            // The page's ad slot: the ad handler fills it with the page's metadata as properties.
            if (this.adHandler != null) {
                this.layoutManager.setDockableView(new AdContainer(mContext, this.adHandler, response.getMetadata()),
                        LayoutManager.DOCKABLE_POSITION.TOP, this.layoutManager.isModalMode());
            }

            // Reached only when no controller threw, so a failed jump is not added to History.
            this.history.add(response);
        } catch (final Throwable throwable) {
            try {
                if (Utils.isDebugEnabled()) {
                    StringWriter writer = new StringWriter();
                    throwable.printStackTrace(new PrintWriter(writer));
                    String data = Utils.json("error_stacktrace", writer.toString()).toString();
                    // Status 599 marks the failure; in debug builds the body is a JSON object
                    // holding the stack trace under error_stacktrace.
                    response = new CacheResponse(response.getURL(), data.getBytes(), 599);
                    response.state = this.currentState;
                    this.errorController.handleJump(response);
                } else {
                    // Outside debug builds the body is null, so the error controller gets no stack
                    // trace.
                    response = new CacheResponse(response.getURL(), null, 599);
                    response.state = this.currentState;
                    this.errorController.handleJump(response);
                }
            } catch (final Throwable errorThrowable) {
                // Finishes the jump before rethrowing, so a failing error controller does not
                // leave jumping set with the queue stalled.
                finishJump(handle_jump_start);
                throw errorThrowable;
            }
        }

        finishJump(handle_jump_start);
    }

    public void setAdHandler(AdHandler adHandler) {
        this.adHandler = adHandler;
    }

    /**
     * Sets the optional error handler.
     * @param handler The error handler for handling error events.
     */
    public void setErrorHandler(ErrorHandler handler) {
        this.errorHandler = handler;
    }
}
