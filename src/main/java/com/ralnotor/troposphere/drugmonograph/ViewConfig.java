package com.ralnotor.troposphere.drugmonograph;

import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.utils.Config;

/**
 * How the monograph rows are laid out, from the controller's config: the inset of the field names
 * ("field_name_offset") and of the field contents ("content_offset"), both in dp, and the
 * background of the open rows on a tablet ("content_color").
 */
public class ViewConfig {

    private final int contentOffset;
    private final int fieldNameOffset;
    private final int contentColor;

    public ViewConfig(Controller controller) {
        contentOffset = Config.optSize(controller.getAddress("content_offset"), 16);
        fieldNameOffset = Config.optSize(controller.getAddress("field_name_offset"), 16);
        contentColor = Config.optColor(controller.getAddress("content_color"));
    }

    public int getContentColor() {
        return contentColor;
    }

    public int getContentOffset() {
        return contentOffset;
    }

    public int getFieldNameOffset() {
        return fieldNameOffset;
    }
}
