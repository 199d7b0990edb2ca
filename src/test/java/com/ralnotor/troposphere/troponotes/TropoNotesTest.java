package com.ralnotor.troposphere.troponotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.databinding.DataBindingUtil;

import com.ralnotor.troposphere.App;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.NavigationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The note edit view, from the app's start: a jump from the first page to a note page. */
@RunWith(RobolectricTestRunner.class)
public class TropoNotesTest {

    /**
     * These controls show only while editing: VISIBLE when a note opens and GONE after leaving it.
     */
    private static final int[] EDIT_CONTROLS = {R.id.addPhoto, R.id.divider, R.id.selectColor, R.id.keyboard};

    private TroposphereActivity activity;
    private NavigationManager nav;

    private NotesView openNote() throws Exception {
        activity = App.start().get();
        nav = App.navigation(activity);
        ViewGroup content = activity.findViewById(com.ralnotor.troposphere.R.id.content);
        nav.handleUrl(StandInServer.URL + "trsc/4.1/pages/note.json");
        // The title text alone could match the page before the jump is over, so both conditions
        // are waited on.
        App.waitUntil(() -> !nav.isJumping() && App.screenText(activity).contains("Notes: Aspirin"));
        // The note page is the content's top child.
        return (NotesView) content.getChildAt(0);
    }

    @After
    public void tearDown() {
        App.destroy();
    }

    @Test
    public void editViewOpensWithPageTitleNoteAndEditControls() throws Exception {
        NotesView note = openNote();
        // The text reads title, short text, then full note; the short text is the note's first
        // line, so "Take with food" appears twice.
        assertEquals("Notes: Aspirin\nTake with food\nTake with food\nNot before surgery.\n", App.text(note));
        for (int id : EDIT_CONTROLS) {
            assertEquals(View.VISIBLE, note.findViewById(id).getVisibility());
        }
    }

    @Test
    public void typingUpdatesTheTextAndTheShortText() throws Exception {
        NotesView note = openNote();
        ((EditText) note.findViewById(R.id.editText)).setText("Halve the dose\nfor children");
        // The bound text changes as soon as the box does, but the shown short text updates later,
        // which is why the next step waits.
        assertEquals("Halve the dose\nfor children", note.getText().get());
        // The new first line becomes the short text: "Halve the dose" followed by the two-line
        // note.
        App.waitUntil(() -> App.text(note).startsWith("Notes: Aspirin\nHalve the dose\nHalve the dose\nfor children"));
    }

    @Test
    public void aColourSetsTheBulletAndClosesTheChooser() throws Exception {
        NotesView note = openNote();
        ImageView bullet = note.findViewById(R.id.bullet);
        // The bullet's colour before any choice is made.
        assertEquals(0xffffd54f, ((ColorDrawable) bullet.getDrawable()).getColor());
        ViewGroup chooser = note.findViewById(R.id.colorChooserLayout);
        note.findViewById(R.id.selectColor).performClick();
        assertEquals(View.VISIBLE, chooser.getVisibility());
        // Child 1 is the second swatch. The chooser closes at once, while the bullet's colour
        // changes later and is waited on.
        chooser.getChildAt(1).performClick();
        assertEquals(View.GONE, chooser.getVisibility());
        App.waitUntil(() -> ((ColorDrawable) bullet.getDrawable()).getColor() == 0xff81c784);
    }

    @Test
    public void keyboardToggleSwitchesItsIcon() throws Exception {
        NotesView note = openNote();
        ImageButton keyboard = note.findViewById(R.id.keyboard);
        assertEquals(0xff607d8b, ((GradientDrawable) keyboard.getDrawable()).getColor().getDefaultColor());
        keyboard.performClick();
        // Each click toggles the icon, so a second click brings back the first colour.
        App.waitUntil(() -> ((GradientDrawable) keyboard.getDrawable()).getColor().getDefaultColor() == 0xff9e9e9e);
        keyboard.performClick();
        App.waitUntil(() -> ((GradientDrawable) keyboard.getDrawable()).getColor().getDefaultColor() == 0xff607d8b);
    }

    @Test
    public void aNoteOpenedFromANoteKeepsItsEditControlsForwardAndBack() throws Exception {
        NotesView a = openNote();
        // The "?b" query makes a different URL, so a second note page is pushed over the first.
        nav.handleUrl(StandInServer.URL + "trsc/4.1/pages/note.json?b");
        // The first note counts as left once it is detached.
        App.waitUntil(() -> !nav.isJumping() && !a.isAttachedToWindow());
        NotesView b = (NotesView) ((ViewGroup) activity.findViewById(com.ralnotor.troposphere.R.id.content)).getChildAt(0);
        assertEditControlsShown(b);
        // Going back shows the first note again, which must still show its edit controls.
        activity.onBackPressed();
        App.waitUntil(() -> !nav.isJumping() && !b.isAttachedToWindow());
        assertEditControlsShown(a);
    }

    private static void assertEditControlsShown(NotesView note) {
        // Applies queued binding changes at once, so the visibility checked is the current one.
        DataBindingUtil.getBinding(note.getChildAt(0)).executePendingBindings();
        assertEquals(View.VISIBLE, note.findViewById(R.id.selectColor).getVisibility());
    }

    @Test
    public void leavingEndsEditingAndHidesTheEditControls() throws Exception {
        NotesView note = openNote();
        activity.onBackPressed();
        App.waitUntil(() -> !nav.isJumping() && !note.isAttachedToWindow());
        // Going back from the note lands on the home page.
        assertTrue(App.screenText(activity).contains("pages/home.html"));
        // Leaving turns the controller's edit flag off, and the bound controls then go GONE.
        assertFalse(((TropoNotesController) note.getContext()).getEditEnabled().get());
        DataBindingUtil.getBinding(note.getChildAt(0)).executePendingBindings();
        for (int id : EDIT_CONTROLS) {
            assertEquals(View.GONE, note.findViewById(id).getVisibility());
        }
    }
}
