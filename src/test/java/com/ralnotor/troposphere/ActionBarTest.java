package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.core.controllers.ActionBarController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ActionBarTest {
    static final String PAGES = StandInServer.URL + "trsc/4.1/pages/";

    static Toolbar toolbar(TroposphereActivity activity) {
        ViewGroup parent = activity.findViewById(R.id.toolbar_parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof AppBarLayout) {
                return (Toolbar) ((AppBarLayout) parent.getChildAt(i)).getChildAt(0);
            }
        }
        throw new AssertionError("no toolbar");
    }

    static void waitForPage(TroposphereActivity activity, String page, String title) {
        App.waitUntil(() -> App.screenText(activity).contains(PAGES + page) && title.equals(toolbar(activity).getTitle()));
    }

    /** The drawer slides on frames drawn as the clock runs: draws them until the condition holds. */
    static void slideUntil(TroposphereActivity activity, BooleanSupplier condition) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        App.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
            return condition.getAsBoolean();
        });
    }

    @Test
    public void titleFollowsThePages() throws Exception {
        TroposphereActivity activity = App.start().get();
        waitForPage(activity, "home.html", "Home");
        ((ActionBarController) toolbar(activity).getContext()).processUrl(PAGES + "guide.html");
        waitForPage(activity, "guide.html", "Guide");
        activity.onBackPressed();
        waitForPage(activity, "home.html", "Home");
    }

    @Test
    public void menuItemOpensItsPage() throws Exception {
        TroposphereActivity activity = App.start().get();
        App.waitUntil(() -> toolbar(activity).getMenu().size() == 1);
        assertEquals("About", toolbar(activity).getMenu().getItem(0).getTitle());
        toolbar(activity).getMenu().performIdentifierAction(0, 0);
        waitForPage(activity, "about.html", "About");
    }

    @Test
    public void drawerItemOpensItsPageAndCloses() throws Exception {
        TroposphereActivity activity = App.start().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        assertEquals("Guide", navigation.getMenu().getItem(1).getTitle());

        Toolbar toolbar = toolbar(activity);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        slideUntil(activity, () -> drawer.isDrawerOpen(GravityCompat.START));
        navigation.getMenu().performIdentifierAction(1, 0);
        waitForPage(activity, "guide.html", "Guide");
        slideUntil(activity, () -> !drawer.isDrawerVisible(GravityCompat.START));
    }
}
