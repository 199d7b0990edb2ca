package com.ralnotor.troposphere.views;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

import java.util.ArrayList;

/**
 * A hierarchy of two levels: a title over two columns, the parent entries and the children of the
 * chosen one (one level shows the parent column only). The setters may be called from any thread:
 * the view changes on the UI thread.
 */
public class HierarchyView extends LinearLayout {

    public enum ColumnType {
        PARENT, CHILD
    }

    private final TextView title;
    private final ListView[] columns = new ListView[ColumnType.values().length];

    public HierarchyView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        title = new TextView(context);
        addView(title);
        LinearLayout row = new LinearLayout(context);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        for (ColumnType type : ColumnType.values()) {
            ListView column = new ListView(context);
            column.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            row.addView(column, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            columns[type.ordinal()] = column;
        }
    }

    public void setTitle(String title) {
        post(new HierarchyViewSetTitleRunnable(this, title));
    }

    void applyTitle(String text) {
        title.setText(text);
    }

    public void setIsTwoLevel(boolean isTwoLevel) {
        post(new HierarchyViewSetIsTwoLevelRunnable(this, isTwoLevel));
    }

    void applyIsTwoLevel(boolean isTwoLevel) {
        columns[ColumnType.CHILD.ordinal()].setVisibility(isTwoLevel ? VISIBLE : GONE);
    }

    /**
     * The column lists the entries' "name" fields; the entry named value shows chosen.
     */
    public void setColumnData(ColumnType type, JSONArray array, String name, String value) {
        post(new HierarchyViewSetColumnDataRunnable(this, type, array, name, value));
    }

    void applyColumnData(ColumnType type, JSONArray array, String name, String value) {
        ArrayList<String> labels = new ArrayList<>();
        for (JSONObject entry : array.toJSONList()) {
            labels.add(entry.optString(name));
        }
        ListView column = columns[type.ordinal()];
        column.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_activated_1, labels));
        if (labels.contains(value)) {
            column.setItemChecked(labels.indexOf(value), true);
        }
        post(new HierarchyViewScrollToCheckedRunnable(this));
    }

    /**
     * Once the new rows are laid out, each column's chosen entry is scrolled into sight.
     */
    void scrollToCheckedEntries() {
        for (ListView column : columns) {
            if (column.getCheckedItemPosition() != ListView.INVALID_POSITION) {
                column.setSelection(column.getCheckedItemPosition());
            }
        }
    }
}
