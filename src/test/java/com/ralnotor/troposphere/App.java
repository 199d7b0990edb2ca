package com.ralnotor.troposphere;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.core.controllers.HtmlController;
import com.ralnotor.troposphere.views.HtmlView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Test helper: starts the app the way Android does, against the stand-in server, and runs the main
 * looper while the app works on its own threads.
 */
public class App {
    /** The activities that the running test started, for destroy(). */
    private static final List<ActivityController<TroposphereActivity>> started = new ArrayList<>();

    public static ActivityController<TroposphereActivity> start() throws Exception {
        StandInServer.start();
        ActivityController<TroposphereActivity> controller = launch(null);
        waitUntil(() -> screenText(controller.get()).contains("page "));
        return controller;
    }

    /** Creates and starts the activity, with the intent if one is given, as Android does. */
    public static ActivityController<TroposphereActivity> launch(Intent intent) {
        ActivityController<TroposphereActivity> controller = Robolectric.buildActivity(TroposphereActivity.class, intent);
        started.add(controller);
        return controller.setup();
    }

    /**
     * Pauses, stops and destroys each activity that the test started and that is still alive, so
     * that no controller of it answers a later test's app messages. Every test ends with it.
     */
    public static void destroy() {
        for (ActivityController<TroposphereActivity> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        started.clear();
    }

    /** Jumps to url (or runs an action:// url) as a link in a page would. */
    public static void jump(TroposphereActivity activity, String url) throws Exception {
        navigation(activity).handleUrl(url);
    }

    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(20);
        }
    }

    /**
     * Like waitUntil, and also lets the main looper's clock run and draws a frame each turn, for
     * what moves only on frames (drawers sliding, view animations).
     */
    public static void drawUntil(Activity activity, BooleanSupplier condition) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
            return condition.getAsBoolean();
        });
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The text of every shown TextView in the activity's window, one per line, and for a shown
     * page "page " and its URL (Robolectric's WebView draws no text).
     */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    /** The shown page: the newest shown HtmlView of the page controller, or null. */
    public static HtmlView page(Activity activity) {
        return findPage(activity.getWindow().getDecorView());
    }

    /** The text of every shown TextView under the view, one per line. */
    public static String text(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    /** The activity's NavigationManager (it has no getter: only the app's own code uses it). */
    public static NavigationManager navigation(TroposphereActivity activity) throws Exception {
        Field field = TroposphereActivity.class.getDeclaredField("navigationManager");
        field.setAccessible(true);
        return (NavigationManager) field.get(activity);
    }

    /** Asks WebCache for the URL the way a page's request does and waits for the answer. */
    public static CacheResponse request(String url) {
        AtomicReference<CacheResponse> answer = new AtomicReference<>();
        WebCache.getInstance().get(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                answer.set(response);
            }

            @Override
            public void requestFailed(CacheResponse response) {
                answer.set(response);
            }
        });
        waitUntil(() -> answer.get() != null);
        return answer.get();
    }

    private static boolean isPage(View view) {
        return view instanceof HtmlView && ((HtmlView) view).getController() instanceof HtmlController;
    }

    private static HtmlView findPage(View view) {
        HtmlView found = null;
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (isPage(view)) {
            found = (HtmlView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                HtmlView child = findPage(((ViewGroup) view).getChildAt(i));
                found = child == null ? found : child;
            }
        }
        return found;
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        ShadowWebView.LoadDataWithBaseURL page = isPage(view) ? shadowOf((HtmlView) view).getLastLoadDataWithBaseURL() : null;
        if (page != null) {
            text.append("page ").append(page.baseUrl).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
