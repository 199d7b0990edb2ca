package com.ralnotor.troposphere.troponotes;

import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Font;

import org.jsonmap.JSONObject;

/**
 * The notes' fonts, from the controller's config: "fonts.chapter_title" (the page title above a
 * note) and "fonts.text" (the note's text), each an "android_font". Their colours are left to the
 * binding (bindFont), which applies them only where the layout asks.
 */
public class Fonts {

    private final Font chapterTitle;
    private final Font text;

    public Fonts(Controller controller) {
        chapterTitle = new Font(Config.<JSONObject>opt(controller.getAddress("fonts.chapter_title.android_font")), false);
        text = new Font(Config.<JSONObject>opt(controller.getAddress("fonts.text.android_font")), false);
    }

    public Font getChapterTitle() {
        return chapterTitle;
    }

    public Font getText() {
        return text;
    }
}
