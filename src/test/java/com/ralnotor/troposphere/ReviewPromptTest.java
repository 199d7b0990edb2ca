/*
 * Robolectric tests of the review prompt shown at app start. The @Before method registers an
 * activity for the market review intent, so that intent resolves. start compares the shown-dialog
 * count before and after App.start and returns the new dialog or null. startUntilPrompt needs the
 * fourth start, and only the fourth, to bring up the prompt. Later makes the next start prompt
 * again, while no thanks and rate now stop all later prompts; rate now also opens the review URL
 * and sets the activity's prestitialAllowed field to false. Only App.destroy runs between tests,
 * and within a test the start count and choices carry over from one start to the next.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ralnotor.troposphere.reviewprompt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest {
    /**
     * This is the market URI for this package's own id; the setup makes it resolvable.
     */
    private static final Uri REVIEW_URL = Uri.parse("market://details?id=com.ralnotor.troposphere");
    private TroposphereActivity activity;

    @Before
    public void storeAppCanOpenReviewUrl() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, REVIEW_URL), new ResolveInfo());
    }

    @After
    public void tearDown() {
        App.destroy();
    }

    /** Starts the app (starts_until_prompt 3, the home page allows a prompt): the prompt shown, or null. */
    private Dialog start() throws Exception {
        // Comparing counts, rather than taking the latest dialog, keeps a dialog from an earlier
        // start from being taken for a new prompt.
        int shown = ShadowDialog.getShownDialogs().size();
        activity = App.start().get();
        return ShadowDialog.getShownDialogs().size() == shown ? null : ShadowDialog.getLatestDialog();
    }

    /** Starts 1 to 3 only count; start 4 prompts. */
    private Dialog startUntilPrompt() throws Exception {
        for (int i = 1; i <= 3; i++) {
            assertNull(start());
        }
        Dialog dialog = start();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void laterPromptsAgainOnNextStartAndNoThanksStopsPrompts() throws Exception {
        startUntilPrompt().findViewById(R.id.rate_later).performClick();
        // After later, the very next start prompts again, with no three counting starts in
        // between.
        Dialog again = start();
        assertTrue(again.isShowing());
        again.findViewById(R.id.rate_never).performClick();
        assertFalse(again.isShowing());
        // After no thanks, even a start past the threshold shows nothing.
        assertNull(start());
    }

    @Test
    public void rateNowOpensReviewUrlAndStopsPromptsAndPrestitials() throws Exception {
        Dialog dialog = startUntilPrompt();
        dialog.findViewById(R.id.rate_now).performClick();
        // The intent is read from the application's shadow, not the activity's.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(REVIEW_URL, opened.getData());
        // The field is read by reflection, and false means no prestitial will be shown.
        assertEquals(false, ReflectionHelpers.getField(activity, "prestitialAllowed"));
        assertNull(start());
    }
}
