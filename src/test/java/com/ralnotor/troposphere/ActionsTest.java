package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.Configuration;
import android.widget.FrameLayout;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.core.controllers.ReviewPromptController;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.IndicatorContainer;

import org.jsonmap.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.util.TimeZone;

/** Requests to action:// URLs, app messages and the environment, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    @After
    public void tearDown() {
        App.destroy();
    }

    @Test
    public void actionsReachTheirHandlersAndAnswerTheRequest() throws Exception {
        TroposphereActivity activity = App.start().get();
        NavigationManager nav = App.navigation(activity);
        // persist stores visits as 3, and read returns it by the dotted path persist.visits as the
        // string "3". processJSON replaces the $var object with the value keyed by the platform,
        // here "A" for android.
        assertEquals(200, App.request(Utils.createActionUrl("env", "persist", "visits", 3)).getStatusCode());
        assertEquals("3", App.request(Utils.createActionUrl("env", "read", "path", "persist.visits")).getStringValue());
        assertEquals("{\"os\":\"A\"}", App.request(Utils.createActionUrl("env", "processJSON", "jsonString",
                "{\"os\":{\"$var\":\"platform\",\"android\":\"A\",\"$default\":\"other\"}}")).getStringValue());

        // controllers answer under their config name in lower case
        assertTrue(nav.getActionHandler("reviewprompt") instanceof ReviewPromptController);
        CacheResponse answer = App.request("action://reviewprompt/rate");
        // The lookup finds the controller, yet the request answers 404, and the response keeps the
        // requested URL.
        assertEquals(404, answer.getStatusCode());
        assertEquals("action://reviewprompt/rate", answer.getURL());

        // invalidate_view_caches keeps the shown page, also after a modal over it; a back jump then
        // has no kept view to slide in
        nav.handleUrl(NavigationTest.PAGES + "page2.html");
        App.drawUntil(activity, () -> !nav.isJumping() && App.screenText(activity).contains("page2.html"));
        Dialog dialog = nav.getLayoutManager().getModalDialog();
        nav.handleUrl(NavigationTest.PAGES + "modal.html");
        // The modal page is in the dialog's modal_content, outside the activity's window that
        // screenText walks, so the dialog's view is searched directly.
        App.waitUntil(() -> !nav.isJumping() && App.text(dialog.findViewById(R.id.modal_content)).contains("modal.html"));
        activity.onBackPressed();
        App.waitUntil(() -> !dialog.isShowing());
        nav.handleUrl("action://navigationmanager/invalidate_view_caches");
        assertTrue(App.screenText(activity).contains("page2.html"));
        activity.onBackPressed();
        FrameLayout content = activity.findViewById(R.id.content);
        // This is checked right after the back press, before any frame is drawn, when the loading
        // frame stands in the content's first slot.
        assertTrue(content.getChildAt(0) instanceof IndicatorContainer);
        App.drawUntil(activity, () -> !nav.isJumping() && App.screenText(activity).contains("home.html"));
    }

    @Test
    public void actionWithParamsNotJsonIsAnsweredWithAnError() throws Exception {
        App.start();
        // 599 is the status expected when params cannot be parsed as JSON.
        assertEquals(599, App.request("action://env/read?params=not-json").getStatusCode());
    }

    @Test
    public void appMessagesReachNotificationMethodsAndPersistedValuesSurviveARestart() throws Exception {
        ActivityController<TroposphereActivity> app = App.start();
        Environment env = Environment.env;
        // app.launch counted the start; app.launch_from_background counts the return
        app.pause().stop();
        app.restart().resume();
        assertEquals(2, (int) env.get("num_app_launches"));
        assertEquals(true, env.get("launch_from_background"));
        Configuration landscape = new Configuration(app.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        app.get().onConfigurationChanged(landscape);
        assertEquals("landscape", env.get("orientation"));

        // launch days are UTC days, also where the device's zone is on another day (2024-01-02 00:10 and 01:10 UTC)
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
        try {
            // The two refreshes are 3,600,000 ms (one hour) apart, so the second must not count as
            // the first launch of its day.
            env.refresh(true, false, null, 1704154200000L, false, false);
            env.refresh(true, false, null, 1704157800000L, false, false);
            assertEquals(false, env.get("first_launch_today"));
        } finally {
            // Restoring the zone in finally keeps GMT-12 from leaking into later tests when an
            // assertion fails.
            TimeZone.setDefault(zone);
        }

        env.persist("visits", 5);
        app.pause().stop().destroy();
        // A second Environment is built through its private constructor by reflection, so
        // persist.visits must come from what the first instance persisted.
        Constructor<Environment> constructor = Environment.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Environment restarted = constructor.newInstance();
        try {
            assertEquals(5, (int) restarted.search("persist.visits"));
            assertTrue(restarted.criteriaMet(new JSONObject("{\"persist.visits\":5}")));
        } finally {
            // The extra instance is unbound from NotificationCenter and the shared Environment.env
            // is put back, so later tests use the original and app messages do not reach the copy.
            NotificationCenter.unbind(restarted);
            Environment.env = env;
        }
    }

    @Test
    public void criteriaMetOperators() {
        Environment env = Environment.getInstance();
        // criteria holds a string os, a number n and a list tags; data supplies the values that
        // $resource names.
        env.put("criteria", new JSONObject("{\"os\":\"android\",\"n\":2,\"tags\":[\"a\",\"b\"]}"));
        JSONObject data = new JSONObject("{\"os\":\"android\",\"wanted\":[\"b\",\"c\"],\"none\":[\"x\"]}");

        // An empty query matches, and keys given together must all match, so n 3 fails the whole
        // query.
        assertTrue(env.criteriaMet(new JSONObject("{}")));
        assertTrue(env.criteriaMet(new JSONObject("{\"criteria.os\":\"android\",\"criteria.n\":2}")));
        assertFalse(env.criteriaMet(new JSONObject("{\"criteria.os\":\"android\",\"criteria.n\":3}")));
        // A plain value matches a list when the list contains it, as "b" in tags.
        assertTrue(env.criteriaMet(new JSONObject("{\"criteria.tags\":\"b\"}")));
        // $ne passes when the values differ, and also for criteria.none, which the environment
        // lacks.
        assertTrue(env.criteriaMet(new JSONObject("{\"criteria.os\":{\"$ne\":\"ios\"},\"criteria.none\":{\"$ne\":1}}")));
        assertTrue(env.criteriaMet(new JSONObject("{\"criteria.none\":{\"$exists\":false}}")));
        // $exists false fails for os, which is present.
        assertFalse(env.criteriaMet(new JSONObject("{\"criteria.os\":{\"$exists\":false}}")));
        assertTrue(env.criteriaMet(new JSONObject("{\"$or\":[{\"criteria.n\":1},{\"criteria.n\":2}]}")));
        // An $or with no branches matches nothing.
        assertFalse(env.criteriaMet(new JSONObject("{\"$or\":[]}")));
        // $resource takes the compared value from data, here data's os "android".
        assertTrue(env.criteriaMet(new JSONObject("{\"criteria.os\":{\"$resource\":\"os\"}}"), data));
        // $intersect needs a shared element: tags a,b and wanted b,c share b, while none holds
        // only x.
        assertTrue(env.criteriaMet(new JSONObject("{\"$intersect\":[\"criteria.tags\",{\"$resource\":\"wanted\"}]}"), data));
        assertFalse(env.criteriaMet(new JSONObject("{\"$intersect\":[\"criteria.tags\",{\"$resource\":\"none\"}]}"), data));
        // an $exists key leaves the others to be checked; a $resource side without data is missing
        assertFalse(env.criteriaMet(new JSONObject("{\"criteria.none\":{\"$exists\":false},\"criteria.tags\":\"c\"}")));
        assertFalse(env.criteriaMet(new JSONObject("{\"$intersect\":[\"criteria.tags\",{\"$resource\":\"wanted\"}]}")));
        env.remove("criteria");
    }
}
