/*
 * Builds the search result list for a list view from a structure of single items and row lists.
 * Callers add entries to the one shared instance with addItemToStruct, and rebuild() flattens them
 * into the items the adapter serves. A row list is stored as the list itself, so rows appended to
 * it later show once rebuild() runs again. Each item draws its own view from the settings JSON,
 * whose keys hold sizes, colours and Font objects.
 */
package com.ralnotor.troposphere.models;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The full-text search result list: a structure of headers, row lists and show-more items, laid
 * out flat for the list view by rebuild(). A row list stays the same list object, so rows added to
 * it later show after the next rebuild.
 */
public class ClinadMenuSearchModel extends BaseAdapter {

    /**
     * Made on the first getInstance call and kept for the process; every caller shares its
     * structure.
     */
    private static ClinadMenuSearchModel instance;

    /**
     * Each entry is either one item or a list of items; the entry order is the display order.
     */
    private final ArrayList<Object> struct = new ArrayList<>();
    /**
     * The flat rows as of the last rebuild; getCount, getItem and getView read only this list.
     */
    private final ArrayList<ClinadMenuSearchItem> items = new ArrayList<>();

    public static ClinadMenuSearchModel getInstance() {
        if (instance == null) {
            instance = new ClinadMenuSearchModel();
        }
        return instance;
    }

    public void addItemToStruct(ClinadMenuSearchItem item) {
        struct.add(item);
    }

    public void addItemToStruct(ArrayList<ClinadMenuSearchItem> rows) {
        struct.add(rows);
    }

    public void removeItemFromStruct(ClinadMenuSearchItem item) {
        struct.remove(item);
    }

    /**
     * Rebuilds right away so the list view empties too.
     */
    public void clear() {
        struct.clear();
        rebuild();
    }

