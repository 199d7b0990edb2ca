package com.ralnotor.troposphere;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsFirstPage() throws Exception {
        TroposphereActivity activity = App.start().get();
        String text = App.screenText(activity);
        System.out.println(text);
        assertTrue(text, text.contains("home.html"));
    }
}
