/*
 * Robolectric tests of the app's toolbar. They check that its title follows the shown page through
 * a jump and a back press, and that the bar sits directly above both the page content and the
 * search overlay's dimmed background. They also check that the toolbar menu and the navigation
 * drawer each open their page. Each test starts the app with App.start and ends with App.destroy,
 * so no activity outlives its test.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.core.controllers.ActionBarController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ActionBarTest {
    /**
     * Base URL of the test pages; waitForPage looks for it plus a file name in the screen text.
     */
    static final String PAGES = StandInServer.URL + "trsc/4.1/pages/";

    /**
     * Only the direct children of toolbar_parent are searched, and the lookup throws when none is
     * a Toolbar, so a layout change fails here and not later with a null.
     */
    static Toolbar toolbar(TroposphereActivity activity) {
        ViewGroup parent = activity.findViewById(R.id.toolbar_parent);
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof Toolbar) {
                return (Toolbar) parent.getChildAt(i);
            }
        }
        throw new AssertionError("no toolbar");
    }

    static void waitForPage(TroposphereActivity activity, String page, String title) {
        // Both must hold in the same check: the page's URL in the screen text and the matching
        // toolbar title.
        App.waitUntil(() -> App.screenText(activity).contains(PAGES + page) && title.equals(toolbar(activity).getTitle()));
    }

    @After
    public void tearDown() {
        App.destroy();
    }

    @Test
    public void titleFollowsThePages() throws Exception {
        TroposphereActivity activity = App.start().get();
        waitForPage(activity, "home.html", "Home");
        ((ActionBarController) toolbar(activity).getContext()).processUrl(PAGES + "guide.html");
        waitForPage(activity, "guide.html", "Guide");
        // The back press must bring back the earlier page's title as well as the page.
        activity.onBackPressed();
        waitForPage(activity, "home.html", "Home");
    }

    /** Where the view's top is in the window. */
    private static int top(View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        return xy[1];
    }

    @Test
    public void pageAndSearchResultsStartRightBelowTheBar() throws Exception {
        TroposphereActivity activity = App.start().get();
        View bar = activity.findViewById(R.id.app_bar);
        SearchTest.open(activity);
        View dimmed = App.navigation(activity).getLayoutManager().getOverlayLayout().findViewById(R.id.dark_bg);
        // The dimmed background has no height until a frame lays it out, so frames are drawn until
        // it does, and only then are window positions compared.
        App.drawUntil(activity, () -> dimmed.getHeight() > 0);
        assertEquals(top(bar) + bar.getHeight(), top(activity.findViewById(R.id.content)));
        assertEquals(top(bar) + bar.getHeight(), top(dimmed));
    }

    @Test
    public void menuItemOpensItsPage() throws Exception {
        TroposphereActivity activity = App.start().get();
        // Waits for menu item 0 to exist before reading it.
        App.waitUntil(() -> toolbar(activity).getMenu().findItem(0) != null);
        assertEquals("About", toolbar(activity).getMenu().findItem(0).getTitle());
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
        // Clicks each ImageButton in the toolbar to open the drawer, whose slide is then awaited
        // frame by frame.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        App.drawUntil(activity, () -> drawer.isDrawerOpen(GravityCompat.START));
        navigation.getMenu().performIdentifierAction(1, 0);
        waitForPage(activity, "guide.html", "Guide");
        // Choosing the item must also close the drawer; isDrawerVisible stays true while it is
        // still partly shown, so this waits for the full slide out.
        App.drawUntil(activity, () -> !drawer.isDrawerVisible(GravityCompat.START));
    }
}
