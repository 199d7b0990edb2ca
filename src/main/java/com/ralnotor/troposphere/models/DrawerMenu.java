package com.ralnotor.troposphere.models;

import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.views.BackgroundUpdateView;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * The basement (drawer) menu: one item per entry of the config's basement_menu "items"
 * ({"title", "url"}). Choosing an item closes the drawer and jumps to its URL. The rich_text of
 * basement_menu.display_message shows at the top of the drawer, replacing the earlier message.
 */
public class DrawerMenu implements NavigationView.OnNavigationItemSelectedListener {
    private final JSONArray items;
    private final NavigationManager manager;
    private final DrawerLayout drawerLayout;
    private final NavigationView navigationView;
    private BackgroundUpdateView message;

    public DrawerMenu(JSONObject basementMenu, NavigationManager manager, DrawerLayout drawerLayout, NavigationView navigationView) {
        this.items = basementMenu.optJSONArray("items");
        this.manager = manager;
        this.drawerLayout = drawerLayout;
        this.navigationView = navigationView;
        Menu menu = navigationView.getMenu();
        menu.clear();
        for (int i = 0; items != null && i < items.length(); i++) {
            menu.add(Menu.NONE, i, i, items.getJSONObject(i).optString("title", ""));
        }
        NotificationCenter.bind(this);
    }

    /**
     * Posted by the background update thread; the view is made on the UI thread, with the
     * BackgroundUpdateController as its context.
     */
    @NotificationMethod(messages = "basement_menu.display_message")
    public void displayMessage(NotificationCenter.AppMessage appMessage) {
        final Controller controller = (Controller) manager.getActionHandler("backgroundupdate");
        controller.post(() -> {
            if (message == null) {
                message = new BackgroundUpdateView(controller);
                navigationView.addHeaderView(message);
            }
            message.setText(Html.fromHtml(appMessage.extra.getString("rich_text"), Html.FROM_HTML_MODE_LEGACY));
        });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        drawerLayout.closeDrawers();
        manager.handleUrl(items.getJSONObject(item.getItemId()).getString("url"));
        return true;
    }
}
