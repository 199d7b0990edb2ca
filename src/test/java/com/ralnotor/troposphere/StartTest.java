/*
 * Robolectric tests of app start and error pages against StandInServer; tearDown destroys the app
 * and resets the server after each test. The tests cover a restart from stored data with the
 * server stopped, and error pages for a 404 and for a page whose body fails to parse. They also
 * cover that failure inside the modal dialog, log output reaching the log shadow, and a bad config
 * signature that brings up an error dialog whose positive button retries. Each test that stops the
 * server starts it again in finally, so later tests find it running.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.ralnotor.troposphere.utils.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        App.destroy();
        StandInServer.reset();
    }

    @Test
    public void startShowsFirstPageAndRestartsFromCacheWhenOffline() throws Exception {
        ActivityController<TroposphereActivity> first = App.start();
        // This first start's screen text is what the offline start must match exactly.
        String text = App.screenText(first.get());
        assertTrue(text, text.contains("page http://127.0.0.1/trsc/4.1/pages/home.html"));
        first.pause().stop().destroy();
        // a config read while no activity is attached (as after the error dialog's Exit) leaves the next start its load
        Config.close();
        // After close, first_jump_url reads as null until the next start loads the config again.
        assertNull(Config.get("first_jump_url"));

        // With the server stopped, the second start can only use what was stored during the first.
        StandInServer.stop();
        try {
            ActivityController<TroposphereActivity> second = App.start();
            assertEquals(text, App.screenText(second.get()));
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void failedJumpsShowTheErrorPageAndLogsReachLogcat() throws Exception {
        TroposphereActivity activity = App.start().get();
        App.jump(activity, StandInServer.URL + "trsc/4.1/pages/missing.html");
        App.waitUntil(() -> App.screenText(activity).contains(
                "This page is not available.\n\n404 http://127.0.0.1/trsc/4.1/pages/missing.html"));

        // a controller failing on its page gives 599, with the stack trace in a debug build
        StandInServer.serve("/trsc/4.1/pages/broken.json", 200,
                Map.of("Content-Type", "application/x-drugmonograph+json"), "not json".getBytes());
        // The body is plain text while the content type names the drug monograph JSON format.
        App.jump(activity, StandInServer.URL + "trsc/4.1/pages/broken.json");
        App.waitUntil(() -> App.screenText(activity).contains("599 http://127.0.0.1/trsc/4.1/pages/broken.json"));
        // In this build the error page shows the stack trace, which includes the exception name.
        assertTrue(App.screenText(activity).contains("NullPointerException"));

        // TropoLogger goes through slf4j and logback-android to logcat, under the caller's tag
        assertTrue(ShadowLog.getLogsForTag("config").get(0).msg.contains("\"shortname\":\"trsc\""));
    }

    @Test
    public void failingModalPageShowsItsErrorPageInTheModal() throws Exception {
        TroposphereActivity activity = App.start().get();
        // The same unparsable body, served under an .html path, is opened as a modal.
        StandInServer.serve("/trsc/4.1/pages/modal-broken.html", 200,
                Map.of("Content-Type", "application/x-drugmonograph+json"), "not json".getBytes());
        App.jump(activity, StandInServer.URL + "trsc/4.1/pages/modal-broken.html");
        View modal = App.navigation(activity).getLayoutManager().getModalDialog().findViewById(R.id.modal_content);
        App.waitUntil(() -> App.text(modal).contains("599 http://127.0.0.1/trsc/4.1/pages/modal-broken.html"));
        // The 599 error appears only in the modal content, never in the main content.
        assertFalse(App.text(activity.findViewById(R.id.content)).contains("599"));
    }

    @Test
    public void badSignatureShowsConfigErrorAndRestartUpdatesConfig() throws Exception {
        // The signature is broken before the server starts, so the first config fetch fails its
        // check.
        StandInServer.breakSignature(true);
        StandInServer.start();
        TroposphereActivity activity = App.launch(null).get();
        App.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Besides the message, the negative button reads Exit.
        assertEquals("Application configuration error.", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        StandInServer.breakSignature(false);
        // The positive button is clicked after the signature is restored, and the retry reaches
        // home.html.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitUntil(() -> App.screenText(activity).contains("home.html"));
    }
}
