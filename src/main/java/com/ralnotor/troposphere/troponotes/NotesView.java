/*
 * Builds the note editor around a generated binding. The constructor inflates the layout into this
 * frame, hands the binding the controller, this view, the note and the keyboard flag, then fills
 * the colour chooser and seeds the observables from the note. The layout reads the observable
 * fields through the getters, and the binding calls the public handlers with a clicked View or
 * with the typed text. A photo pick goes through the hosting activity: addPhoto registers a result
 * handler under the request code and then starts the picker, and that handler passes the chosen
 * URI to insertPhoto.
 */
package com.ralnotor.troposphere.troponotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;

import com.ralnotor.troposphere.troponotes.databinding.NotesEditViewBinding;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.IOException;
import java.io.InputStream;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * The notes edit view (layout/notes_edit_view): the note's text as typed, its short form (the first
 * line) and its colour, chosen from the swatches of the controller's config "colors".
 */
public class NotesView extends FrameLayout {

    /**
     * Request code that ties the picker's result to the handler registered in addPhoto; the same
     * value is passed to both calls.
     */
    private static final int PICK_PHOTO = 0x4e07;

    /**
     * State the layout observes; each set notifies the binding, so the views update without being
     * touched here.
     */
    private final ObservableField<String> text = new ObservableField<>();
    private final ObservableField<String> textShort = new ObservableField<>();
    private final ObservableField<String> selectedColor = new ObservableField<>();
    private final ObservableInt textGravity = new ObservableInt(Gravity.START);
    /**
     * Flipped by toggleKeyboard after each request, so it records the last request rather than
     * querying the input method.
     */
    private final ObservableBoolean hasKeyboard = new ObservableBoolean();
    private final TropoNotesController controller;
    private final NotesEditViewBinding binding;

    public NotesView(TropoNotesController controller, JSONObject note) {
        super(controller);
        this.controller = controller;
        binding = NotesEditViewBinding.inflate(LayoutInflater.from(controller), this, true);
        binding.setController(controller);
        binding.setView(this);
        binding.setNote(note);
        binding.setHasKeyboard(hasKeyboard);

        ViewGroup chooser = (ViewGroup) binding.colorChooserLayout.getRoot();
        // With no "colors" entry the loop does not run and the chooser stays empty.
        JSONArray colors = Config.opt(controller.getAddress("colors"));
        for (int i = 0; colors != null && i < colors.length(); i++) {
            // Each entry must be a colour string; it is both drawn through string2color and stored
            // as it is in selectedColor.
            String color = (String) colors.get(i);
            View swatch = new View(controller);
            swatch.setBackgroundColor(Utils.string2color(color));
            // The lambda captures this swatch's own string, so a click selects that colour and
            // closes the chooser together with its overlay.
            swatch.setOnClickListener(v -> {
                selectedColor.set(color);
                closeColorChooser(v);
            });
            // Each swatch is a 40 dp square, converted to pixels for the layout params.
            chooser.addView(swatch, new LinearLayout.LayoutParams(Utils.dp2px(40), Utils.dp2px(40)));
        }

        // A note without "color" leaves the selection null.
        selectedColor.set(note.optString("color", null));
        String noteText = note.optString("text", "");
        binding.editText.setText(noteText);
        // The binding's text watcher is installed with its first pass, after this.
        onTextChanged(noteText, 0, 0, noteText.length());
    }

    public ObservableField<String> getSelectedColor() {
        return selectedColor;
    }

    public ObservableField<String> getText() {
        return text;
    }

    public ObservableInt getTextGravity() {
        return textGravity;
    }

    public ObservableField<String> getTextShort() {
        return textShort;
    }

    /**
     * Lets the user pick a photo, which goes into the note's text where the cursor is.
     */
    public void addPhoto(View v) {
        // The handler is registered before the picker starts, so it is in place when the result
        // arrives; a cancelled pick or one without a URI inserts nothing.
        controller.getActivity().addActivityResultHandler(PICK_PHOTO, (requestCode, resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                insertPhoto(data.getData());
            }
        });
        // ACTION_GET_CONTENT with an image MIME type lets any app that serves images answer.
        controller.getActivity().startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
    }

    /**
     * Hides both the chooser and the overlay behind it; showColorChooser shows them in the reverse
     * order.
     */
    public void closeColorChooser(View v) {
        binding.colorChooserLayout.getRoot().setVisibility(View.GONE);
        binding.overlay.setVisibility(View.GONE);
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String typed = s.toString();
        text.set(typed);
        // For "Milk\nEggs" the first newline is at 4, so the short form is "Milk"; text with no
        // newline, "" included, is its own short form.
        int lineEnd = typed.indexOf('\n');
        textShort.set(lineEnd < 0 ? typed : typed.substring(0, lineEnd));
    }

    public void showColorChooser(View v) {
        binding.overlay.setVisibility(View.VISIBLE);
        binding.colorChooserLayout.getRoot().setVisibility(View.VISIBLE);
    }

    /**
     * Shows the soft keyboard for the note's text, or hides it when it is shown.
     */
    public void toggleKeyboard(View v) {
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (hasKeyboard.get()) {
            keyboard.hideSoftInputFromWindow(binding.editText.getWindowToken(), 0);
        } else {
            // Focus goes to the field first so that the keyboard, once shown, types into it.
            binding.editText.requestFocus();
            keyboard.showSoftInput(binding.editText, InputMethodManager.SHOW_IMPLICIT);
        }
        hasKeyboard.set(!hasKeyboard.get());
    }

    private void insertPhoto(Uri uri) {
        // Try-with-resources closes the stream whether decoding succeeds or not.
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            Drawable photo = Drawable.createFromStream(in, uri.toString());
            // Data that does not decode as an image is dropped without a log entry.
            if (photo == null) {
                return;
            }
            // As wide as the text field at most, keeping the photo's proportions.
            int width = Math.min(photo.getIntrinsicWidth(), Math.max(binding.editText.getWidth(), 1));
            // Example: a 1200×800 photo in a 600 px field gets width 600 and height 800×600/1200 =
            // 400; a 300 px wide photo keeps 300. Before the field is laid out its width is 0, so
            // the photo is scaled to 1 px wide; the max(..., 1) keeps the division from dividing
            // by zero.
            photo.setBounds(0, 0, width, photo.getIntrinsicHeight() * width / Math.max(photo.getIntrinsicWidth(), 1));
            // A single object-replacement character stands in the text for the image, and the
            // ImageSpan draws the photo over it.
            SpannableString span = new SpannableString("\uFFFC");
            span.setSpan(new ImageSpan(photo), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // With no selection the start is -1, so the photo then goes in at the beginning.
            binding.editText.getText().insert(Math.max(binding.editText.getSelectionStart(), 0), span);
        } catch (IOException e) {
            // A read failure is logged with the URI, and the note is left unchanged.
            TropoLogger.e(controller.getTag(), e, "Photo not read: " + uri);
        }
    }
}
