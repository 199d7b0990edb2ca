package com.ralnotor.troposphere.models;

import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.core.NavigationManager;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * The basement (drawer) menu: one item per entry of the config's basement_menu "items"
 * ({"title", "url"}). Choosing an item closes the drawer and jumps to its URL.
 */
public class DrawerMenu implements NavigationView.OnNavigationItemSelectedListener {
    private final JSONArray items;
    private final NavigationManager manager;
    private final DrawerLayout drawerLayout;

    public DrawerMenu(JSONObject basementMenu, NavigationManager manager, DrawerLayout drawerLayout, NavigationView navigationView) {
        this.items = basementMenu.optJSONArray("items");
        this.manager = manager;
        this.drawerLayout = drawerLayout;
        Menu menu = navigationView.getMenu();
        menu.clear();
        for (int i = 0; items != null && i < items.length(); i++) {
            menu.add(Menu.NONE, i, i, items.getJSONObject(i).optString("title", ""));
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        drawerLayout.closeDrawers();
        manager.handleUrl(items.getJSONObject(item.getItemId()).getString("url"));
        return true;
    }
}
