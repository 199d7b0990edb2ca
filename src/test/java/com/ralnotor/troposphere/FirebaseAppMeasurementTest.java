/*
 * Robolectric tests of what the app logs for Firebase Analytics. Each test starts or launches the
 * app, then searches the text joined from the FirebaseAnalytics log tag for the expected event and
 * property lines. The launch extras cc, cs and cm carry campaign codes, source and medium. The
 * last test checks that codes from earlier launches are kept in Environment.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralnotor.troposphere.utils.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAppMeasurementTest {

    /** What the app gave Firebase Analytics so far, one line each. */
    private static String analytics() {
        // Joins each log entry's message with newlines, so one contains check covers all entries.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    @After
    public void tearDown() {
        App.destroy();
    }

    @Test
    public void firstPageGivesSelectContentAndLaunchMessageItsConfiguredEvent() throws Exception {
        App.start();
        String logged = analytics();
        // content_type and source are empty for the first page.
        assertTrue(logged, logged.contains("event select_content {content_type=, item_id=home.html, item_name=Home, source="));
        assertTrue(logged, logged.contains("event app_open {launches=1, platform=Android}"));
        assertTrue(logged, logged.contains("property app=trsc"));
    }

    @Test
    public void pageAppMessagesGiveTheirConfiguredEvents() throws Exception {
        TroposphereActivity activity = App.start().get();
        App.jump(activity, NavigationTest.PAGES + "guide.html");
        App.waitUntil(() -> analytics().contains("event bar_custom {page=guide.html}"));
    }

    @Test
    public void launchCampaignExtrasGiveCampaignDetails() throws Exception {
        // The server is started before the activity is launched with a hand-made intent.
        StandInServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TroposphereActivity.class)
                .putExtra("cc", "spring,fall").putExtra("cs", "newsletter").putExtra("cm", "email");
        ActivityController<TroposphereActivity> first = App.launch(intent);
        // cc holds two codes, spring and fall, and each one gets its own campaign_details event.
        App.waitUntil(() -> analytics().contains("event campaign_details {campaign=fall,"));
        assertTrue(analytics(), analytics().contains(
                "event campaign_details {campaign=spring, content=, medium=email, source=newsletter}"));

        // the codes are kept for a year: a later launch with another code lists all of them
        first.pause().stop().destroy();
        intent.putExtra("cc", "winter");
        App.launch(intent);
        App.waitUntil(() -> analytics().contains("event campaign_details {campaign=winter,"));
        // The past-year list keeps the codes in the order they arrived.
        App.waitUntil(() -> "spring,fall,winter".equals(Environment.env.search("campaign.codes_from_past_year")));
    }
}
