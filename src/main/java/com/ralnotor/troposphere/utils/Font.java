package com.ralnotor.troposphere.utils;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import org.jsonmap.JSONObject;

/**
 * A text style from the config ("android_font": {"name", "size" in dp, "color"}). A null config
 * keeps the text view's own style.
 */
public class Font {
    private final Typeface typeface;
    private final int size;
    private final Integer textColor;
    private final boolean applyColor;

    public Font(JSONObject config) {
        this(config, true);
    }

    /**
     * @param applyColor false when the caller colours the text itself
     */
    public Font(JSONObject config, boolean applyColor) {
        this.applyColor = applyColor;
        if (config == null) {
            typeface = null;
            size = 0;
            textColor = null;
        } else {
            String name = config.optString("name", null);
            typeface = name == null ? null : Utils.getFont(name);
            size = config.optInt("size", 0);
            String color = config.optString("color", null);
            textColor = color == null ? null : Utils.string2color(color);
        }
    }

    public int getTextColor() {
        return textColor == null ? Color.BLACK : textColor;
    }

    public void setFont(TextView view) {
        if (typeface != null) {
            view.setTypeface(typeface);
        }
        if (size > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        }
        if (applyColor && textColor != null) {
            view.setTextColor(textColor);
        }
    }
}