    /**
     * For example, a structure of a header, a list of two rows and a show-more item gives four
     * rows: the header, both rows, then the show-more item.
     */
    public void rebuild() {
        items.clear();
        for (Object entry : struct) {
            if (entry instanceof List) {
                items.addAll((List<ClinadMenuSearchItem>) entry);
            } else {
                items.add((ClinadMenuSearchItem) entry);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ClinadMenuSearchItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's position, so the same item can get another id after a rebuild.
        return position;
    }

    /** Headers are not chosen. */
    @Override
    public boolean isEnabled(int position) {
        return !(items.get(position) instanceof ClinadMenuSearchHeaderItem);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call builds a new view and ignores convertView.
        View view = items.get(position).createView(parent.getContext());
        Utils.setBackground(view, items.get(position).background);
        return view;
    }

    /**
     * One entry of the list, drawn on its background with the sizes and fonts of the search
     * settings.
     */
    public abstract static class ClinadMenuSearchItem {
        final Drawable background;
        final JSONObject settings;

        ClinadMenuSearchItem(Drawable background, JSONObject settings) {
            this.background = background;
            this.settings = settings;
        }

        abstract View createView(Context context);

        /**
         * The settings entry at fontKey must be a Font, or the cast fails.
         */
        TextView label(Context context, String text, String fontKey) {
            TextView label = new TextView(context);
            label.setText(text);
            ((Font) settings.get(fontKey)).setFont(label);
            return label;
        }
    }

    /** A search type's header: its icon and its name. */
    public static class ClinadMenuSearchHeaderItem extends ClinadMenuSearchItem {
        private final Drawable icon;
        private final String label;

        public ClinadMenuSearchHeaderItem(Drawable background, JSONObject settings, Drawable icon, String label, boolean capitalize) {
            super(background, settings);
            this.icon = icon;
            // With capitalize set, the label is upper-cased once here, before any view is made.
            this.label = capitalize ? label.toUpperCase() : label;
        }

        @Override
        View createView(Context context) {
            LinearLayout header = new LinearLayout(context);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setMinimumHeight(settings.getInt("headerHeight"));
            // The icon is optional; the label's left margin holds with or without it.
            if (icon != null) {
                ImageView iconView = new ImageView(context);
                iconView.setImageDrawable(icon);
                iconView.setPadding(settings.getInt("headerIconLeftMargin"), 0, 0, 0);
                header.addView(iconView);
            }
            TextView text = label(context, label, "headerFont");
            text.setPadding(settings.getInt("headerLabelLeftMargin"), 0, 0, 0);
            header.addView(text);
            return header;
        }
    }

    /** A hit: its title and date; it opens its "_source.url", relative to the base URL. */
    public static class ClinadMenuSearchResultItem extends ClinadMenuSearchItem {
        private final JSONObject hit;
        private final String baseUrl;
        private final Drawable icon;

        public ClinadMenuSearchResultItem(Drawable background, JSONObject settings, JSONObject hit, String baseUrl, Drawable icon) {
            super(background, settings);
            this.hit = hit;
            this.baseUrl = baseUrl;
            this.icon = icon;
        }

        public String getUrl() {
            // "_source.url" of the hit is resolved against the base URL the item was given.
            return Utils.realUrl(hit.searchString("_source.url"), baseUrl);
        }

        @Override
        View createView(Context context) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = settings.getInt("resultItemVerticalPadding");
            row.setPadding(0, padding, 0, padding);
            if (icon != null) {
                ImageView iconView = new ImageView(context);
                iconView.setImageDrawable(icon);
                int border = settings.getInt("resultItemIconBorderWidth");
                iconView.setPadding(border, border, border, border);
                iconView.setBackgroundColor(settings.getInt("resultItemIconBorderColor"));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(settings.getInt("resultItemIconWidth"), settings.getInt("resultItemIconHeight"));
                lp.setMargins(settings.getInt("resultItemIconLeftMargin"), 0, settings.getInt("resultItemIconRightMargin"), 0);
                row.addView(iconView, lp);
            }
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            // A hit without a title shows an empty title line; the date line is added only when
            // "_source.date" is present.
            texts.addView(text(context, hit.searchString("_source.title", ""), "resultItemFont", "resultItemLabel"));
            String date = hit.searchString("_source.date");
            if (date != null) {
                texts.addView(text(context, date, "dateLabelFont", "resultItemDateLabel"));
            }
            row.addView(texts);
            return row;
        }

        private TextView text(Context context, String text, String fontKey, String prefix) {
            TextView label = label(context, text, fontKey);
            // The prefix picks a group of keys: for prefix "resultItemLabel" these are
            // resultItemLabelFontColor, resultItemLabelLeftMargin, resultItemLabelRightMargin and
            // resultItemLabelBottomMargin.
            label.setTextColor((ColorStateList) settings.get(prefix + "FontColor"));
            label.setPadding(settings.getInt(prefix + "LeftMargin"), 0, settings.getInt(prefix + "RightMargin"), settings.getInt(prefix + "BottomMargin"));
            return label;
        }
    }

    /** "Show more" under a search type's rows: the rows it adds go into that type's row list. */
    public static class ClinadMenuSearchShowMoreItem extends ClinadMenuSearchItem {
        private final String label;
        /**
         * The same list object that is put into the structure, so rows added here show after the
         * next rebuild.
         */
        public final ArrayList<ClinadMenuSearchItem> structure;
        public final String type;

        public ClinadMenuSearchShowMoreItem(Drawable background, JSONObject settings, String label, ArrayList<ClinadMenuSearchItem> structure, String type) {
            super(background, settings);
            this.label = label;
            this.structure = structure;
            this.type = type;
        }

        @Override
        View createView(Context context) {
            TextView text = label(context, label, "showMoreFont");
            text.setMinHeight(settings.getInt("showMoreHeight"));
            // The horizontal alignment comes from the showMoreTextAlign setting; the text is
            // always centred vertically.
            text.setGravity(Utils.getGravity((String) settings.get("showMoreTextAlign")) | Gravity.CENTER_VERTICAL);
            return text;
        }
    }
}
