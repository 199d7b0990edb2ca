package com.ralnotor.troposphere.core.controllers;

import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.actionbar.SearchBar;
import com.ralnotor.troposphere.actionbar.SearchBarView;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.LayoutManager;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.SearchManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * The bar above the pages: a Toolbar put into toolbar_parent (in the app bar) with the first page.
 * It shows each page's title (page metadata "title", else the app's name) on the configured
 * "background_color", the options menu from "menu_items" ({"title", "url"}: the first items that
 * fit the screen's width in the bar, the rest in the overflow) and, with a basement menu, the
 * drawer toggle. With a "search_provider" (a SearchManager name) a search bar lies over the
 * toolbar and a search action opens it. It takes no pages itself.
 */
public class ActionBarController extends BaseController<Toolbar> implements BackHandler {

    /** The app bar around toolbar_parent; overlays over the bar go above its elevation. */
    public AppBarLayout appBarLayout;
    /** Set while the search field is to take the focus and its results have not shown yet. */
    public boolean forceFocusOnSearch;

    private SearchBar searchBar;

    public ActionBarController(NavigationManager manager) {
        super(manager);
    }

    @Override
    protected void init() {
        view = new Toolbar(this);
        view.setNavigationOnClickListener(new ActionBarClickListener(this));
    }

    /**
     * The navigation button shows only with a drawer toggle: it opens or closes the drawer.
     */
    void toggleDrawer(View button) {
        DrawerLayout drawerLayout = manager.getLayoutManager().getDrawerLayout();
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    public void createOptionsMenu(Menu menu) {
        post(new ActionBarCreateOptionsMenuRunnable(this, menu));
    }

    void fillOptionsMenu(Menu menu) {
        menu.clear();
        JSONArray items = Config.opt(getAddress("menu_items"));
        int count = items == null ? 0 : items.length();
        if (searchBar != null) {
            MenuItem search = menu.add(Menu.NONE, count, 0, Config.getString(getAddress("lang.label.search")));
            search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            search.setOnMenuItemClickListener(selected -> {
                requestFocusOnSearch();
                return true;
            });
        }
        int inBar = Utils.getMaxActionItemsVisible(searchBar != null, 0, count);
        for (int i = 0; i < count; i++) {
            final JSONObject item = items.getJSONObject(i);
            MenuItem menuItem = menu.add(Menu.NONE, i, i + 1, item.optString("title", ""));
            menuItem.setShowAsAction(i < inBar ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
            menuItem.setOnMenuItemClickListener(selected -> {
                processUrl(item.getString("url"));
                return true;
            });
        }
    }

    public void setTitle(String title) {
        post(new ActionBarSetTitleRunnable(this, title));
    }

    void showTitle(String title) {
        view.setTitle(title);
    }

    /**
     * The width changed, so the menu is dealt again between the bar and the overflow.
     */
    @NotificationMethod(messages = "app.orientation_changed")
    public void onInvalidateMessage() {
        post(new ActionBarInvalidateMessageRunnable(this));
    }

    void invalidateAfterMessage() {
        onInvalidate();
    }

    /**
     * Builds the options menu again (action://actionbar/invalidate).
     */
    public void onInvalidate() {
        post(new ActionBarInvalidateRunnable(this));
    }

    void recreateOptionsMenu() {
        createOptionsMenu(view.getMenu());
    }

    /**
     * The search field opens and takes the focus (the menu's search action).
     */
    public void requestFocusOnSearch() {
        forceFocusOnSearch = true;
        post(new ActionBarRequestFocusOnSearchRunnable(this));
    }

    void expandSearchBar() {
        searchBar.expand(true, forceFocusOnSearch);
    }

    /**
     * action://actionbar/show and action://actionbar/hide show or hide the whole bar;
     * action://actionbar/invalidate builds the menu again.
     */
    @Override
    public void handleAction(String action, JSONObject params, Object tag, NavigationManager.ActionRequestListener listener) {
        if ("show".equals(action) || "hide".equals(action)) {
            post(new ActionBarHandleActionRunnable(manager.getLayoutManager().getToolbarLayout(), action));
        } else if ("invalidate".equals(action)) {
            onInvalidate();
        } else {
            super.handleAction(action, params, tag, listener);
            return;
        }
        Utils.notifyAsyncListener(listener, CacheResponse.okResponse());
    }

    static void showOrHideToolbar(View view, String action) {
        view.setVisibility("hide".equals(action) ? View.GONE : View.VISIBLE);
    }

    /**
     * The bar's colour is a layer under the toolbar: a new colour fades in over the old one, which
     * goes once the new one covers it. The layer is an empty ImageView, which measures to nothing
     * and so takes the bar's height instead of the whole screen.
     */
    private void setBackgroundColor(int color) {
        ViewGroup group = manager.getLayoutManager().getToolbarLayout();
        View colorView = new ImageView(this);
        colorView.setBackgroundColor(color);
        colorView.setAlpha(0);
        group.addView(colorView, group.indexOfChild(view), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        colorView.animate().alpha(1).withEndAction(new ActionBarSetBackgroundColorRunnable(group, colorView));
    }

    static void removeOldColorLayers(ViewGroup group, View view) {
        while (group.getChildAt(0) != view) {
            group.removeViewAt(0);
        }
    }

    /**
     * The bar goes into toolbar_parent with the first page, once the layout manager exists.
     */
    private void attach() {
        LayoutManager layoutManager = manager.getLayoutManager();
        layoutManager.getToolbarLayout().addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        appBarLayout = (AppBarLayout) layoutManager.findViewById(R.id.app_bar);
        SearchManager.SearchProvider provider = SearchManager.getInstance().getProvider(Config.opt(getAddress("search_provider"), ""));
        if (provider != null) {
            searchBar = new SearchBarView(this);
            searchBar.setHint(Config.getString(getAddress("lang.label.search")));
            searchBar.setProvider(provider);
        }
        setBackgroundColor(Config.optColor(getAddress("background_color")));
        ActionBarDrawerToggle drawerToggle = layoutManager.getDrawerToggle();
        if (drawerToggle != null) {
            view.setNavigationIcon(drawerToggle.getDrawerArrowDrawable());
            layoutManager.syncDrawer();
        }
        createOptionsMenu(view.getMenu());
    }

    /**
     * Every page sets the title and the search mode (page metadata "search_mode": "search" shows
     * the collapsed search field); a modal page shows over the bar and leaves it alone.
     */
    @Override
    protected void onNewJump(CacheResponse response) {
        if (view.getParent() == null) {
            attach();
        }
        if (response.state == null || !LayoutManager.isTransitionModal(response.state)) {
            setTitle(response.getMetadata().optString("title", Config.getString("name")));
            if (searchBar != null) {
                searchBar.setSearchMode(response.getMetadata().optString("search_mode", null));
            }
        }
    }

    /**
     * The bar takes the back presses while its search shows: back closes the search.
     */
    @Override
    public void backPressed() {
        searchBar.collapse(true);
    }

    public View inflate(int layoutId, ViewGroup parent, boolean attachToRoot) {
        return LayoutInflater.from(this).inflate(layoutId, parent, attachToRoot);
    }
}
