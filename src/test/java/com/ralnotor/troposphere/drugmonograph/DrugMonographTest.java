/*
 * Robolectric tests of DrugMonographView. openMonograph starts the app, passes the aspirin.json
 * URL to the first page's Controller (that view's context), and waits until the monograph view is
 * the content's first child. Utils holds the tablet and metrix fields statically, so forgetDisplay
 * sets both to null before each test and the phone and tablet tests each see their own display. On
 * a phone a row opens and closes with a rotating chevron; under the tablet qualifier every field
 * row stays open, with a set background and no chevron.
 */
package com.ralnotor.troposphere.drugmonograph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.troposphere.App;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.DrugMonographView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DrugMonographTest {

    private TroposphereActivity activity;

    /** Utils keeps the display it saw first; each test here has its own. */
    @Before
    public void forgetDisplay() throws Exception {
        // Both static fields are set to null through reflection; setAccessible lets the write go
        // through whatever their access.
        for (String name : new String[] {"tablet", "metrix"}) {
            java.lang.reflect.Field field = Utils.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @After
    public void tearDown() {
        App.destroy();
    }

    /** Starts the app and follows a link from its first page to the monograph. */
    private DrugMonographView openMonograph() throws Exception {
        activity = App.start().get();
        ViewGroup content = activity.findViewById(com.ralnotor.troposphere.R.id.content);
        ((Controller) content.getChildAt(0).getContext()).processUrl(StandInServer.URL + "trsc/4.1/pages/aspirin.json");
        App.waitUntil(() -> content.getChildAt(0) instanceof DrugMonographView);
        return (DrugMonographView) content.getChildAt(0);
    }

    @Test
    public void monographShowsItsFields() throws Exception {
        openMonograph();
        String text = App.screenText(activity);
        assertTrue(text, text.endsWith("Aspirin\nSalicylate\nIndications\nDosage\nContraindications\n"));
    }

    @Test
    public void phoneRowExpandsAndCollapses() throws Exception {
        DrugMonographView page = openMonograph();
        // The first row shows name and class, and rows 1 to 3 hold Indications, Dosage and
        // Contraindications. Child 2 is therefore Dosage.
        View dosage = ((ViewGroup) page.getChildAt(0)).getChildAt(2);
        View chevron = dosage.findViewById(R.id.expand);
        chevron.performClick();
        assertEquals(View.VISIBLE, dosage.findViewById(R.id.expand_area).getVisibility());
        // The chevron turns to 180 degrees when the row opens and back to 0 when it closes.
        assertEquals(180f, chevron.getRotation(), 0f);
        assertTrue(App.screenText(activity).contains("Dosage\nAdults: 300"));

        // Clicking the field name also toggles the row, here closing it.
        dosage.findViewById(R.id.drug_field_name).performClick();
        assertEquals(View.GONE, dosage.findViewById(R.id.expand_area).getVisibility());
        assertEquals(0f, chevron.getRotation(), 0f);
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-xlarge")
    public void tabletRowsStayOpenInContentColour() throws Exception {
        DrugMonographView page = openMonograph();
        ViewGroup rows = (ViewGroup) page.getChildAt(0);
        // Four rows: the header row plus three field rows, which the loop checks from index 1.
        assertEquals(4, rows.getChildCount());
        for (int i = 1; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            assertEquals(View.VISIBLE, row.findViewById(R.id.expand_area).getVisibility());
            // Each field row's background is a ColorDrawable of 0xffeef4fb.
            assertEquals(0xffeef4fb, ((ColorDrawable) row.getBackground()).getColor());
            assertFalse(row.findViewById(R.id.expand).isShown());
        }
    }
}
