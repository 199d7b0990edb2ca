package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        StandInServer.reset();
    }

    @Test
    public void startShowsFirstPageAndRestartsFromCacheWhenOffline() throws Exception {
        ActivityController<TroposphereActivity> first = App.start();
        String text = App.screenText(first.get());
        assertTrue(text, text.contains("200 http://127.0.0.1/trsc/4.1/pages/home.html"));
        first.pause().stop().destroy();

        StandInServer.stop();
        try {
            ActivityController<TroposphereActivity> second = App.start();
            assertEquals(text, App.screenText(second.get()));
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void badSignatureShowsConfigErrorAndRestartUpdatesConfig() throws Exception {
        StandInServer.breakSignature(true);
        StandInServer.start();
        TroposphereActivity activity = org.robolectric.Robolectric.buildActivity(TroposphereActivity.class).setup().get();
        App.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Application configuration error.", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        StandInServer.breakSignature(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitUntil(() -> App.screenText(activity).contains("home.html"));
    }
}
