package com.ralnotor.troposphere.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.interfaces.CancellableAsyncRequester;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;
import com.ralnotor.troposphere.views.HtmlView;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.jsonmap.JSONObject;

/**
 * A part of the app named in the config's "controllers" list. It is the context of the views it
 * makes, reads its settings at "controllers[n]." in the config, answers action://&lt;name&gt;/...
 * and downloads resources asynchronously under friendly names.
 */
public abstract class Controller extends ContextThemeWrapper implements ActionHandler, CancellableAsyncRequester {

    /**
     * The result of one asynchronous request: the processed value (a drawable, JSON or text) and
     * the response it came from.
     */
    public static class AsyncState {
        public Object value;
        public CacheResponse response;

        public Object value() {
            return value;
        }
    }

    protected final String TAG = getClass().getSimpleName();

    public final NavigationManager manager;

    protected HashMap<String, String> urlToFriendlyNames;
    protected HashMap<String, AsyncState> asyncStates;
    private int pendingRequests;

    /**
     * Template helpers every rendering sees; {{#encode}}...{{/encode}} URL-encodes its content.
     */
    private final JSONObject templateHelpers = new JSONObject("encode", ControllerMustacheLambda.INSTANCE);

    private final WebCache.AsyncRequestListener resourceListener = new WebCache.AsyncRequestAdapter() {
        @Override
        public void requestFailed(CacheResponse response) {
            resourceDownloaded(response);
        }

        @Override
        public void requestFinished(CacheResponse response) {
            resourceDownloaded(response);
        }
    };

    public Controller(NavigationManager manager) {
        super(manager.getContext(), R.style.AppTheme);
        this.manager = manager;
    }

    static void encodeFragment(Template.Fragment fragment, Writer writer) throws IOException {
        writer.write(Utils.encode(fragment.execute()));
    }

    static void loadDataInView(HtmlView view, String data, String baseUrl) {
        view.loadDataWithBaseUrl(baseUrl, data);
    }

    /**
     * The name the config gives this controller: the class name without "Controller".
     */
    private String getConfigName() {
        return TAG.endsWith("Controller") ? TAG.substring(0, TAG.length() - "Controller".length()) : TAG;
    }

    protected void addAsynchronousRequest(String url, String friendlyName) {
        addAsynchronousRequest(url, friendlyName, null);
    }

    /**
     * Starts a request whose result is kept under the friendly name; resourcesDownloaded runs once
     * every started request has answered.
     */
    protected void addAsynchronousRequest(String url, String friendlyName, HashMap<String, Object> parameters) {
        if (url == null) {
            return;
        }
        if (urlToFriendlyNames == null) {
            urlToFriendlyNames = new HashMap<>();
        }
        if (asyncStates == null) {
            asyncStates = new HashMap<>();
        }
        urlToFriendlyNames.put(url, friendlyName);
        asyncStates.put(friendlyName, new AsyncState());
        pendingRequests++;
        createRequest(url, parameters).execute();
    }

    @Override
    public void cancelDownloadingResources() {
        WebCache.getInstance().cancelAll(getTag());
        pendingRequests = 0;
    }

    protected CacheRequest createRequest(String url, HashMap<String, Object> parameters) {
        CacheRequest request = new CacheRequest(url, resourceListener, parameters);
        request.setTag(getTag());
        return request;
    }

    public TroposphereActivity getActivity() {
        return (TroposphereActivity) getBaseContext();
    }

    /**
     * The config path of a setting of this controller, e.g. "controllers[2].title".
     */
    public String getAddress(String path) {
        return Config.getPath(getConfigName(), path);
    }

    public AsyncState getAsyncState(String friendlyName) {
        return asyncStates == null ? null : asyncStates.get(friendlyName);
    }

    /**
     * A drawable downloaded under the friendly name, or null.
     */
    public Drawable getDrawable(String friendlyName) {
        AsyncState state = getAsyncState(friendlyName);
        return state == null || !(state.value instanceof Drawable) ? null : (Drawable) state.value;
    }

    public String getTag() {
        return TAG;
    }

    @Override
    public void handleAction(String action, JSONObject params, Object tag, NavigationManager.ActionRequestListener listener) {
        Utils.notifyAsyncListener(listener, CacheResponse.notFoundResponse(action));
    }

    public boolean handleJump(CacheResponse response) {
        return false;
    }

    public void handleMetadata(JSONObject metadata, String url) {
    }

    protected void init() throws Exception {
    }

    /**
     * Fills the fields marked with ConfigString, registers the notification methods and runs the
     * controller's own init.
     */
    public void init(int index) throws Exception {
        for (Class<?> c = getClass(); c != Controller.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ConfigString configString = field.getAnnotation(ConfigString.class);
                if (configString != null) {
                    field.setAccessible(true);
                    field.set(this, Config.getURL(getAddress(configString.path())));
                }
            }
        }
        NotificationCenter.bind(this);
        init();
    }

    public void invalidateViewCaches() {
    }

    /**
     * Loads the HTML into the view on the UI thread, with the base URL its links resolve against.
     */
    public void loadData(HtmlView view, String data, String baseUrl) {
        post(new ControllerLoadDataRunnable(view, data, baseUrl));
    }

    public void logf(String format, Object... args) {
        if (Utils.isLoggingEnabled()) {
            TropoLogger.d(TAG, format, args);
        }
    }

    public void post(Runnable runnable) {
        TroposphereActivity.handler.post(runnable);
    }

    public SharedPreferences prefs() {
        TroposphereController annotation = getClass().getAnnotation(TroposphereController.class);
        String name = annotation == null || annotation.preferences().isEmpty() ? TAG : annotation.preferences();
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void processUrl(String url) {
        manager.handleUrl(url);
    }

    public String renderTemplate(String template, Map<String, Object> context) {
        JSONObject data = new JSONObject(templateHelpers);
        if (context != null) {
            data.putAll(context);
        }
        return Mustache.compiler().defaultValue("").compile(template).execute(data);
    }

    /**
     * Keeps the request's result under its friendly name.
     */
    protected void resourceDownloaded(CacheResponse response) {
        String friendlyName = urlToFriendlyNames == null ? null : urlToFriendlyNames.get(response.getURL());
        AsyncState state = friendlyName == null ? null : asyncStates.get(friendlyName);
        if (state == null) {
            return;
        }
        state.response = response;
        state.value = response.value;
        if (--pendingRequests == 0) {
            resourcesDownloaded();
        }
    }

    protected void resourcesDownloaded() {
    }
}
