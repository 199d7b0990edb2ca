package com.ralnotor.troposphere;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.NavigationManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Test helper: starts the app the way Android does, against the stand-in server, and runs the main
 * looper while the app works on its own threads.
 */
public class App {

    public static ActivityController<TroposphereActivity> start() throws Exception {
        StandInServer.start();
        ActivityController<TroposphereActivity> controller = Robolectric.buildActivity(TroposphereActivity.class).setup();
        waitUntil(() -> screenText(controller.get()).length() > 0);
        return controller;
    }

    /** Jumps to url (or runs an action:// url) as a link in a page would. */
    public static void jump(TroposphereActivity activity, String url) throws Exception {
        Field field = TroposphereActivity.class.getDeclaredField("navigationManager");
        field.setAccessible(true);
        ((NavigationManager) field.get(activity)).handleUrl(url);
    }

    /** Requests url through the web cache as a page's script would, and waits for the answer. */
    public static CacheResponse request(String url) {
        CacheResponse[] answer = new CacheResponse[1];
        new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
            @Override
            public void requestFinished(CacheResponse response) {
                answer[0] = response;
            }

            @Override
            public void requestFailed(CacheResponse response) {
                answer[0] = response;
            }
        }).execute();
        waitUntil(() -> answer[0] != null);
        return answer[0];
    }

    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(20);
        }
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
     * The text of every shown TextView in the activity's window, one per line.
     */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
